/*
 * Sets up a plain ImageView once at construction: adjustViewBounds lets its size follow the
 * bitmap's aspect ratio, and FIT_CENTER scales the whole image inside without cropping.
 */
package com.example.bdm_1.touchitappstore.customviews.screenshotview;

import android.content.Context;
import android.widget.ImageView;

/**
 * One screenshot in the app details gallery: as tall as its layout gives, as wide as the image.
 */
public class ScreenshotView extends ImageView {

    public ScreenshotView(Context context) {
        super(context);
        setAdjustViewBounds(true);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
