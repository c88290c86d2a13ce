/*
 * Gives every grid cell an 8-pixel margin on all four sides, so two neighbours sit 16 pixels apart
 * and outer cells sit 8 from the edge.
 */
package com.example.bdm_1.touchitappstore.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing around each cell of the category grid.
 */
public class CategoryItemDecoration extends RecyclerView.ItemDecoration {

    private static final int SPACING = 8;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(SPACING, SPACING, SPACING, SPACING);
    }
}
