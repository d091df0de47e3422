/*
 * Records log lines in Crashlytics' log, kept with crash reports, rather than in logcat. Each line
 * gets the tag and a level letter, so d("X", "hi") records "X [D] hi".
 */
package com.zenvavan.communicatorgo.utils;

import com.crashlytics.android.Crashlytics;

public class Logger {
    public static final void d(String TAG, String msg) {
        Crashlytics.log(TAG + " [D] " + msg);
    }
    public static final void i(String TAG, String msg) {
        Crashlytics.log(TAG + " [I] " + msg);
    }
    public static final void w(String TAG, String msg) {
        Crashlytics.log(TAG + " [W] " + msg);
    }
    public static final void e(String TAG, String msg) {
        Crashlytics.log(TAG + " [E] " + msg);
    }
    public static final void v(String TAG, String msg) {
        Crashlytics.log(TAG + " [V] " + msg);
    }
}
