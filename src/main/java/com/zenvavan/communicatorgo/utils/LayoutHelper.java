package com.zenvavan.communicatorgo.utils;

import android.widget.FrameLayout;

public class LayoutHelper {

    /**
     * Sizes are in dp; negative values are the MATCH_PARENT (-1) and WRAP_CONTENT (-2) constants
     * and are passed through unchanged.
     */
    public static FrameLayout.LayoutParams createFrame(int width, float height) {
        return new FrameLayout.LayoutParams(getSize(width), getSize(height));
    }

    private static int getSize(float size) {
        return size < 0 ? (int) size : AndroidUtilities.dp(size);
    }
}
