package com.zenvavan.communicatorgo.sip.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SIP settings read from the default shared preferences.
 */
public class PreferencesWrapper {

    private static final float DEFAULT_FLOAT_VALUE = 1.0f;

    private SharedPreferences prefs;

    public PreferencesWrapper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Levels such as "snd_speaker_level" are factors, so an unset key reads as 1.0.
     */
    public float getPreferenceFloatValue(String key) {
        return prefs.getFloat(key, DEFAULT_FLOAT_VALUE);
    }
}
