package com.zenvavan.communicatorgo.sip.utils;

import android.content.Context;
import android.media.Ringtone;

/**
 * Rings for incoming calls; nothing is played yet, so isRinging stays false.
 */
public class Ringer {

    public Ringer(Context context) {
    }

    public void ring(Ringtone ringtone, boolean bluetoothConnected, boolean a2dpOn) {
    }

    public void stopRing() {
    }

    public boolean isRinging() {
        return false;
    }
}
