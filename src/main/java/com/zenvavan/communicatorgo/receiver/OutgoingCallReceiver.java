package com.zenvavan.communicatorgo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.ui.phone.call.OngoingCallActivity;
import com.google.i18n.phonenumbers.ShortNumberInfo;

/**
 * Receives the phone app's outgoing calls (enabled by the dialer integration setting): cancels the
 * system call and places it through the call screen instead. Emergency numbers are left to the
 * system, as the dialer leaves them.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The result data holds the number as earlier receivers left it.
        String number = getResultData();
        if (number == null || ShortNumberInfo.getInstance().isEmergencyNumber(number, App.app.profile.getCountryCode())) {
            return;
        }
        setResultData(null);
        context.startActivity(OngoingCallActivity.makeCall(context, number, "").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
