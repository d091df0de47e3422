/*
 * Shows the caller ID blocking and call forwarding options and turns each change into a request
 * event posted on the default EventBus, with a progress dialog that stays up until the matching
 * "updated" event comes back on the main thread. When created, the screen either locks both
 * categories (the config cannot block caller ID), locks them and asks for an enhanced services
 * check (registered), or decides straight away from the current config. The onEventMainThread
 * handlers only run between onResume and onPause, because that is where the fragment registers and
 * unregisters. The progressDialog field is shared, so each show replaces the reference and each
 * update event dismisses the latest one.
 */
package com.zenvavan.communicatorgo.ui.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.PbxwareConfig;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.utils.Logger;

import de.greenrobot.event.EventBus;

public class SelfCareSettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener
{

    public static final String TAG = SelfCareSettingsFragment.class.getSimpleName();
    public static final String EXTRA_SETTINGS_ITEM = "EXTRA_SETTINGS_ITEM";

    App mApp;

    SharedPreferences prefs;

    public EditTextPreference number;

    AppCompatActivity activity;

    private ProgressDialog progressDialog;

    private PreferenceCategory callerId;
    private PreferenceCategory callForwarding;

    /**
     * Looked up by key from preferences_self_care in onCreate, and these keys are the same strings
     * that onPreferenceChange switches on.
     */
    private CheckBoxPreference blockCallerId;
    private CheckBoxPreference callForwardingEnabled;
    private EditTextPreference callForwardingNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = (App) getActivity().getApplicationContext();
        activity = (AppCompatActivity) getActivity();

        mApp.sendScreenView(TAG);

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        activity.getSupportActionBar().setTitle(R.string.self_care);

        addPreferencesFromResource(R.xml.preferences_self_care);

        blockCallerId = (CheckBoxPreference) getPreferenceScreen().findPreference("BLOCK_CALLER_ID");
        blockCallerId.setOnPreferenceChangeListener(this);
        getPreferenceScreen().findPreference("BLOCK_CALLER_ID_FOR_NEXT_CALL").setOnPreferenceChangeListener(this);

        callForwardingEnabled = (CheckBoxPreference) getPreferenceScreen().findPreference("CALL_FORWARDING_ENABLED");
        callForwardingEnabled.setOnPreferenceChangeListener(this);

        callForwardingNumber = (EditTextPreference) getPreferenceScreen().findPreference("CALL_FORWARDING_NUMBER");
        callForwardingNumber.setOnPreferenceChangeListener(this);
        // The summary starts from the value stored under the same key, or stays blank when nothing
        // has been saved yet.
        callForwardingNumber.setSummary(prefs.getString("CALL_FORWARDING_NUMBER", ""));

        callerId = (PreferenceCategory) getPreferenceScreen().findPreference("CALLER_ID");
        callForwarding = (PreferenceCategory) getPreferenceScreen().findPreference("CALL_FORWARDING");

        // In this branch no CheckEnhancedServices request is posted, so the categories stay
        // disabled unless an EnhancedServicesUpdated event reaches updateSettingsEnabledState.
        if (!PbxwareConfig.getInstance(mApp).canBlockCallerId()) {
            callerId.setEnabled(false);
            callForwarding.setEnabled(false);

            Toast.makeText(mApp, R.string.self_care_options_not_supported_by_api, Toast.LENGTH_LONG).show();
        } else if (mApp.registrationStatus.isPwRegistered()) {
            callerId.setEnabled(false);
            callForwarding.setEnabled(false);

            showProgressDialog(getString(R.string.checking_self_care_settings));
            EventBus.getDefault().post(new PwEvents.CheckEnhancedServices());
        } else {
            // When not registered there is no round trip, and the enabled state is worked out from
            // whatever PbxwareConfig already holds.
            updateSettingsEnabledState();
        }
    }

    /**
     * Enables both categories first and then disables only those whose enhanced service is off,
     * showing at most one dialog. For example, with call_forward on and callerid off, only the
     * caller ID category is disabled and the caller ID blocking message is shown.
     */
    private void updateSettingsEnabledState() {
        callerId.setEnabled(true);
        callForwarding.setEnabled(true);

        if (!PbxwareConfig.getInstance(mApp).isEnhancedServiceEnabled("call_forward")
                && !PbxwareConfig.getInstance(mApp).isEnhancedServiceEnabled("callerid")) {
            callerId.setEnabled(false);
            callForwarding.setEnabled(false);

            showServiceNotEnabledDialog(getString(R.string.call_forwarding_and_caller_id_es_not_enabled));

        } else if (!PbxwareConfig.getInstance(mApp).isEnhancedServiceEnabled("call_forward")) {
            callForwarding.setEnabled(false);

            showServiceNotEnabledDialog(getString(R.string.call_forwarding_es_not_enabled));

        } else if (!PbxwareConfig.getInstance(mApp).isEnhancedServiceEnabled("callerid")) {
            callerId.setEnabled(false);

            showServiceNotEnabledDialog(getString(R.string.caller_id_blocking_es_not_enabled));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause means update events posted while the fragment is
        // paused are not handled here.
        EventBus.getDefault().unregister(this);

        super.onPause();
    }

    /**
     * The neutral button has no listener, so tapping it only dismisses the dialog.
     */
    private void showServiceNotEnabledDialog(String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.service_not_enabled)
                .setMessage(message)
                .setNeutralButton(R.string.ok, null)
                .show();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Logger.d(TAG, "onPreferenceChange " + preference.getKey() + " newValue=" + newValue.toString());

        switch (preference.getKey()) {
            case "BLOCK_CALLER_ID":
                EventBus.getDefault().post(new PwEvents.BlockCallerId((Boolean) newValue));

                showProgressDialog(getString(R.string.updating_caller_id_settings));
                break;
            case "BLOCK_CALLER_ID_FOR_NEXT_CALL":
                // This uses the two-argument form with false first and the checkbox value second,
                // unlike the one-argument form above.
                EventBus.getDefault().post(new PwEvents.BlockCallerId(false, (Boolean) newValue));

                showProgressDialog(getString(R.string.updating_caller_id_settings));
                break;
            case "CALL_FORWARDING_ENABLED":
                EventBus.getDefault().post(new PwEvents.SetCallForwardingEnabled((Boolean) newValue));

                showProgressDialog(getString(R.string.updating_call_forwarding_settings));
                break;
            case "CALL_FORWARDING_NUMBER":
                // The summary is set by hand to show the new number, and the change is posted as
                // enabling forwarding to that number without opening a progress dialog.
                preference.setSummary((String) newValue);

                EventBus.getDefault().post(new PwEvents.SetCallForwardingEnabled(true, (String) newValue));
                break;
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Logger.d(TAG, "onPreferenceClick key=" + preference.getKey());

        return true;
    }

    /**
     * Each call makes a new dialog and overwrites the field. The dialog is cancelable, so the user
     * can dismiss it if no update event arrives.
     */
    private void showProgressDialog(String message) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * Dismisses, so no window stays attached; the null check covers the case where no dialog has
     * been shown yet.
     */
    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void onEventMainThread(PwEvents.CallerIdSettingsUpdated event) {
        Logger.d(TAG, "[onEventMainThread PwEvents.CallerIdSettingsUpdated]");

        hideProgressDialog();
    }

    public void onEventMainThread(PwEvents.CallForwardingSettingsUpdated event) {
        Logger.d(TAG, "[onEventMainThread PwEvents.CallForwardingSettingsUpdated]");

        hideProgressDialog();
    }

    /**
     * After the enhanced services check, the dialog is hidden and both categories are re-evaluated
     * against the updated config.
     */
    public void onEventMainThread(PwEvents.EnhancedServicesUpdated enhancedServicesUpdated) {
        Logger.d(TAG, "[onEventMainThread EnhancedServicesUpdated]");

        hideProgressDialog();

        updateSettingsEnabledState();
    }
}
