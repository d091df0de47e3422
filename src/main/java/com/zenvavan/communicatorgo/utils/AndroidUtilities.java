/*
 * Converts density-independent pixels to whole screen pixels, rounding up with the app's display
 * density.
 */
package com.zenvavan.communicatorgo.utils;

import com.zenvavan.communicatorgo.App;

public class AndroidUtilities {

    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        return (int) Math.ceil(App.app.getResources().getDisplayMetrics().density * value);
    }
}
