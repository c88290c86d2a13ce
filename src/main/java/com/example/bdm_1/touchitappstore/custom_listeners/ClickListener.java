/*
 * Callback for a tap or long press on a view at a given position.
 */
package com.example.bdm_1.touchitappstore.custom_listeners;

import android.view.View;

public interface ClickListener {

    void onClick(View view, int position);

    void onLongClick(View view, int position);
}
