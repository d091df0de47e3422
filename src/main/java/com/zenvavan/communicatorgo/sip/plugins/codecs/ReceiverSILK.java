/*
 * A broadcast receiver whose onReceive has an empty body, so every intent delivered to it is
 * ignored.
 */
package com.zenvavan.communicatorgo.sip.plugins.codecs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverSILK extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
