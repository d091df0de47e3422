package com.zenvavan.communicatorgo.sip.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Vibrator;

/**
 * Rings for incoming calls: plays the ringtone unless the phone is set to vibrate or silent, and
 * vibrates unless it is silent.
 */
public class Ringer {
    private static final long[] VIBRATE_PATTERN = {0, 1000, 1000};

    private final AudioManager audioManager;
    private final Vibrator vibrator;
    private Ringtone ringtone;
    private boolean ringing;

    public Ringer(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * With a Bluetooth headset connected the ringtone goes to it on the call stream, and with
     * A2DP on to the music stream.
     */
    public void ring(Ringtone ringtone, boolean bluetoothConnected, boolean a2dpOn) {
        ringing = true;
        int mode = audioManager.getRingerMode();
        if (mode != AudioManager.RINGER_MODE_SILENT) {
            vibrator.vibrate(VIBRATE_PATTERN, 1);
        }
        if (mode == AudioManager.RINGER_MODE_NORMAL && ringtone != null) {
            ringtone.setStreamType(bluetoothConnected ? AudioManager.STREAM_VOICE_CALL
                    : a2dpOn ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_RING);
            ringtone.play();
            this.ringtone = ringtone;
        }
    }

    public void stopRing() {
        ringing = false;
        vibrator.cancel();
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    public boolean isRinging() {
        return ringing;
    }
}
