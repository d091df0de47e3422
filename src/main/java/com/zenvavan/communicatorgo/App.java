/*
 * Application subclass that, at startup, sets up crash reporting, the database, the profile and
 * avatar singletons, preferences, Bluetooth and analytics, then fills an empty profile phone
 * number from the SIM. It also offers network, telephony, device and codec helpers that read
 * system services or preferences on each call. It listens to its own foregroundActivities list.
 * When the first activity is added, it posts a delayed start message. When the list empties, it
 * posts a delayed stop message. Each change cancels the opposite pending message. The static app
 * and db fields, and the analytics tracker, are only set once onCreate has run.
 */
package com.zenvavan.communicatorgo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenvavan.communicatorgo.db.Database;
import com.zenvavan.communicatorgo.model.RegistrationStatus;
import com.zenvavan.communicatorgo.pw.ExtensionsAvatars;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.utils.LiveArrayList;
import com.zenvavan.communicatorgo.utils.Logger;
import com.zenvavan.communicatorgo.utils.PhoneNumberUtils;
import com.zenvavan.communicatorgo.utils.Sha1;
import com.zenvavan.communicatorgo.utils.bluetooth.BluetoothWrapper;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class App extends Application implements LiveArrayList.LiveListListener {
    public static final int MODE_NONE = -1;
    public static final int MODE_NORMAL = 0;
    public static final int MODE_CALLBACK = 1;
    /**
     * Shared database, created in onCreate and cleared through clearDbIfPossible.
     */
    public static Database db;
    public static String TAG = App.class.getSimpleName();
    /**
     * Static handle to the running instance, assigned early in onCreate.
     */
    public static App app;
    public GoogleAnalytics mGa;
    public Profile profile;
    public RegistrationStatus registrationStatus;
    public ExtensionsAvatars avatarHashes;
    public SharedPreferences prefs;
    /**
     * Adds and removes on this list call back into onObjectAdded and onObjectRemoved once the
     * listener is registered in onCreate.
     */
    public LiveArrayList foregroundActivities = new LiveArrayList();
    private Tracker mTracker;
    /**
     * Number of clearDbIfPossible calls since the last clear; reset to 0 in onCreate and after
     * each clear.
     */
    private int clearDbRequests = 0;
    /**
     * Built during App construction, so its messages run on the looper of the thread that
     * constructs App.
     */
    private StartStopPwEventsHandler startStopPwEventsHandler = new StartStopPwEventsHandler();

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting is started before the rest of the setup, so failures later in onCreate
        // can be reported.
        Fabric.with(this, new Crashlytics());

        // Set before the remaining setup, so App.app is already non-null while those steps run.
        app = this;

        Logger.i(TAG, "-------- Started ------------");

        clearDbRequests = 0;

        getApplicationContext().setTheme(R.style.AppTheme);

        db = new Database(this);
        db.getReadableDatabase();

        profile = Profile.getInstance(this);
        registrationStatus = RegistrationStatus.getInstance();

        avatarHashes = ExtensionsAvatars.getInstance(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        BluetoothWrapper.initialize(this);
        initializeGa();

        // Without this registration, changes to foregroundActivities would never schedule the
        // start and stop messages.
        foregroundActivities.addListener(this);

        // The profile is seeded only while it holds no number. The formatted number and country
        // code are saved only when the SIM gives both a number and a country. For example, with no
        // SIM number the profile is saved with an empty number and nothing more.
        if (profile.getPhoneNumber().isEmpty()) {
            profile.setPhoneNumber(getSimPhoneNumber()).save();
            if (!getSimPhoneNumber().isEmpty() && !getSimCountryCode().isEmpty()) {
                profile.setFormattedPhoneNumber(PhoneNumberUtils.formatNumber(getSimPhoneNumber(), getSimCountryCode()))
                        .setCountryCode(getSimCountryCode())
                        .save();
            }
        }

    }

    /**
     * The database is cleared only on every second call: call 1 leaves the count at 1, call 2
     * clears it and resets to 0, and call 3 starts the cycle again.
     */
    public void clearDbIfPossible() {
        clearDbRequests++;

        if (clearDbRequests == 2) {
            clearDbRequests = 0;
            db.clear();
        }
    }

    public boolean deviceHasCamera() {
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public String getAppVersion() {
        // Returned as is when the package lookup throws.
        String version = "Unknown";

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, e.getMessage());
        }

        return version;
    }

    /**
     * Sets Roboto Regular as the default Calligraphy font and reads per-view fonts from the
     * fontPath attribute; onCreate does not call it.
     */
    protected void applyFontAttrs() {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Roboto-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    public int getAppVersionCode() {
        // Stays -1 when the package lookup fails.
        int versionCode = -1;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, e.getMessage());
        }

        return versionCode;
    }

    /**
     * True only when there is an active network that is both connected and available, whatever its
     * type.
     */
    public boolean isConnected(){
        ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
            return true;
        }

        return false;
    }

    /**
     * Same check as isConnected, with the added rule that the active network must be of mobile
     * type.
     */
    public boolean isMobileConnected() {
        ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
            return true;
        }

        return false;
    }

    /**
     * Same check as isConnected, but true only when the active network is of Wi-Fi type; any other
     * connected type gives false.
     */
    public boolean isWiFiConnected() {
        ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return  true;
            }

            return  false;
        }

        return false;
    }

    /**
     * Maps the telephony network type constant to a display label; any type not listed here gives
     * "Unknown".
     */
    public String getMobileNetworkType() {
        TelephonyManager teleMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String networkType;
        switch (teleMan.getNetworkType()){
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkType = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkType = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkType = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkType = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkType = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkType = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkType = "iDen";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkType = "EVDO rev. B";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkType = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkType = "eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkType = "HSPA+";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkType = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkType = "EVDO rev. 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkType = "EVDO rev. A";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkType = "1xRTT";
                break;
            default:
                networkType = "Unknown";
                break;
        }

        return networkType;
    }

    /**
     * Creates the tracker used by sendScreenView and sendEvent, so those must not be called before
     * onCreate has run.
     */
    private void initializeGa() {
        Logger.d(TAG, "initializeGa");

        mGa = GoogleAnalytics.getInstance(this);
        mTracker = mGa.newTracker("UA-XXXXXXXX-X");

    }

    /**
     * The screen name is stored on the tracker before the hit is sent, so later hits from the same
     * tracker also carry it.
     */
    public void sendScreenView(String screenName){
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


    }

    public void sendEvent(String category, String action, String label){
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }


    /**
     * The initial value is always overwritten. With no active network the result is MODE_NONE
     * (-1). If sipOverMobile is true (the default), the result is MODE_NORMAL on any network. If
     * it is false, Wi-Fi gives MODE_NORMAL and mobile data gives MODE_CALLBACK.
     */
    public int getCommunicationMode() {
        int communicationMode = App.MODE_CALLBACK;
        boolean sipAllowedOnMobile = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sipOverMobile", true);
        ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        // Communication mode determination
        if (activeNetwork == null) {
            communicationMode = App.MODE_NONE;
        }else {
            if (sipAllowedOnMobile) {
                communicationMode = App.MODE_NORMAL;
            } else if (activeNetwork.getType() != ConnectivityManager.TYPE_MOBILE) {
                communicationMode = App.MODE_NORMAL;
            } else {
                communicationMode = App.MODE_CALLBACK;
            }
        }
        return communicationMode;
    }

    /**
     * Returns the ConnectivityManager type constant of the active network, or -1 when there is
     * none.
     */
    public int getCurrentNetworkType() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return activeNetwork.getType();
        } else { // not connected to the internet
            return -1;
        }
    }


    public String getExtensionAvatarUri(String file){
        if(file != null && file.isEmpty()){
            return "android.resource://com.zenvavan.communicatorgo/" + R.drawable.default_avatar_small;
        }

        return "file://" + getFilesDir() + "/avatars/" + file;
    }

    @Override
    public void onObjectAdded() {
        Logger.d(TAG, "onObjectAdded");
        Logger.i(TAG, "foregroundActivities: " + foregroundActivities);
        // A new foreground activity cancels any pending stop, so a quick switch
        // between activities does not stop the events.
        startStopPwEventsHandler.removeMessages(StartStopPwEventsHandler.STOP_EVENTS);
        // Only the step from zero to one foreground activity schedules a start, one second later;
        // adding a second activity schedules nothing.
        if (foregroundActivities.size() == 1) {
            Message msg = startStopPwEventsHandler.obtainMessage(StartStopPwEventsHandler.START_EVENTS);
            startStopPwEventsHandler.sendMessageDelayed(msg, 1000);
        }
    }

    @Override
    public void onObjectRemoved() {
        Logger.d(TAG, "onObjectRemoved");
        Logger.i(TAG, "foregroundActivities: " + foregroundActivities);
        // A removal cancels any pending start before the list is checked.
        startStopPwEventsHandler.removeMessages(StartStopPwEventsHandler.START_EVENTS);
        // A stop is scheduled, two seconds later, only when the last activity leaves. For example,
        // if activity A closes and B opens within those two seconds, the stop is cancelled and,
        // since the list size is 1 again, a new start is scheduled.
        if (foregroundActivities.isEmpty()) {
            Message msg = startStopPwEventsHandler.obtainMessage(StartStopPwEventsHandler.STOP_EVENTS);
            startStopPwEventsHandler.sendMessageDelayed(msg, 2000);
        }
    }

    /**
     * Both message codes post the same StartStopPwEvents event, and handleMessage never reads
     * message.what, so receivers cannot tell from the event which message fired.
     */
    private class StartStopPwEventsHandler extends Handler {
        public static final int STOP_EVENTS = 0;
        public static final int START_EVENTS = 1;

        @Override
        public void handleMessage(Message message) {
            EventBus.getDefault().post(new PwEvents.StartStopPwEvents());
        }
    }

    /**
     * A phone radio counts as present unless the phone type is NONE; the SIM helpers below return
     * "" on devices without one.
     */
    public boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return !(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    public String getSimPhoneNumber() {
        String phoneNumber = "";
        if (hasPhoneRadio()) {
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            phoneNumber = telephonyManager.getLine1Number();
            // A null line number is turned into "", so callers can call isEmpty without a null
            // check.
            if (phoneNumber == null) phoneNumber = "";
        }

        return phoneNumber;
    }

    public String getSimCountryCode() {
        String simCountryCode = "";
        if (hasPhoneRadio()) {
            //SIM country code
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            simCountryCode = telephonyManager.getSimCountryIso();
            if (simCountryCode == null) simCountryCode = "";
            // Upper-casing makes the ISO code match saved country codes; for example, "us" becomes
            // "US".
            simCountryCode = simCountryCode.toUpperCase();
            Logger.i(TAG, "sim country code: " + simCountryCode);
        }

        return simCountryCode;
    }

    /**
     * Uses the telephony device id, or Build.FINGERPRINT when that is null, and returns the hash
     * from Sha1.getHash.
     */
    public String getImeiSha1Hash() {
        TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imei = mngr.getDeviceId();
        if (imei == null) imei = Build.FINGERPRINT;
        return Sha1.getHash(imei);

    }

    public String getAndroidOsVersion() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * True only when the SIM reports a number and it differs from the number saved in the profile.
     */
    public boolean isSimNumberChanged() {
        return !getSimPhoneNumber().isEmpty() && !profile.getPhoneNumber().equals(getSimPhoneNumber());
    }

    /**
     * True only when the SIM reports both a number and a country, and that country differs from
     * the profile's saved country code.
     */
    public boolean isSimCountryChanged() {
        return !getSimPhoneNumber().isEmpty() && !getSimCountryCode().isEmpty() && !profile.getCountryCode().equals(getSimCountryCode());
    }

    public void logUser() {
        // The crash-report identifier combines extension and server address, for example "101@"
        // followed by the server address.
        Crashlytics.setUserIdentifier(profile.getExtension() + "@" + profile.getServerAddress());
        Crashlytics.setUserEmail(profile.getEmail());
        Crashlytics.setUserName(profile.getName());
    }

    /**
     * The priority is 100 minus the codec's position in the ordered list. With the default order,
     * G722/16000/1 gets 100, GSM/8000/1 gets 99 and speex/8000/1 gets 92. An id not in the list,
     * compared exactly and case-sensitively, gets 0.
     */
    public short getCodecPriority(String codecId) {
        Log.d(TAG, "getCodecPriority codecId=" + codecId);
        String[] codecs = getCodecsByPriority();
        short priority = 0;
        for (int i = 0; i < codecs.length; i++) {
            if (codecs[i].equals(codecId)) {
                priority = (short) (100 - i);
                break;
            }
        }
        return priority;
    }

    /**
     * The default order is joined with "|" and used only when no codecPriority preference exists.
     * The escaped pattern is needed because split takes a regular expression, in which a bare "|"
     * would split between every character.
     */
    public String[] getCodecsByPriority() {
        StringBuilder priority = new StringBuilder();
        priority.append("G722/16000/1")
                .append("|").append("GSM/8000/1")
                .append("|").append("PCMA/8000/1")
                .append("|").append("PCMU/8000/1")
                .append("|").append("ILBC/8000/1")
                .append("|").append("ISAC/16000/1")
                .append("|").append("speex/32000/1")
                .append("|").append("speex/16000/1")
                .append("|").append("speex/8000/1");

        String defaultCodecs = priority.toString();
        return (prefs.getString("codecPriority", defaultCodecs)).split("\\|");
    }
}
