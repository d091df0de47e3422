package com.zenvavan.communicatorgo.sip.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.KeyEvent;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.model.RegistrationStatus;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.sip.api.SipCallSession;
import com.zenvavan.communicatorgo.sip.api.SipProfile;
import com.zenvavan.communicatorgo.sip.events.BluetoothAvailableEvent;
import com.zenvavan.communicatorgo.sip.events.CheckBluetoothAvailabilityEvent;
import com.zenvavan.communicatorgo.sip.events.Events;
import com.zenvavan.communicatorgo.sip.events.QuitSipServiceEvent;
import com.zenvavan.communicatorgo.sip.events.SipEvents;
import com.zenvavan.communicatorgo.sip.events.StopAllServicesEvent;
import com.zenvavan.communicatorgo.sip.pjsip.UAStateReceiver;
import com.zenvavan.communicatorgo.sip.utils.PreferencesWrapper;
import com.zenvavan.communicatorgo.utils.Logger;
import com.zenvavan.communicatorgo.utils.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/**
 * SIP service: registers the account the PBX login gave, owns the calls in progress and runs SIP
 * work on its single executor thread. The screens drive it through the event bus.
 */
public class SipService extends Service {
    private static final String TAG = SipService.class.getSimpleName();
    private static final String OFF_ON_MOBILE = "SIP is off on mobile data";

    /**
     * Replaced, never changed, by the user agent on the SIP thread.
     */
    static volatile List<SipCallSession> activeCalls = new ArrayList<>();

    private Thread sipThread;
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1,
            r -> sipThread = new Thread(r, "SIP"));
    private PreferencesWrapper prefs;
    private App app;
    private MediaManager mediaManager;
    private UAStateReceiver uaReceiver;
    private SipUserAgent userAgent;

    /**
     * Thrown when SIP work is attempted off the SIP executor thread.
     */
    public static class SameThreadException extends Exception {
        public SameThreadException() {
            super("SIP work must run on the SIP executor thread");
        }
    }

    /**
     * Work for getExecutor(); a SameThreadException from doRun is logged, not rethrown.
     */
    public static abstract class SipRunnable implements Runnable {
        protected abstract void doRun() throws SameThreadException;

        @Override
        public void run() {
            try {
                doRun();
            } catch (SameThreadException e) {
                Logger.e(TAG, "SipRunnable: " + e.getMessage());
            }
        }
    }

    /**
     * A copy of the calls in progress; empty, never null, when there are none or the service is
     * not running.
     */
    public static List<SipCallSession> getActiveCalls() {
        return new ArrayList<>(activeCalls);
    }

    public Executor getExecutor() {
        return executor;
    }

    public PreferencesWrapper getPrefs() {
        if (prefs == null) {
            prefs = new PreferencesWrapper(this);
        }
        return prefs;
    }

    /**
     * No media flows, so the levels only have to be asked for on the SIP thread.
     */
    public void confAdjustTxLevel(float level) throws SameThreadException {
        checkSipThread();
        Logger.d(TAG, "confAdjustTxLevel level=" + level);
    }

    public void confAdjustRxLevel(float level) throws SameThreadException {
        checkSipThread();
        Logger.d(TAG, "confAdjustRxLevel level=" + level);
    }

    private void checkSipThread() throws SameThreadException {
        if (Thread.currentThread() != sipThread) {
            throw new SameThreadException();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (App) getApplication();
        mediaManager = MediaManager.getInstance(getApplicationContext());
        uaReceiver = new UAStateReceiver(this, mediaManager);
        try {
            userAgent = new SipUserAgent(executor, uaReceiver);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        HeadsetButtonReceiver.setService(uaReceiver);
        EventBus.getDefault().register(this);
    }

    /**
     * Each start re-reads the account and registers again, unless SIP over mobile data is off
     * and that is the network in use.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!app.prefs.getBoolean("sipOverMobile", true) && app.isMobileConnected()) {
            stopSip(RegistrationStatus.SipStatus.UNREGISTERED_FORBIDDEN_ON_MOBILE, OFF_ON_MOBILE);
        } else {
            register();
        }
        return START_NOT_STICKY;
    }

    private void register() {
        final SipProfile account = account();
        final String[] codecs = app.getCodecsByPriority();
        userAgent.onSipThread(() -> userAgent.register(account, codecs));
    }

    private SipProfile account() {
        Profile profile = Profile.getInstance(this);
        SipProfile account = SipProfile.getInstance();
        String transport = profile.isTlsEnabled() ? ";transport=tls"
                : app.prefs.getBoolean("FORCE_TCP", false) ? ";transport=tcp" : "";
        account.display_name = profile.getName();
        account.acc_id = profile.getSipAccountId();
        account.reg_uri = "sip:" + profile.getSipDomainAddress() + ":" + profile.getSipPort() + transport;
        account.username = profile.getSipUsername();
        account.data = profile.getSecret();
        return account;
    }

    private void stopSip(final int status, final String message) {
        userAgent.onSipThread(() -> {
            userAgent.shutdown();
            uaReceiver.onRegistrationState(status, message);
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        HeadsetButtonReceiver.setService(null);
        userAgent.onSipThread(userAgent::shutdown);
        // a registration refresh due later does not hold the service up
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor.shutdown();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        super.onDestroy();
    }

    // ---- what the screens post

    public void onEvent(final Events.MakeCall event) {
        userAgent.onSipThread(() -> userAgent.makeCall(event.getCallee()));
    }

    public void onEvent(final Events.AnswerCall event) {
        userAgent.onSipThread(() -> userAgent.answer(event.getCallId()));
    }

    public void onEvent(final Events.HangupCall event) {
        userAgent.onSipThread(() -> userAgent.hangup(event.getCallId()));
    }

    public void onEvent(final Events.FocusCall event) {
        userAgent.onSipThread(() -> userAgent.focus(event.getCallId()));
    }

    public void onEvent(final Events.HoldCall event) {
        userAgent.onSipThread(() -> userAgent.hold(event.getCallId(), true));
    }

    public void onEvent(final Events.ReinviteCall event) {
        userAgent.onSipThread(() -> userAgent.hold(event.getCallId(), false));
    }

    /**
     * The key code is the dialpad's KeyEvent code.
     */
    public void onEvent(final Events.SendDtmf event) {
        final char digit = new KeyEvent(KeyEvent.ACTION_DOWN, event.keyCode).getNumber();
        userAgent.onSipThread(() -> userAgent.dtmf(event.callId, digit));
    }

    /**
     * The target may come formatted for display ("00 1 212-555-0100"); it is dialled as the call
     * screen dials a number.
     */
    public void onEvent(final Events.TransferActiveCall event) {
        final String target = PhoneNumberUtils.normalize(event.getContact());
        userAgent.onSipThread(() -> userAgent.transfer(target));
    }

    public void onEvent(final Events.SupervisedCallTransfer event) {
        userAgent.onSipThread(() -> userAgent.transfer(event.sourceCallId, event.destinationCallId));
    }

    public void onEvent(SipEvents.GetCallInfo event) {
        final int callId = event.callId;
        userAgent.onSipThread(() -> EventBus.getDefault().post(new SipEvents.CallInfo(userAgent.callInfo(callId))));
    }

    public void onEvent(Events.StartRinger event) {
        mediaManager.startRing(event.getContact());
    }

    public void onEvent(Events.SilenceRinger event) {
        mediaManager.stopRing();
    }

    public void onEvent(SipEvents.MicrophoneMute event) {
        mediaManager.setMicrophoneMute(event.muteOn);
        mediaManager.setSoftwareVolume(this);
    }

    public void onEvent(SipEvents.SetSpeakerPhoneOn event) {
        mediaManager.setSpeakerphoneOn(event.speakerOn);
    }

    public void onEvent(SipEvents.SetBtOn event) {
        mediaManager.setBluetoothOn(event.bluetoothOn);
    }

    public void onEvent(CheckBluetoothAvailabilityEvent event) {
        EventBus.getDefault().post(new BluetoothAvailableEvent(mediaManager.canBluetooth()));
    }

    /**
     * Levels are kept where MediaManager.setSoftwareVolume reads them.
     */
    public void onEvent(Events.AdjustRxLevel event) {
        app.prefs.edit().putFloat("snd_speaker_level", event.level).apply();
        mediaManager.setSoftwareVolume(this);
    }

    public void onEvent(Events.AdjustTxLevel event) {
        app.prefs.edit().putFloat("snd_mic_level", event.level).apply();
        mediaManager.setSoftwareVolume(this);
    }

    /**
     * A call stuck past hang-up: drop every call, then a new stack registers again.
     */
    public void onEvent(SipEvents.ForceRestartStack event) {
        userAgent.onSipThread(userAgent::shutdown);
        register();
    }

    public void onEvent(QuitSipServiceEvent event) {
        stopSip(RegistrationStatus.SipStatus.UNREGISTERED_FORBIDDEN_ON_MOBILE, OFF_ON_MOBILE);
        stopSelf();
    }

    /**
     * On sign-out this makes the second of the two requests App.clearDbIfPossible waits for; the
     * PBX service makes the other.
     */
    public void onEvent(StopAllServicesEvent event) {
        if (Profile.getInstance(app).isLoggedOut()) {
            app.clearDbIfPossible();
        }
        stopSip(RegistrationStatus.SipStatus.UNREGISTERED, "Unregistered");
        stopSelf();
    }
}
