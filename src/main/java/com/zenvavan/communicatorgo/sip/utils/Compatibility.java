/*
 * Reports whether the device's Android API level reaches a given minimum.
 */
package com.zenvavan.communicatorgo.sip.utils;

import android.os.Build;

public class Compatibility {

    public static boolean isCompatible(int apiLevel) {
        // Equal levels count as compatible.
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
