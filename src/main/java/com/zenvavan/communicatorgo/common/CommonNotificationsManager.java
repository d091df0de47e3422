package com.zenvavan.communicatorgo.common;

import android.content.Context;

import com.zenvavan.communicatorgo.pw.model.Voicemail;
import com.zenvavan.communicatorgo.sip.api.SipCallSession;

import java.util.List;

/**
 * Status bar notifications of the app; none is shown yet.
 */
public class CommonNotificationsManager {

    private static CommonNotificationsManager instance;

    private CommonNotificationsManager(Context context) {
    }

    public static synchronized CommonNotificationsManager getInstance(Context context) {
        if (instance == null) {
            instance = new CommonNotificationsManager(context.getApplicationContext());
        }
        return instance;
    }

    public void updateOngoingNotif(boolean flag) {
    }

    public void showNotificationForCall(SipCallSession callSession) {
    }

    public void cancelCalls() {
    }

    public void showNotificationForVoicemail(List<Voicemail> newVoicemails) {
    }

    public void cancelVoicemails() {
    }

    public void showUserLoggedOnAnotherDeviceNotification() {
    }

    public void cancelLoggedOnOtherDevice() {
    }

    public void showNewVersionAvailableNotification(String versionName, String changelog, String location) {
    }
}
