/*
 * Shows an incoming SIP call with the caller's extension, name and avatar, and lets the user
 * answer or reject it. onCreate and onNewIntent both take the extension from the session's remote
 * contact and look it up in the local database. Both then call initializeUi and handleIntent, so a
 * launch built by handsetOffHook answers the call at once. Answer and reject post call events on
 * the default EventBus and close the screen. Call-state events for the shown call close it on
 * disconnect, and the volume keys toggle the ringer through ringerSilenced.
 */
package com.zenvavan.communicatorgo.ui.phone.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.Extension;
import com.zenvavan.communicatorgo.sip.api.SipCallSession;
import com.zenvavan.communicatorgo.sip.events.Events;
import com.zenvavan.communicatorgo.utils.Logger;
import com.zenvavan.communicatorgo.utils.Utils;
import com.bumptech.glide.Glide;

import de.greenrobot.event.EventBus;

public class IncomingCallActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG = IncomingCallActivity.class.getSimpleName();

    public static final String EXTRA_HANDSET_ONHOOK = "EXTRA_HANDSET_ONHOOK";
    public static final String EXTRA_CALL_SESSION = "EXTRA_CALL_SESSION";


    private EventBus mEventBus = EventBus.getDefault();

    TextView name, callStateLabel;
    ImageView avatar;
    LinearLayout answer, hangup;

    SipCallSession mCallSession;

    /**
     * True after volume-down has posted SilenceRinger; volume-up posts StartRinger and clears it,
     * so each key acts only once per change of state.
     */
    boolean ringerSilenced = false;

    App app;

    /**
     * Directory entry for the caller, or null when the lookup finds none; initializeUi then keeps
     * the plain contact as the name.
     */
    Extension extension;

    public IncomingCallActivity() {
    }

    /**
     * Only this factory sets EXTRA_HANDSET_ONHOOK. handleIntent checks only that the extra is
     * present, not its false value, and answers the call. REORDER_TO_FRONT brings a running
     * instance forward instead of stacking a new one.
     */
    public static Intent handsetOffHook(Activity activity, SipCallSession session) {
        Intent i = new Intent(activity, IncomingCallActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtra(EXTRA_HANDSET_ONHOOK, false);
        i.putExtra(EXTRA_CALL_SESSION, session);
        return i;
    }

    public static Intent showActivity(Context context) {
        return new Intent(context, IncomingCallActivity.class);
    }

    /**
     * NEW_TASK lets a non-Activity context start this screen. SINGLE_TOP sends a repeat launch to
     * onNewIntent when the screen is already on top.
     */
    public static Intent showIncomingCall(Context context, SipCallSession session) {
        Intent intent = new Intent(context, IncomingCallActivity.class);
        intent.putExtra(EXTRA_CALL_SESSION, session);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prevent Android from dimming or locking screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock;
        // Bright screen lock that wakes the device when acquired and keeps the screen lit briefly
        // after release. With reference counting off, a single release frees it however many times
        // it was acquired.
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE,
                "com.zenvavan.communicatorgo.onIncomingCall"
        );
        wakeLock.setReferenceCounted(false);

        app = (App) getApplicationContext();
        mCallSession = getIntent().getParcelableExtra(EXTRA_CALL_SESSION);

        // The text between the URI scheme and the first "@", ";" or ">": for "<sip:1001@host>",
        // "<sips:1001@host>" and "<tel:1001>" ext becomes "1001".
        String contact = mCallSession.getRemoteContact();
        String[] contactParts = contact.substring(contact.indexOf(':') + 1).split("[@;>]");
        String ext = contactParts[0];

        Logger.i(TAG, "ext=" + ext);

        extension = Extension.getByExtension(App.db.getReadableDatabase(), ext);


        setContentView(R.layout.activity_incoming_call);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);

        answer = (LinearLayout) findViewById(R.id.activity_incoming_call_answer);
        hangup = (LinearLayout) findViewById(R.id.activity_incoming_call_reject);
        callStateLabel = (TextView) findViewById(R.id.activity_incoming_call_stateLabel);
        name = (TextView) findViewById(R.id.activity_incoming_call_caller);
        avatar = (ImageView) findViewById(R.id.activity_incoming_call_avatar);

        // Provisional label; initializeUi overwrites it with the normalized contact or the
        // directory name.
        name.setText(ext);

        initializeUi();
        // initializeUi must run first because it attaches the click listeners, and handleIntent's
        // performClick reaches onClick only through them.
        handleIntent(getIntent());

        // Registered for the whole created lifetime and dropped only in onDestroy, so disconnect
        // events still close the screen while it is stopped.
        mEventBus.register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this screen in the app-wide foreground list for as long as it is resumed; onPause
        // removes the entry.
        app.foregroundActivities.add(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        app.foregroundActivities.remove(TAG);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Logger.d(TAG, "onNewIntent");
        // A repeat launch may carry another call: its session and caller replace the shown ones.
        mCallSession = intent.getParcelableExtra(EXTRA_CALL_SESSION);
        String contact = mCallSession.getRemoteContact();
        extension = Extension.getByExtension(App.db.getReadableDatabase(),
                contact.substring(contact.indexOf(':') + 1).split("[@;>]")[0]);
        // Reset first so a previous caller's picture does not stay when the new caller has no
        // directory entry and Glide is not called.
        avatar.setImageResource(R.drawable.ic_contact_picture);
        initializeUi();
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Logger.d(TAG, "handleIntent");
        if (intent.hasExtra(EXTRA_HANDSET_ONHOOK)) {
            // performClick runs onClick synchronously, which answers the call, opens the
            // ongoing-call screen and finishes this one.
            answer.performClick();
        }
    }

    void initializeUi() {
        Logger.d(TAG, "initializeUi");
        name.setText(mCallSession.getNormalizedRemoteContact());

        if (extension != null) {
            // For example, an entry named Sales with extension 1001 shows "Sales (1001)". A failed
            // avatar load falls back to the generic contact picture.
            name.setText(extension.name + " (" + extension.extension + ")");
            Glide
                    .with(this).load(Utils.getAvatarGlideUrl(extension.getAvatarFileName()))
                    .error(R.drawable.ic_contact_picture)
                    .into(avatar);
        }

        answer.setOnClickListener(this);
        hangup.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.d(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy");

        mEventBus.unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons finish the screen even without a session. The events are posted only when a
        // session exists, and AnswerCall is posted before the ongoing-call screen starts.
        if (v.getId() == R.id.activity_incoming_call_answer) {
            if (mCallSession != null) {
                mEventBus.post(new Events.AnswerCall(mCallSession.getCallId()));
                startActivity(OngoingCallActivity.showOngoingCall(this, mCallSession));
            }
            finish();
        }

        if (v.getId() == R.id.activity_incoming_call_reject) {
            if (mCallSession != null) {
                mEventBus.post(new Events.HangupCall(mCallSession.getCallId()));
            }
            finish();
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(Events.CallStateChangedEvent callStateChangedEvent) {
        Logger.d(TAG, "onEvent Events.CallStateChangedEvent");
        // Ignores events for other calls: with call 3 shown, an event for call 5 returns here.
        // With no current session, the session of any event is adopted.
        if (mCallSession != null && mCallSession.getCallId() != callStateChangedEvent.getSession().getCallId())
            return;
        mCallSession = callStateChangedEvent.getSession();
        if (mCallSession == null) {
            finish();
            return;
        }
        // Only DISCONNECTED is acted on; every other state leaves the screen as it is.
        switch (mCallSession.getCallState()) {
            // A disconnected call clears the session and closes the prompt.
            case SipCallSession.InvState.DISCONNECTED:
                callStateLabel.setText("Disconnected");
                mCallSession = null;
                finish();
                break;
            default:
                break;
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logger.d(TAG, "dispatchKeyEvent event: " + event);
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // A first volume-down press posts SilenceRinger, sets the flag and consumes the key. A
        // second press returns false, so the key goes on to normal handling. Volume-up restarts
        // the ringer only when it was silenced, and key releases of both buttons are consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    if (!ringerSilenced) {
                        return false;
                    }
                    mEventBus.post(new Events.StartRinger(mCallSession.getRemoteContact()));
                    ringerSilenced = false;
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    if (ringerSilenced) {
                        return false;
                    }
                    mEventBus.post(new Events.SilenceRinger());
                    ringerSilenced = true;
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }
}
