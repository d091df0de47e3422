/*
 * Keeps the app's pw session alive as an Android service and connects the EventBus to the
 * PwConnection singleton. UI code posts request events; each handler here calls the matching
 * PwConnection method, and its listener callback posts a result event back on the bus. login()
 * registers this service as PwConnection's event listener, so server-pushed events reach
 * onPwEvent, where they are handled here (preferences, registration status, relogin) or re-posted.
 * onCreate and the connectivity receiver start a login when the profile is completed and not
 * logged out. StopAllServicesEvent tears the connection down and stops the service. State is
 * shared through app.registrationStatus, Profile, the default SharedPreferences and PbxwareConfig.
 */
package com.zenvavan.communicatorgo.pw;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.common.CommonNotificationsManager;
import com.zenvavan.communicatorgo.common.ConnectivityEvents;
import com.zenvavan.communicatorgo.model.RegistrationStatus;
import com.zenvavan.communicatorgo.pw.model.Extension;
import com.zenvavan.communicatorgo.pw.model.PbxwareConfig;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.pw.model.Voicemail;
import com.zenvavan.communicatorgo.sip.events.SipEvents;
import com.zenvavan.communicatorgo.sip.events.StopAllServicesEvent;
import com.zenvavan.communicatorgo.sip.service.SipService;
import com.zenvavan.communicatorgo.ui.wizard.ui.CountryAndPhoneFragment;
import com.zenvavan.communicatorgo.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements PwEventsListener so that PwConnection can hand server-side events to onPwEvent. That
 * link is made in login(), before each login attempt, not when the service is created.
 */
public class PwService extends Service implements PwConnection.PwEventsListener {

    public static final String TAG = PwService.class.getSimpleName();
    /**
     * Returned from every onStartCommand. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless new start intents are pending.
     */
    int mStartMode = START_NOT_STICKY;
    IBinder mBinder = new PwServiceBinder();
    /**
     * Read by onUnbind. With false, the system does not call onRebind when clients bind again
     * after all have unbound.
     */
    boolean mAllowRebind = false;
    private PowerManager mPowerManager;
    /**
     * The last value sent to PwConnection.startStopPwEvents, where true means no activity is in
     * the foreground. It starts false, so the first StartStopPwEvents sends nothing while
     * foreground activities exist.
     */
    private boolean mNoPwEvents;
    private boolean mAvatarsDownloaded;
    BroadcastReceiver networkBroadcastReceiver;
    Handler handler;
    App app;
    SharedPreferences prefs;
    /**
     * A ConnectivityManager type constant for the active network, or -1 when there is none. The
     * receiver compares against it so that only a change of network type triggers a relogin.
     */
    int currentNetworkType = -1;
    EventBus mEventBus = EventBus.getDefault();
    /**
     * Passed to stopSelf(int), so the service stops only if no newer start request has arrived
     * since this id was recorded.
     */
    private int mLatestStartId;

    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate");
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        app = (App) getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The current type is read before the receiver is registered, so a connectivity broadcast
        // reporting the same network does not look like a change and does not start a second
        // login.
        currentNetworkType = getCurrentNetworkType();
        registerNetworkBroadcastReceiver();
        // Registered with priority 0 before login() runs, so this service's own handlers, such as
        // RestartStack, are active for events posted while logging in.
        mEventBus.register(this, 0);
        // reset presence from extension hints
        Extension.resetPresence(App.db.getWritableDatabase());
        // log in if login credentials are filled (user is logging in) and logged out flag isn't true
        if (Profile.getInstance(this).isCompleted() && !Profile.getInstance(this).isLoggedOut()) {
            login();
        }
        // Removes any notification left by an earlier LogoutRequest, which onPwEvent shows when
        // the server reports a login on another device.
        CommonNotificationsManager.getInstance(this).cancelLoggedOnOtherDevice();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand startId=" + startId);
        // Only the id is kept. The intent and flags are ignored, so starting the service has no
        // effect beyond onCreate.
        mLatestStartId = startId;
        return mStartMode;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "onBind");
        return mBinder;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d(TAG, "onUnbind");
        // allow rebinding (so that onRebind is called)?
        return mAllowRebind;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.d(TAG, "onRebind");
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        // A service stopped without StopAllServicesEvent still lets go of the bus and the receiver.
        mEventBus.unregister(this);
        try {
            // The StopAllServicesEvent handler may already have unregistered this receiver.
            // unregisterReceiver then throws IllegalArgumentException, which is caught so that
            // onDestroy still resets the registration status.
            unregisterReceiver(networkBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Logger.w(TAG, "networkBroadcastReceiver already unregistered");
        }
        app.registrationStatus.reset();
    }

    /**
     * Returns the type of the active network from ConnectivityManager, or -1 when
     * getActiveNetworkInfo gives null (no connectivity).
     */
    int getCurrentNetworkType() {
        final ConnectivityManager connMgr = (ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        int currentNetworkType = -1;
        if (activeNetwork != null) {
            currentNetworkType = activeNetwork.getType();
        }
        return currentNetworkType;
    }

    /**
     * Builds the connectivity receiver and registers it for CONNECTIVITY_ACTION. Each broadcast
     * either relogins on a new network type or marks the pw side unregistered when the network is
     * gone.
     */
    void registerNetworkBroadcastReceiver() {
        networkBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(TAG, "onReceive " + ConnectivityManager.CONNECTIVITY_ACTION);
                final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
                ConnectivityEvents.ConnectivityChanged event = new ConnectivityEvents.ConnectivityChanged();
                // The event starts as not connected. It is posted when a new network type is seen
                // and when the network is lost.
                event.setNotConnected();
                if (activeNetwork != null) {
                    Logger.i(TAG, "currentNetworkType: " + currentNetworkType + "  activeNetwork type: " + activeNetwork.getType());

                    // A change is detected only by type. For example, Wi-Fi, then loss, then Wi-Fi
                    // again: the loss sets the type to -1, so the returning Wi-Fi counts as new
                    // and triggers login, while a second broadcast for the same Wi-Fi does
                    // nothing.
                    if (currentNetworkType != activeNetwork.getType()) {
                        currentNetworkType = activeNetwork.getType();
                        // reconnect to pw when network connection changes
                        if (Profile.getInstance(PwService.this).isCompleted() && !Profile
                                .getInstance(PwService.this).isLoggedOut()) {
                            // login() short-circuits with a successful LoginResponse when
                            // PwConnection already reports the user as logged in, so repeated
                            // network changes do not open parallel sessions.
                            login();
                        }
                        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                            event.setMobileConnected();
                        } else {
                            event.setOtherConnected();
                        }
                        mEventBus.post(event);
                    }
                } else { // no connectivity
                    currentNetworkType = -1;
                    // Losing the network marks the pw status UNREGISTERED at once, without waiting
                    // for the server connection to time out, and refreshes the ongoing
                    // notification.
                    app.registrationStatus.setPwStatusCode(RegistrationStatus.PwStatus.UNREGISTERED);
                    CommonNotificationsManager.getInstance(app).updateOngoingNotif(true);
                    mEventBus.post(event);
                }
            }
        };
        registerReceiver(networkBroadcastReceiver, new IntentFilter(ConnectivityManager
                .CONNECTIVITY_ACTION));
    }

    public void sendCallbackRequest(String number) {
        Logger.d(TAG, "sendCallbackRequest number=" + number);
    }

    /**
     * Places a server callback to the dialed number. The own number, E.164-formatted when the
     * "useE164Formatting" preference is set, and the profile country code serve only as
     * preconditions. When either is empty, only a warning is logged and no result event is posted.
     */
    private void makeCall(String number) {
        Logger.d(TAG, "makeCall number=" + number);
        String ownNumber = app.profile.getPhoneNumber();
        if (prefs.getBoolean("useE164Formatting",false)){
            ownNumber = app.profile.getFormattedNumber();
        }
        String countryCode = Profile.getInstance(app).getCountryCode();
        Logger.i(TAG, "own number: " + ownNumber);
        Logger.i(TAG, "country code: " + countryCode);
        if (!ownNumber.isEmpty() && !countryCode.isEmpty()) {
            // Every outcome is reported on the bus: CallbackSuccessful when the call is placed,
            // and CallbackFailed carrying either the server's CallbackResponse or the error
            // message.
            PwConnection.getInstance(app).placeCallback(number, new PwConnection.CallbackListener() {
                @Override
                public void onCallPlaced() {
                    Logger.d(TAG, "onCallPlaced");
                    mEventBus.post(new PwEvents.CallbackSuccessful());
                }

                @Override
                public void onCallFailed(PwConnection.CallbackResponse response) {
                    Logger.d(TAG, "onCallFailed " + response);
                    mEventBus.post(new PwEvents.CallbackFailed(response));
                }

                @Override
                public void onError(String message) {
                    mEventBus.post(new PwEvents.CallbackFailed(message));
                }
            });
        }else {
            Logger.w(TAG, "empty own number or countryCode");
        }
    }

    /**
     * Parses the number with countryCode as the default region for numbers without an
     * international prefix. On NumberParseException the input is returned unchanged. Otherwise
     * libphonenumber formats it as dialed from the region passed as the second argument, and all
     * spaces are removed.
     */
    public String getFormattedNumber(String originalNumber, String countryCode) {
        Logger.d(TAG, "getFormattedNumber");
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            phoneNumber = phoneUtil.parse(originalNumber, countryCode);
        } catch (NumberParseException e) {
            e.toString();
            return originalNumber;
        }
        originalNumber = phoneUtil.formatOutOfCountryCallingNumber(phoneNumber, "CH").replace(" ", "");
        return originalNumber;
    }

    public void onEventMainThread(PwEvents.CheckVoiceMail event) {
        Logger.d(TAG, "onEventMainThread GetVoiceMailEvent");
        // The voicemail check runs only while the pw side is registered; otherwise the event is
        // dropped with a log line.
        if (app.registrationStatus.isPwRegistered()) {
            checkVoiceMail();
        } else {
            Logger.i(TAG, "pw not registered, not checking voicemail");
        }
    }


    /**
     * onEventAsync handlers are run by EventBus on a background thread, so the list request does
     * not block the main thread.
     */
    public void onEventAsync(PwEvents.GetVoicemailList event) {
        Logger.d(TAG, "onEventAsync GetVoicemailList");
        getVoicemailList();
    }

    public void onEventMainThread(PwEvents.FetchVoicemailFile event) {
        Logger.d(TAG, "onEventMainThread FetchVoicemailFileEvent");
        fetchVoicemailFile(event);

    }

    /**
     * Runs on an EventBus background thread. archiveVoicemails deletes local files before
     * contacting the server, so that file I/O stays off the main thread.
     */
    public void onEventAsync(PwEvents.ArchiveVoicemail event) {
        Logger.d(TAG, "onEventAsync ArchiveVoicemailsEvent");
        archiveVoicemails(event);
    }

    /**
     * Runs on an EventBus background thread for the same reason: deleteVoicemails removes local
     * files first.
     */
    public void onEventAsync(PwEvents.DeleteVoicemail event) {
        Logger.d(TAG, "onEventAsync DeleteVoicemailsEvent");
        deleteVoicemails(event);
    }

    public void onEventMainThread(final PwEvents.ChangePassword event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
        // The new password is saved locally before the server confirms the change. If the change
        // fails, the profile gets back the password it had.
        final String password = app.profile.getPassword();
        app.profile.setPassword(event.getNewPassword()).save();
        PwConnection.getInstance(app).changePassword(event.getOldPassword(), event.getNewPassword(),
                new PwConnection.ChangePasswordListener() {
                    @Override
                    public void onError(String message) {
                        Logger.d(TAG, "changePassword onError " + message);
                        app.profile.setPassword(password).save();
                        // A failed password change is reported as LoginFailed, so screens that
                        // wait for login results also learn that the stored credentials were
                        // rolled back.
                        mEventBus.post(new PwEvents.LoginFailed(message));
                    }

                    @Override
                    public void onDone() {
                        Logger.d(TAG, "changePassword onDone");
                        mEventBus.post(new PwEvents.LoginSuccessful());
                        app.profile.setPassword(event.getNewPassword()).save();
                        app.registrationStatus.setPwStatusCode(RegistrationStatus.PwStatus.REGISTERED);
                        // login() is called after the password is saved. If the session is still
                        // marked logged in, it only posts a successful LoginResponse instead of
                        // reconnecting.
                        login();
                    }
                });
    }

    /**
     * Tears down the current connection and logs in only once destroy reports done, so the new
     * login does not overlap the old session's shutdown.
     */
    public void onEventMainThread(PwEvents.RetryLogin event){
        Logger.d(TAG, "onEventMainThread PwEvents.RetryLogin");
        PwConnection.getInstance(app).destroy(new PwConnection.DestroyListener() {

            @Override
            public void onDone() {
                login();
            }
        });
    }

    public void onEventMainThread(PwEvents.Login event) {
        Logger.d(TAG, "onEventMainThread LoginEvent");
        // resolve address if not known

        if (Profile.getInstance(this).getServerAddress().isEmpty()) {
            PwConnection.getInstance(app).resolveDns(Profile.getInstance(this).getEmail(),
                    new PwConnection.ResolveDnsListener() {
                        @Override
                        public void onDone(String serverAddress, int serverPort) {
                            Profile.getInstance(app).setServerAddress(serverAddress)
                                    .setServerPort(serverPort).save();
                            login();
                        }

                        @Override
                        public void onDnsResolutionFailed() {
                            PwEvents.DnsResolutionDone event = new PwEvents.DnsResolutionDone();
                            event.success = false;
                            mEventBus.post(event);
                        }

                        @Override
                        public void onError(String message) {
                            PwEvents.DnsResolutionDone event = new PwEvents.DnsResolutionDone();
                            event.success = false;
                            event.message = message;
                            mEventBus.post(event);
                        }
                    });
        } else {
            login();
        }
    }

    public void onEventMainThread(PwEvents.GetEditions event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
    }

    public void onEventMainThread(PwEvents.InitiateCallback event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
        // Callback calls go through makeCall, which drops the request when the own number or
        // country code is missing.
        makeCall(event.number);
    }

    public void onEventAsync(GetExtensionsEvent event) {
        Logger.d(TAG, "onEventAsync " + event.getClass().getSimpleName());
    }

    public void onEventMainThread(PwEvents.VoicemailListFetched event) {
        Logger.d(TAG, "onEventMainThread");
        // VoicemailListFetched is posted by getVoicemailList, so every list fetch, including the
        // one after login and each VoicemailWaiting push, refreshes the voicemail notification.
        CommonNotificationsManager.getInstance(this).showNotificationForVoicemail(event
                .newVoicemailList);
    }

    public void onEventMainThread(PwEvents.ChangeAvatar event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
        // After the server accepts a new avatar, the extension list is reloaded.
        // AvatarChangeResponse(true) is posted only once that reload finishes, so listeners see
        // the new avatar data. A failure posts AvatarChangeResponse(false, message).
        PwConnection.getInstance(app).changeAvatar(event.getAvatarUri(), new PwConnection
                .ChangeAvatarListener() {

            @Override
            public void onError(String message) {
                Logger.d(TAG, "changeAvatar onError message=" + message);
                mEventBus.post(new PwEvents.AvatarChangeResponse(false, message));
            }

            @Override
            public void onDone() {
                Logger.d(TAG, "changeAvatar onDone");
                getExtensionsAndNotifyAvatarChanged();
            }
        });

    }

    public void onEventMainThread(PwEvents.GetMobilePhones event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
        PwConnection.getInstance(app).getMobilePhones(new PwConnection.GetMobilePhonesListener() {

            @Override
            public void onError(String message) {
                Logger.d(TAG, "getMobilePhones onError: " + message);
                mEventBus.post(new PwEvents.GotMobilePhones(message));
            }

            @Override
            public void onGotMobilePhones(List<CountryAndPhoneFragment.PhoneNumber> numbers) {
                Logger.d(TAG, "getMobilePhones onGotMobilePhones numbers size: " + numbers.size());
                // The numbers are stored in the profile before GotMobilePhones is posted, so a
                // listener reading the profile sees the new list.
                app.profile.setPhoneNumbers(numbers).save();
                mEventBus.post(new PwEvents.GotMobilePhones(numbers));

            }
        });
    }

    public void onEventMainThread(PwEvents.SetPhoneNumbers event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
        // Only the server's outcome is reported: SetPhoneNumbersResponse(true) on success, or one
        // carrying the error message. The profile's stored numbers are not changed here.
        PwConnection.getInstance(app).setMobilePhones(event.phoneNumbers, new PwConnection.SetMobilePhonesListener() {

            @Override
            public void onError(String message) {
                Logger.d(TAG, "setMobilePhones onError: " + message);
                mEventBus.post(new PwEvents.SetPhoneNumbersResponse(message));
            }

            @Override
            public void onDone() {
                Logger.d(TAG, "setMobilePhones onDone");
                mEventBus.post(new PwEvents.SetPhoneNumbersResponse(true));
            }
        });
    }

    public void onEventMainThread(PwEvents.StartStopPwEvents event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
        // Server events are stopped while no activity is in the foreground. For example, when the
        // last activity leaves, noEvents becomes true and a stop request is sent; when one
        // returns, a start request is sent.
        boolean noEvents = app.foregroundActivities.isEmpty();
        if (mNoPwEvents != noEvents) {
            // The flag is updated before the server replies, so a second event with the same
            // foreground state sends nothing, whatever the first request's outcome was.
            mNoPwEvents = noEvents;
            Logger.i(TAG, "noEvents=" + noEvents);
            PwConnection.getInstance(app).startStopPwEvents(noEvents, new
                    PwConnection.StartStopPwEventsListener() {
                @Override
                public void onError(String message) {
                    Logger.d(TAG, "startStopPwEvents onError: " + message);
                }

                @Override
                public void onDone() {
                    Logger.d(TAG, "startStopPwEvents onDone");
                    // The flag is read again when the reply arrives. If all activities left in the
                    // meantime, the hint and status refresh is skipped.
                    if (!mNoPwEvents) {
                        refreshHints();
                        // Each status is fetched when the server supports its feature.
                        if (PbxwareConfig.getInstance(app).canBlockCallerId()) {
                            checkCallerIdBlockedStatus();
                        }
                        if (PbxwareConfig.getInstance(app).callForwardCall()) {
                            checkCallForwardingStatus();
                        }
                    }
                }
            });
        }
    }

    public void onEventMainThread(PwEvents.CheckForUpdates event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
    }

    public void onEventMainThread(PwEvents.SendUsageReport event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
        // check if we haven't sent usage report yet in 23 hours or longer
        sendUsageReport();
    }

    public void onEventMainThread(PwEvents.DownloadAvatars event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
        if (!mAvatarsDownloaded) {
        }
    }

    public void onEventMainThread(PwEvents.RefreshHints event) {
        Logger.d(TAG, "[onEventMainThread " + event.getClass().getSimpleName() + "]");
        refreshHints();
    }

    public void onEventMainThread(PwEvents.BlockCallerId event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        // On success nothing is posted here. Only a failure posts CallerIdSettingsUpdated with the
        // error, and the preference is changed elsewhere, for example by a BlockCallerIdEvent in
        // onPwEvent.
        PwConnection.getInstance(app).setBlockCallerId(event.blocked, event.nextCallOnly,
                new PwConnection.BlockCallerIdListener() {
                    @Override
                    public void onDone() {
                        Logger.d(TAG, "setBlockCallerId onDone");
                    }

                    @Override
                    public void onError(String message) {
                        Logger.d(TAG, "setBlockCallerId onError message=" + message);
                        mEventBus.post(new PwEvents.CallerIdSettingsUpdated().setError(message));
                    }
                });
    }

    public void onEventMainThread(PwEvents.SetCallForwardingEnabled event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        // As with caller ID, only a failure posts CallForwardingSettingsUpdated with the error
        // message. The stored forwarding preferences are not touched here.
        PwConnection.getInstance(app).setCallForwardingEnabled(event.enabled, event.number,
                new PwConnection.CallForwardingListener() {
                    @Override
                    public void onDone() {
                        Logger.d(TAG, "setCallForwardingEnabled onDone");
                    }

                    @Override
                    public void onError(String message) {
                        Logger.d(TAG, "setCallForwardingEnabled onError message=" + message);
                        mEventBus.post(new PwEvents.CallForwardingSettingsUpdated().setError(message));
                    }
                });
    }

    public void onEventMainThread(PwEvents.CheckEnhancedServices event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        getEnabledEnhancedServices();
    }

    public void onEventMainThread(SipEvents.RestartStack event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        // Starting SipService again is harmless if it is already running, because startService
        // then only delivers a new start command.
        startService(new Intent(this, SipService.class));
    }

    /**
     * Fetches both caller-ID flags and stores them under BLOCK_CALLER_ID and
     * BLOCK_CALLER_ID_FOR_NEXT_CALL. commit() writes synchronously, so listeners of the event that
     * follows read the new values. Errors are only logged.
     */
    private void checkCallerIdBlockedStatus() {
        Logger.d(TAG, "checkCallerIdBlockedStatus");
        PwConnection.getInstance(app).getBlockCallerIdStatus(new PwConnection.BlockCallerIdStatusListener() {
            @Override
            public void onDone(boolean blocked, boolean blockedForNextCall) {
                Logger.d(TAG, "getBlockCallerIdStatus onDone");
                Logger.i(TAG, "blocked=" + blocked + " blockedForNextCall=" + blockedForNextCall);
                prefs.edit().putBoolean("BLOCK_CALLER_ID", blocked)
                        .putBoolean("BLOCK_CALLER_ID_FOR_NEXT_CALL", blockedForNextCall).commit();
                mEventBus.post(new PwEvents.CallerIdSettingsUpdated());
            }

            @Override
            public void onError(String message) {
                Logger.w(TAG, "getBlockCallerIdStatus onError message=" + message);
            }
        });
    }

    private void checkCallForwardingStatus() {
        Logger.d(TAG, "getCallForwardingStatus");
        PwConnection.getInstance(app).getCallForwardingStatus(new PwConnection.CallForwardingStatusListener() {
            @Override
            public void onDone(boolean enabled, List<String> numbers) {
                Logger.d(TAG, "getCallForwardingStatus onDone");
                Logger.i(TAG, "enabled=" + enabled + " numbers=" + numbers);
                String number = "";
                // Only the first forwarding number is kept. For example, ["100","200"] stores
                // "100", and an empty list stores "".
                if (numbers.size() > 0) {
                    number = numbers.get(0);
                }

                prefs.edit().putBoolean("CALL_FORWARDING_ENABLED", enabled)
                        .putString("CALL_FORWARDING_NUMBER", number).commit();
                mEventBus.post(new PwEvents.CallForwardingSettingsUpdated());
            }

            @Override
            public void onError(String message) {
                Logger.w(TAG, "getCallForwardingStatus onError message=" + message);
            }
        });
    }

    /**
     * Stores the server's enabled enhanced services in PbxwareConfig. EnhancedServicesUpdated is
     * posted on success and on error alike, so waiting screens always get an answer; on error the
     * stored set is left as it was.
     */
    private void getEnabledEnhancedServices() {
        Logger.d(TAG, "getEnabledEnhancedServices");
        PwConnection.getInstance(app).getEnabledEnhancedServices(new PwConnection.EnhancedServicesResponseListener() {
            @Override
            public void onDone(Set<String> services) {
                Logger.i(TAG, "services=" + services);
                PbxwareConfig.getInstance(app).setEnabledEnhancedServices(services).save();
                mEventBus.post(new PwEvents.EnhancedServicesUpdated());
            }

            @Override
            public void onError(String message) {
                Logger.w(TAG, "getEnabledEnhancedServices onError message=" + message);
                mEventBus.post(new PwEvents.EnhancedServicesUpdated());
            }
        });
    }

    private void refreshHints() {
        // A successful hint refresh posts ExtensionsLoaded, the same event posted after a full
        // extension load, so extension lists redraw the same way in both cases.
        PwConnection.getInstance(app).getHints(new PwConnection.HintsListener() {

            @Override
            public void onDone() {
                Logger.d(TAG, "refreshHints onDone");
                mEventBus.post(new PwEvents.ExtensionsLoaded());
            }

            @Override
            public void onError(String message) {
                Logger.d(TAG, "refreshHints onError " + message);
            }
        });
    }

    public void onEventMainThread(PwEvents.ResolveDnsEvent event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
        // Unlike the Login path, this only resolves and saves the server address and port, then
        // posts DnsResolutionDone with its default success value. It does not log in.
        PwConnection.getInstance(app).resolveDns(event.emailAddress, new PwConnection
                .ResolveDnsListener() {

            @Override
            public void onDone(String serverAddress, int serverPort) {
                Profile.getInstance(app).setServerAddress(serverAddress).setServerPort(serverPort)
                        .save();
                mEventBus.post(new PwEvents.DnsResolutionDone());
            }

            @Override
            public void onDnsResolutionFailed() {
                PwEvents.DnsResolutionDone event = new PwEvents.DnsResolutionDone();
                event.success = false;
                mEventBus.post(event);
            }

            @Override
            public void onError(String message) {
                PwEvents.DnsResolutionDone event = new PwEvents.DnsResolutionDone();
                event.success = false;
                event.message = message;
                mEventBus.post(event);
            }
        });
    }


    private void checkVoiceMail() {
        Logger.d(TAG, "checkVoiceMail");
    }

    /**
     * Fetches the server's voicemail list, saves its size as the profile's voicemail count and
     * posts VoicemailListFetched, which this service turns into a notification. Errors are only
     * logged.
     */
    private void getVoicemailList() {
        Logger.d(TAG, "getVoicemailList");
        PwConnection.getInstance(app).getVoicemailList(new PwConnection.VoicemailListListener() {

            @Override
            public void onError(String message) {
                Logger.d(TAG, "onError " + message);
                // TODO: implement error listener
            }

            @Override
            public void onGotVoicemailList(List<Voicemail> newVmList) {
                Logger.d(TAG, "onGotVoicemailList newVm size: " + newVmList.size());
                Profile.getInstance(app).setVoicemailCount(newVmList.size());
                mEventBus.post(new PwEvents.VoicemailListFetched(newVmList));
            }


        });
    }

    private void getPbxWareSysInfo() {
        PwConnection.getInstance(app).getPbxWareSysInfo(new PwConnection.PbxWareSysInfoListener() {
            @Override
            public void onDone(PwConnection.PbxWareSysInfo pbxWareSysInfo) {
                Logger.d(TAG, "getPbxWareSysInfo onDone pbxWareSysInfo: " + pbxWareSysInfo);
                // The usage report is sent only after the system info has arrived, because
                // sendUsageReport reads the license and versions from PwConnection's stored system
                // info.
                sendUsageReport();
            }

            @Override
            public void onError(String message) {
                Logger.d(TAG, "getPbxWareSysInfo onError " + message);
                // A system info failure is reported as LoginFailed, even though the login itself
                // has already succeeded at this point.
                PwEvents.LoginFailed event = new PwEvents.LoginFailed(message);
                mEventBus.post(event);
            }
        });
    }

    private void getPbxwareConfig() {
        Logger.d(TAG, "[getPbxwareConfig]");
        PwConnection.getInstance(app).checkSystemFeatures(new PwConnection.SystemFeaturesListener() {
            @Override
            public void onDone() {
                Logger.d(TAG, "checkSystemFeatures onDone");
            }

            @Override
            public void onError(String message) {
                Logger.d(TAG, "checkSystemFeatures onError message=" + message);
            }
        });
    }

    private void fetchVoicemailFile(final PwEvents.FetchVoicemailFile event) {
        Logger.d(TAG, "fetchVoicemailFile " + event);
        // The failure event carries the requested file name from the event. The success event
        // carries the name reported by PwConnection.
        PwConnection.getInstance(app).getVoicemailFile(this, event, new PwConnection.VoicemailFileListener() {

            @Override
            public void onError(String message) {
                Logger.d(TAG, "onError " + message);
                mEventBus.post(new PwEvents.VoicemailFile(event.getFileName(), message));
            }

            @Override
            public void onGotVoicemailFile(String fileName, boolean folderNew) {
                Logger.d(TAG, "onGotVoicemailFile fileName=" + fileName + " folderNew=" +
                        folderNew);
                mEventBus.post(new PwEvents.VoicemailFile(fileName));
            }
        });
    }

    private void archiveVoicemails(final PwEvents.ArchiveVoicemail event) {
        // TODO: make method abstract for split of open/deleted files to prevent code duplication
        Logger.d(TAG, "archiveVoicemails " + event);
        // delete files from device storage and
        // delete vm from list whether it was deleted from list or not
        for (String fileName : event.getFileNames()) {
            File file = new File(getFilesDir() + "/voicemail/" + event.getOriginalFolder() + "/" + fileName);
            if (file.exists()) {
                file.delete();
            }
        }

        // The outcome is posted as VoicemailArchive, either true or carrying the error message,
        // for the voicemail screen to update its list.
        PwConnection.getInstance(app).archiveVoicemails(event, new
                PwConnection.VoicemailManipulationListener() {
                    @Override
                    public void onError(String message) {
                        Logger.d(TAG, "onError " + message);
                        mEventBus.post(new PwEvents.VoicemailArchive(message));
                    }

                    @Override
                    public void onDone() {
                        Logger.d(TAG, "onDone");
                        mEventBus.post(new PwEvents.VoicemailArchive(true));
                    }
                });
    }

    private void deleteVoicemails(final PwEvents.DeleteVoicemail event) {
        Logger.d(TAG, "deleteVoicemails " + event);
        // delete files from device storage and
        // delete vm from list whether it was deleted from list or not
        for (String fileName : event.getFileNames()) {
            // Uses the same path layout as archiving. Local files are removed first, whatever the
            // server answers afterwards.
            File file = new File(getFilesDir() + "/voicemail/" + event.getOriginalFolder() + "/" + fileName);
            if (file.exists()) {
                file.delete();
            }
        }

        // The outcome is posted as VoicemailDelete, either true or carrying the error message.
        PwConnection.getInstance(app).deleteVoicemails(event, new
                PwConnection.VoicemailManipulationListener() {
                    @Override
                    public void onError(String message) {
                        Logger.d(TAG, "onError " + message);
                        mEventBus.post(new PwEvents.VoicemailDelete(message));
                    }

                    @Override
                    public void onDone() {
                        Logger.d(TAG, "onDone");
                        mEventBus.post(new PwEvents.VoicemailDelete(true));
                    }
                });
    }

    public void onEventMainThread(StopAllServicesEvent event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        // All cleanup waits for PwConnection.destroy to finish, so the bus and receiver stay
        // registered until the server session is closed.
        PwConnection.getInstance(app).destroy(new PwConnection.DestroyListener() {
            @Override
            public void onDone() {
                Logger.d(TAG, "PwConnection.DestroyListener onDone");
                mEventBus.unregister(PwService.this);
                try {
                    unregisterReceiver(networkBroadcastReceiver);
                } catch (IllegalArgumentException e) {
                    Logger.w(TAG, "couln't unregister networkBroadcastReceiver, not registered");
                }
                // The status message is set directly here rather than through
                // registrationStatus.reset(), which onDestroy calls later.
                app.registrationStatus.setPwStatusCode(RegistrationStatus.PwStatus.UNREGISTERED).setPwStatusMessage("Disconnected");
                // clear preferences if user is logged out
                if (Profile.getInstance(app).isLoggedOut()) {
                    Profile.getInstance(app).resetOnLogout().save();
                    app.clearDbIfPossible();
                    clearAvatarsAndVoicemail();
                } else {
                    stopSelf(mLatestStartId);
                }
            }
        });
    }

    private void clearAvatarsAndVoicemail() {
        Logger.d(TAG, "clearAvatars");
        // A new single-thread executor is made on every call and shut down once its task is done.
        // The file deletion runs off the main thread that delivered StopAllServicesEvent.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                File avatarsFolder = new File(app.getFilesDir() + "/avatars");
                // listFiles returns null when the folder cannot be read, hence the check. Only
                // direct entries are deleted, and File.delete fails on a non-empty subfolder.
                if (avatarsFolder != null && avatarsFolder.exists()) {
                    File[] files = avatarsFolder.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            f.delete();
                            Logger.w(TAG, "deleted avatar " + f.getName());
                        }
                    }
                }

                File vmNewFolder = new File(app.getFilesDir() + "/voicemail/new");
                File vmOldFolder = new File(app.getFilesDir() + "/voicemail/old");

                if (vmNewFolder != null && vmNewFolder.exists()) {
                    File[] files = vmNewFolder.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            f.delete();
                            Logger.w(TAG, "deleted voicemail from new folder: " + f.getName());
                        }
                    }
                } else {
                    Logger.w(TAG, "voicemail/new folder doesn't exist");
                }

                if (vmOldFolder != null && vmOldFolder.exists()) {
                    File[] files = vmOldFolder.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            f.delete();
                            Logger.w(TAG, "deleted voicemail from old folder: " + f.getName());
                        }
                    }
                } else {
                    Logger.w(TAG, "voicemail/old folder doesn't exist");
                }
                // The service stops from the worker thread only after all deletions, so it stays
                // alive until the files are removed.
                stopSelf(mLatestStartId);
            }
        };

        executor.execute(runnable);
        // shutdown() lets the queued task finish and then lets the thread end. No further tasks
        // can be submitted to this executor.
        executor.shutdown();
    }

    @Override
    public void onPwEvent(PwEvents.PwEvent pwEvent) {
        // Sorts server events by type: some update preferences or status here, some trigger
        // follow-up requests, and any type not listed is re-posted on the bus unchanged.
        Logger.d(TAG, "onPwEvent " + pwEvent);

        if (pwEvent instanceof PwEvents.CallbackFailed) {
            mEventBus.post(pwEvent);

        } else if (pwEvent instanceof PwEvents.Reload) {
            getEnabledEnhancedServices();

        } else if (pwEvent instanceof PwEvents.BlockCallerIdEvent) {
            PwEvents.BlockCallerIdEvent event = (PwEvents.BlockCallerIdEvent) pwEvent;
            // Only events for the user's own extension are applied. A status of "on" stores true,
            // and any other string stores false.
            if (event.extension.equals(app.profile.getExtension())) {
                prefs.edit().putBoolean("BLOCK_CALLER_ID", event.status.equals("on")).commit();
                mEventBus.post(new PwEvents.CallerIdSettingsUpdated());
            }

        } else if (pwEvent instanceof PwEvents.CallForwardingEvent) {
            PwEvents.CallForwardingEvent event = (PwEvents.CallForwardingEvent) pwEvent;
            if (event.extension.equals(app.profile.getExtension())) {
                prefs.edit().putBoolean("CALL_FORWARDING_ENABLED", event.status.equals("on")).commit();
                mEventBus.post(new PwEvents.CallForwardingSettingsUpdated());
            }

        } else if (pwEvent instanceof PwEvents.LogoutRequest) {
            CommonNotificationsManager.getInstance(this).showUserLoggedOnAnotherDeviceNotification();
            // Sets the appQuit preference and posts StopAllServicesEvent, which this service also
            // handles. Whether data is then cleared depends on the profile's logged-out flag
            // checked in that handler.
            prefs.edit().putBoolean("appQuit", true).commit();
            mEventBus.post(new StopAllServicesEvent());

        } else if (pwEvent instanceof PwEvents.VoicemailWaiting) {
            // A waiting-voicemail push fetches the full list again, which updates the count and
            // the notification.
            getVoicemailList();

        } else if (pwEvent instanceof PwEvents.PwDisconnected) {
            app.registrationStatus.setPwStatusCode(RegistrationStatus.PwStatus.UNREGISTERED).setPwStatusMessage(((PwEvents.PwDisconnected)
                    pwEvent).message);
            // Presence is reset and the ("all", -1) hint is posted, so every extension shows as
            // unknown until new hints arrive.
            Extension.resetPresence(App.db.getWritableDatabase()); // invalidate extension presence
            mEventBus.post(new PwEvents.RegistrationUpdated());
            mEventBus.post(new PwEvents.ExtensionHint("all", -1)); // notify that presence changed

            Logger.i(TAG, "connection available: " + app.isConnected());
            if (app.isConnected() && Profile.getInstance(app).isCompleted()) {
                // The flag is cleared first, because login() would otherwise short-circuit and
                // report the old session as still logged in. Unlike onCreate and the network
                // receiver, this path does not check the logged-out flag.
                PwConnection.getInstance(app).mUserLoggedIn = false;
                login(); // autologin
                EventBus.getDefault().post(new SipEvents.RestartStack());
            }
            CommonNotificationsManager.getInstance(app).updateOngoingNotif(false);

        } else if (pwEvent instanceof PwEvents.AvatarChange) {
            PwEvents.AvatarChange event = (PwEvents.AvatarChange) pwEvent;
            // For the user's own extension, the profile's avatar file name is updated. For any
            // other extension, AvatarsDownloaded is posted so lists reload avatars.
            if (event.fromExtension.equals(Profile.getInstance(app).getExtension())) {
                app.profile.setAvatarFileName(app.getExtensionAvatarUri(event.newAvatar)).save();
            } else {
                mEventBus.post(new PwEvents.AvatarsDownloaded());
            }

        } else {
            mEventBus.post(pwEvent);
        }
    }

    /**
     * If PwConnection already marks the user as logged in, a successful LoginResponse is posted
     * and nothing else happens. Otherwise this service is set as the event listener before
     * connecting, so events sent during the session reach onPwEvent.
     */
    private void login() {
        Logger.d(TAG, "login");
        //check if user is already logged in
        if (PwConnection.getInstance(app).mUserLoggedIn) {
            mEventBus.post(new PwConnection.LoginResponse(true));
            Logger.w(TAG, "user already logged in");
        } else {
            PwConnection.getInstance(app).setPwEventsListener(this);
            PwConnection.getInstance(app).login(new PwConnection.LoginListener() {
                @Override
                public void onLoginResponse(PwConnection.LoginResponse response) {
                    Logger.d(TAG, "LoginListener onLoginResponse response=" + response);
                    if (response.loginSuccessful) {
                        // SipService is started and voicemail fetched only when the profile is
                        // completed. Status, notification and LoginSuccessful follow in every
                        // successful case.
                        if (app.profile.isCompleted()) {
                            Logger.i(TAG, "profile completed, starting services...");
                            startService(new Intent(PwService.this, SipService.class));
                            getVoicemailList();
                        }
                        app.registrationStatus.setPwStatusCode(RegistrationStatus.PwStatus.REGISTERED)
                                .setPwStatusMessage("Registered");
                        CommonNotificationsManager.getInstance(app).updateOngoingNotif(true);
                        // send login completed event
                        mEventBus.post(new PwEvents.LoginSuccessful());

                        // These four requests are sent one after another without waiting for each
                        // other. Each reports through its own listener, and their results can
                        // arrive in any order.
                        getExtensions();
                        getPbxWareSysInfo();
                        getPbxwareConfig();
                        getEnabledEnhancedServices();
                    } else {
                        // UNREGISTERED is set first and then replaced for known errors. For
                        // example, AUTH_FAILED becomes INVALID_CREDENTIALS with a fixed message,
                        // and USER_USES_OTHER_DEVICE becomes REGISTERING with
                        // updateOngoingNotif(false).
                        app.registrationStatus.setPwStatusCode(RegistrationStatus.PwStatus.UNREGISTERED)
                                .setPwStatusMessage(response.message);
                        CommonNotificationsManager.getInstance(app).updateOngoingNotif(true);
                        if (response.errorCode == PwApi.Errors.AUTH_FAILED) {
                            app.registrationStatus.setPwStatusCode(RegistrationStatus.PwStatus.INVALID_CREDENTIALS).setPwStatusMessage
                                    ("Incorrect username or password.");
                            CommonNotificationsManager.getInstance(app).updateOngoingNotif(true);
                        }
                        if (response.errorCode == PwApi.Errors.USER_USES_OTHER_DEVICE) {
                            app.registrationStatus.setPwStatusCode(RegistrationStatus.PwStatus.REGISTERING).setPwStatusMessage(getString
                                    (R.string.pw_registering, "server"));
                            CommonNotificationsManager.getInstance(app).updateOngoingNotif(false);
                        }

                        // invalidate extension hints
                        Extension.resetPresence(App.db.getWritableDatabase());
                        mEventBus.post(new PwEvents.ExtensionHint("all", -1));
                    }
                    // The raw response is posted after the status update in both branches, so
                    // listeners read the updated registration status.
                    mEventBus.post(response);
                }

                @Override
                public void onError(String message) {
                    Logger.w(TAG, "LoginListener onError message=" + message);
                    // Transport errors are turned into a LoginResponse with CONNECTION_FAILED, so
                    // they take the same failure branch as a rejected login.
                    onLoginResponse(new PwConnection.LoginResponse(PwApi.Errors.CONNECTION_FAILED, message));
                }
            });
        }
    }

    private void getExtensions() {
        Logger.d(TAG, "getExtensions");
        PwConnection.getInstance(app).getExtensions(new PwConnection.ExtensionsListener() {
            @Override
            public void onExtensionsLoaded(Set<String> departments) {
                Logger.d(TAG, "onExtensionsLoaded");
                // Department names are saved under the "deparments" key before ExtensionsLoaded is
                // posted, so the UI reads the current set. Errors are only logged.
                prefs.edit().putStringSet("deparments", departments).commit();
                mEventBus.post(new PwEvents.ExtensionsLoaded());
            }

            @Override
            public void onError(String message) {
                Logger.d(TAG, "onError");
            }
        });
    }

    private void getExtensionsAndNotifyAvatarChanged() {
        Logger.d(TAG, "getExtensionsAndNotifyAvatarChanged");
        PwConnection.getInstance(app).getExtensions(new PwConnection.ExtensionsListener() {
            @Override
            public void onExtensionsLoaded(Set<String> departments) {
                Logger.d(TAG, "onExtensionsLoaded");
                // Does the same as getExtensions, then also posts AvatarChangeResponse(true). It
                // is used only after a successful avatar upload.
                prefs.edit().putStringSet("deparments", departments).commit();
                mEventBus.post(new PwEvents.ExtensionsLoaded());
                mEventBus.post(new PwEvents.AvatarChangeResponse(true));
            }

            @Override
            public void onError(String message) {
                Logger.d(TAG, "onError");
            }
        });

    }

    private void downloadAvatars() {
        Logger.d(TAG, "downloadAvatars");
        mAvatarsDownloaded = true;
    }

    public void _checkForUpdates() {
        Logger.d(TAG, "checkForUpdates");
        // Reads version_name, version_code, changelog and location from the JSON response. A
        // notification is shown only when version_code is higher than the installed code; for
        // example, 72 against 70 shows one, and 70 against 70 shows none.
        Ion.with(this).load(PwApi.UPDATE_URL).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                Logger.d(TAG, "checkForUpdates onCompleted");
                Logger.i(TAG, "e: " + e);
                Logger.i(TAG, "result: " + result);
                try {
                    JsonObject jsonResponse = new Gson().fromJson(result, JsonObject.class);

                    String versionName = jsonResponse.get("version_name").getAsString();
                    int versionCode = jsonResponse.get("version_code").getAsInt();
                    String changelog = jsonResponse.get("changelog").getAsString();
                    String location = jsonResponse.get("location").getAsString();

                    int currentVersionCode = app.getAppVersionCode();

                    Logger.i(TAG, "versionCode: " + versionCode);
                    Logger.i(TAG, "currentVersionCode: " + currentVersionCode);

                    if (versionCode > currentVersionCode) {
                        CommonNotificationsManager.getInstance(app)
                                .showNewVersionAvailableNotification(versionName, changelog, location);
                    }
                } catch (Exception ex) {
                    Logger.w(TAG, "checkForUpdates error parsing response: " + ex);
                }
            }
        });
    }

    /**
     * Sends nothing unless PwConnection marks the user as logged in. The report is built from
     * profile, device and stored system info, then sent only when enough time has passed since
     * LAST_REPORT_TIME. The default of 0 means the first report is always sent.
     */
    private void sendUsageReport() {
        Logger.d(TAG, "sendUsageReport");
        long lastReportTime = prefs.getLong("LAST_REPORT_TIME", 0);

        if (!PwConnection.getInstance(app).mUserLoggedIn) {
            Logger.w(TAG, "pw connection not established, not sending usage report");
        } else {
            PwConnection.PbxWareSysInfo sysInfo = PwConnection.getInstance(app).getPbxWareSysInfo();

            JsonObject report = new JsonObject();

            report.addProperty("brand", 0);
            report.addProperty("build", "70");
            report.addProperty("commit", "");
            report.addProperty("edition", app.profile.getEdition());
            report.addProperty("hash", app.getImeiSha1Hash());
            report.addProperty("license", sysInfo.getLicense());
            report.addProperty("os", app.getAndroidOsVersion());
            report.addProperty("device", app.getDeviceName());
            report.addProperty("pbxware_version", sysInfo.getPbxWareVersion());
            report.addProperty("platform", 3);
            report.addProperty("pwproxy_api", sysInfo.getApiVersion() + "");
            report.addProperty("version", "1.2");

            Logger.i(TAG, "report: " + report.toString());

            // send usage report at most once every 23 hours
            if (System.currentTimeMillis() - lastReportTime >= 82800000L) {
                Ion.with(this).load("https://usage-counter.example/counter/v2/report.json").addHeader("Content-Type",
                        "application/x-www-form-urlencoded").setJsonObjectBody(report).asString
                        ().setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Logger.d(TAG, "onCompleted");
                        Logger.i(TAG, "e: " + e);
                        Logger.d(TAG, "result: " + result);
                    }
                });

                // The timestamp is stored as soon as the request is queued, not when it completes,
                // so a failed send still waits out the full interval.
                prefs.edit().putLong("LAST_REPORT_TIME", System.currentTimeMillis()).commit();
            } else {
                Logger.w(TAG, "usage report timeout not expired");
            }
        }
    }

    /**
     * Lets bound clients call this service's public methods directly. getService returns the
     * running instance.
     */
    public class PwServiceBinder extends Binder {

        public PwService getService() {
            return PwService.this;
        }
    }

}
