/*
 * Posts and removes the app's status bar notifications. Each kind has its own fixed id, so posting
 * again replaces the earlier notification of that kind and cancelling removes only that kind. A
 * single instance keeps the application context and creates the one channel when it is built.
 * Every show method builds through builder, which sets the channel, title, text, default icon and
 * an immutable tap PendingIntent, and then adds its own flags. The connection-state and call
 * notifications are ongoing until cancelled, while the voicemail, other-device and new-version
 * ones clear themselves when tapped.
 */
package com.zenvavan.communicatorgo.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.model.RegistrationStatus;
import com.zenvavan.communicatorgo.pw.model.Voicemail;
import com.zenvavan.communicatorgo.sip.api.SipCallSession;
import com.zenvavan.communicatorgo.ui.main.MainActivity;
import com.zenvavan.communicatorgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.communicatorgo.ui.voicemail.VoicemailActivity;

import java.util.List;

/**
 * Status bar notifications of the app, one id per kind, all on one channel.
 */
public class CommonNotificationsManager {

    /**
     * The ids must stay distinct, because NotificationManager.notify with a reused id replaces
     * whatever is showing under it.
     */
    public static final int ONGOING_NOTIF_ID = 1;
    public static final int CALL_NOTIF_ID = 2;
    public static final int VOICEMAIL_NOTIF_ID = 3;
    public static final int LOGGED_ON_OTHER_DEVICE_NOTIF_ID = 4;
    public static final int NEW_VERSION_NOTIF_ID = 5;
    /**
     * Registered by the constructor and used by every builder; on Android 8 and later a
     * notification posted to a channel that does not exist is not shown.
     */
    private static final String CHANNEL_ID = "communicator";

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static CommonNotificationsManager instance;
    private final Context context;
    private final NotificationManager notificationManager;

    private CommonNotificationsManager(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so older systems skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public static synchronized CommonNotificationsManager getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context, not the caller's, keeps an activity passed in here
            // from being held by the singleton; it also lets updateOngoingNotif cast the context
            // to App.
            instance = new CommonNotificationsManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The lasting notification with the PBX connection and softphone states. settled is false
     * while a new connection attempt is under way, which shows as an indeterminate progress bar.
     */
    public void updateOngoingNotif(boolean settled) {
        // The cast holds only because the stored context is the application context, which is the
        // App.
        RegistrationStatus status = ((App) context).registrationStatus;
        // setOnlyAlertOnce keeps repeated status updates under the same id from sounding again,
        // and setProgress(0, 0, true) shows the indeterminate bar when settled is false.
        notificationManager.notify(ONGOING_NOTIF_ID, builder(status.getPwStatusMessage(),
                status.getSipStatusMessage(), new Intent(context, MainActivity.class))
                .setOngoing(true).setOnlyAlertOnce(true).setProgress(0, 0, !settled).build());
    }

    public void showNotificationForCall(SipCallSession callSession) {
        // A disconnected session removes the call notification instead of showing it, so callers
        // can pass every state change here.
        if (callSession.getCallState() == SipCallSession.InvState.DISCONNECTED) {
            cancelCalls();
            return;
        }
        notificationManager.notify(CALL_NOTIF_ID, builder(context.getString(R.string.call_in_progress),
                callSession.getNormalizedRemoteContact(), OngoingCallActivity.showOngoingCall(context, callSession))
                .setOngoing(true).setOnlyAlertOnce(true).setSmallIcon(R.drawable.ic_call_24dp).build());
    }

    public void cancelCalls() {
        notificationManager.cancel(CALL_NOTIF_ID);
    }

    /**
     * One notification for all new messages, naming the caller of the latest; none when the list
     * is empty.
     */
    public void showNotificationForVoicemail(List<Voicemail> newVoicemails) {
        // Passing null or an empty list is how callers clear the notification.
        if (newVoicemails == null || newVoicemails.isEmpty()) {
            cancelVoicemails();
            return;
        }
        // The latest is found by the largest timestamp, and a tie keeps the earlier entry; with
        // timestamps [5, 9, 9] the second element is chosen.
        Voicemail latest = newVoicemails.get(0);
        for (Voicemail vm : newVoicemails) {
            if (vm.getTimestamp() > latest.getTimestamp()) {
                latest = vm;
            }
        }
        // The count is passed twice, once to choose the plural form and once as its format
        // argument; setNumber shows the same count, for example 3.
        notificationManager.notify(VOICEMAIL_NOTIF_ID, builder(context.getResources().getQuantityString(
                R.plurals.notification_new_voicemail, newVoicemails.size(), newVoicemails.size()),
                latest.getFrom().trim(), VoicemailActivity.getNotifLaunchIntent(context))
                .setNumber(newVoicemails.size()).setSmallIcon(R.drawable.ic_voicemail_24dp)
                .setAutoCancel(true).build());
    }

    public void cancelVoicemails() {
        notificationManager.cancel(VOICEMAIL_NOTIF_ID);
    }

    public void showUserLoggedOnAnotherDeviceNotification() {
        // The same text goes into BigTextStyle so the full message can be read when the
        // notification is expanded.
        String text = context.getString(R.string.notification_logged_on_other_device);
        notificationManager.notify(LOGGED_ON_OTHER_DEVICE_NOTIF_ID, builder(context.getString(R.string.app_name),
                text, new Intent(context, MainActivity.class))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setAutoCancel(true).build());
    }

    public void cancelLoggedOnOtherDevice() {
        notificationManager.cancel(LOGGED_ON_OTHER_DEVICE_NOTIF_ID);
    }

    public void showNewVersionAvailableNotification(String versionName, String changelog, String location) {
        // The tap opens the location URI with ACTION_VIEW in whatever app handles it, and the
        // changelog is shown expanded.
        notificationManager.notify(NEW_VERSION_NOTIF_ID, builder(
                context.getString(R.string.notification_new_version, versionName), changelog,
                new Intent(Intent.ACTION_VIEW, Uri.parse(location)))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(changelog)).setAutoCancel(true).build());
    }

    private NotificationCompat.Builder builder(String title, String text, Intent intent) {
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // PendingIntents are matched by request code and intent, not by extras, so
        // FLAG_UPDATE_CURRENT makes a new post carry the new extras, for example a different call
        // session, instead of the stale ones.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The default icon; the call and voicemail notifications replace it with their own.
        return new NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.ic_drawer_app)
                .setContentTitle(title).setContentText(text).setContentIntent(pending);
    }
}
