/*
 * Passes headset hook key presses from media-button broadcasts to a UAStateReceiver supplied
 * through the static setService. When that handler reports the press as handled, the broadcast is
 * stopped from reaching other receivers. Until setService has been given a non-null receiver,
 * every broadcast is ignored. The reference is static, so all instances of this receiver share it.
 */
package com.zenvavan.communicatorgo.sip.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.zenvavan.communicatorgo.sip.pjsip.UAStateReceiver;
import com.zenvavan.communicatorgo.utils.Logger;

public class HeadsetButtonReceiver extends BroadcastReceiver {
    private static final String THIS_FILE = "HeadsetButtonReceiver";
    private static UAStateReceiver uaReceiver = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(THIS_FILE, "onReceive");

        if (uaReceiver != null && Intent.ACTION_MEDIA_BUTTON.equals(
                intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }
            Logger.d(THIS_FILE, "Key : " + event.getKeyCode());
            // Only the key-down event is acted on, so one press and release reaches
            // handleHeadsetButton once.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                    // abortBroadcast only has an effect when the media button intent arrives as an
                    // ordered broadcast.
                    if (uaReceiver.handleHeadsetButton()) {
                        abortBroadcast();
                    }
                }
            }
        }
    }

    public static void setService(UAStateReceiver aUAReceiver) {
        Logger.d(THIS_FILE, "setService");
        uaReceiver = aUAReceiver;
    }
}
