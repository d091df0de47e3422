/*
 * Shows one settings page chosen by the SettingsItem passed through newInstance. onCreate reads
 * the item back, sets the action bar title and calls the setup method for the item id. Ids 0 and 3
 * load preference XML, while ids 1, 2 and 4, and any other id, leave the screen empty.
 * onPreferenceChange handles the side effects of the general and sounds pages: enabling or
 * disabling two app components for dialer integration, stopping or starting SipService, restarting
 * the SIP stack, and storing the chosen ringtone URI.
 */
package com.zenvavan.communicatorgo.ui.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.sip.events.QuitSipServiceEvent;
import com.zenvavan.communicatorgo.sip.events.SipEvents;
import com.zenvavan.communicatorgo.sip.service.SipService;
import com.zenvavan.communicatorgo.ui.settings.model.SettingsItem;
import com.zenvavan.communicatorgo.utils.Logger;

import de.greenrobot.event.EventBus;

public class SettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener
{

    public static final String TAG = SettingsFragment.class.getSimpleName();
    public static final String EXTRA_SETTINGS_ITEM = "EXTRA_SETTINGS_ITEM";

    App mApp;

    SharedPreferences prefs;

    public EditTextPreference number;

    AppCompatActivity activity;

    private ProgressDialog progressDialog;

    /**
     * The item goes into the arguments bundle so that it is still there when the framework
     * recreates the fragment.
     */
    public static SettingsFragment newInstance(SettingsItem settingsItem) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_SETTINGS_ITEM, settingsItem);

        SettingsFragment sf = new SettingsFragment();
        sf.setArguments(args);

        return sf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = (App) getActivity().getApplicationContext();
        activity = (AppCompatActivity) getActivity();

        mApp.sendScreenView(TAG);

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // getArguments is only set through newInstance, so creating the fragment with the bare
        // constructor would fail here.
        SettingsItem item = getArguments().getParcelable(EXTRA_SETTINGS_ITEM);

        activity.getSupportActionBar().setTitle(item.getTitle());

        switch (item.getId()) {
            case 0:
                setupGeneralPrefs();
                break;

            case 1:
                setupCountryAndPhonePrefs();
                break;

            case 2:
                setupProfilePrefs();
                break;

            case 3:
                setupSoundsAndNotificationsPrefs();
                break;

            case 4:
                setupAboutPrefs();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setupGeneralPrefs() {
        addPreferencesFromResource(R.xml.preferences_general);

        CheckBoxPreference sipOverMobile = (CheckBoxPreference)
                getPreferenceScreen().findPreference("sipOverMobile");
        sipOverMobile.setOnPreferenceChangeListener(this);

        CheckBoxPreference forceTcp = (CheckBoxPreference)
                getPreferenceScreen().findPreference("FORCE_TCP");
        forceTcp.setOnPreferenceChangeListener(this);

        CheckBoxPreference dialerIntegration = (CheckBoxPreference) getPreferenceScreen().findPreference("DIALER_INTEGRATION");
        dialerIntegration.setOnPreferenceChangeListener(this);

        PreferenceCategory callbackCategory = (PreferenceCategory) getPreferenceScreen().findPreference("CALLBACK");
        CheckBoxPreference callback = (CheckBoxPreference) getPreferenceScreen().findPreference("useCallbackAlways");

        // On devices without a phone radio, the callback option is taken out of its category
        // entirely rather than disabled.
        if (!mApp.hasPhoneRadio()) {
            callbackCategory.removePreference(callback);
        }

        Preference useCallbackAlways = getPreferenceScreen().findPreference("useCallbackAlways");

        // Callback needs a phone number in the profile, so without one the option stays visible
        // but greyed out (if the radio check above left it in).
        if (useCallbackAlways != null && TextUtils.isEmpty(mApp.profile.getPhoneNumber())) {
            useCallbackAlways.setEnabled(false);
        }

        Preference useE164Formatting = getPreferenceScreen().findPreference("useE164Formatting");

        // E.164 formatting depends on the profile's country code, so the option is disabled when
        // that code is empty.
        if (TextUtils.isEmpty(mApp.profile.getCountryCode())) {
            useE164Formatting.setEnabled(false);
        }

    }

    private void showServiceNotEnabledDialog(String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.service_not_enabled)
                .setMessage(message)
                .setNeutralButton(R.string.ok, null)
                .show();
    }

    private void setupCountryAndPhonePrefs() {

    }

    private void setupProfilePrefs() {

    }

    private void setupSoundsAndNotificationsPrefs() {
        addPreferencesFromResource(R.xml.preferences_sounds);

        // If no ringtone URI has been stored yet, the system default ringtone URI is used, so the
        // summary always shows a title; an empty one is Silent.
        String selectedRingtoneUri = prefs.getString("ringtoneUri",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
        Uri ringtoneUri = Uri.parse(selectedRingtoneUri);

        Ringtone ringtone = RingtoneManager.getRingtone(activity, ringtoneUri);
        String name = selectedRingtoneUri.isEmpty() ? getString(R.string.prefs_silent) : ringtone.getTitle(activity);


        Logger.i(TAG, "ringtone uri: " + ringtoneUri);

        RingtonePreference ringtonePref = (RingtonePreference) getPreferenceScreen().findPreference("ringtone");
        ringtonePref.setSummary(name);
        // The listener lets onPreferenceChange update this summary and store the new URI when the
        // user picks another ringtone.
        ringtonePref.setOnPreferenceChangeListener(this);
    }

    private void setupAboutPrefs() {

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Logger.d(TAG, "onPreferenceChange " + preference.getKey() + " newValue=" + newValue.toString());

        // Both the external call handler activity and the outgoing call receiver are switched
        // together, so dialer integration is either fully on or fully off. DONT_KILL_APP keeps the
        // running process alive while the change applies.
        if (preference.getKey().equals("DIALER_INTEGRATION")) {
            boolean enabled = (boolean) newValue;
            PackageManager pm = getActivity().getApplicationContext().getPackageManager();

            ComponentName externalCallIntentHandlerActivity = new ComponentName("com.zenvavan.communicatorgo", "com.zenvavan.communicatorgo.ui.phone.call.ExternalCallIntentHandlerActivity");
            pm.setComponentEnabledSetting(externalCallIntentHandlerActivity,
                    enabled ?
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);

            ComponentName outgoingCallReceiver = new ComponentName("com.zenvavan.communicatorgo", "com.zenvavan.communicatorgo.receiver.OutgoingCallReceiver");
            pm.setComponentEnabledSetting(outgoingCallReceiver,
                    enabled ?
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);

        }

        if (preference.getKey().equals("sipOverMobile")) {
            // The SIP service is only stopped when the device is on mobile data and the option is
            // being turned off. In every other case the service is started, so unchecking the
            // option while on Wi-Fi still calls startService.
            boolean mobileConnected = mApp.isMobileConnected();

            if (mobileConnected && !Boolean.parseBoolean(newValue.toString())) {
                EventBus.getDefault().post(new QuitSipServiceEvent());
            } else {
                activity.startService(new Intent(activity, SipService.class));
            }
        }

        if (preference.getKey().equals("FORCE_TCP")) {
            // Changing the transport requires a stack restart for the new setting to take effect.
            EventBus.getDefault().post(new SipEvents.RestartStack());
        }

        if (preference.getKey().equals("ringtone")) {
            Logger.i(TAG, "new ringtone: " + newValue.toString());

            String name;

            // An empty value means Silent was picked. In that case the summary shows the silent
            // label and the empty value is stored as ringtoneUri, so nothing rings.
            if (newValue.toString().isEmpty()) {
                name = getString(R.string.prefs_silent);
            } else {
                Uri ringtoneUri = Uri.parse(newValue.toString());
                Ringtone ringtone = RingtoneManager.getRingtone(activity, ringtoneUri);
                name = ringtone.getTitle(activity);
            }

            // commit writes synchronously, so the URI is saved before the method returns.
            prefs.edit().putString("ringtoneUri", newValue.toString()).commit();

            preference.setSummary(name);
        }

        // Returning true lets every change be persisted under the preference's own key, in
        // addition to the side effects above.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Logger.d(TAG, "onPreferenceClick key=" + preference.getKey());

        return true;
    }

    private void showProgressDialog(String message) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * The null check covers the case where showProgressDialog has never been called.
     */
    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.hide();
        }
    }
}
