/*
 * Hosts the login step of setup and turns a finished setup into a configured SIP account. onCreate
 * shows LoginFragment and starts PwService. While the activity is started it is registered on the
 * default EventBus, so LoginResponse events reach onEventMainThread, which shows a dialog, a toast
 * or a log entry for each failure code. finishSetup marks the stored Profile as completed and not
 * logged out, copies its name, account id, domain, port, username and secret into the SipProfile,
 * starts SipService and then replaces this screen with MainActivity.
 */
package com.zenvavan.communicatorgo.ui.wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.PwApi;
import com.zenvavan.communicatorgo.pw.PwConnection;
import com.zenvavan.communicatorgo.pw.PwService;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.sip.api.SipProfile;
import com.zenvavan.communicatorgo.sip.service.SipService;
import com.zenvavan.communicatorgo.sip.utils.PreferencesWrapper;
import com.zenvavan.communicatorgo.ui.ModuleActivity;
import com.zenvavan.communicatorgo.ui.main.MainActivity;
import com.zenvavan.communicatorgo.ui.wizard.ui.LoginFragment;
import com.zenvavan.communicatorgo.utils.Logger;

import de.greenrobot.event.EventBus;

import java.util.UUID;

/**
 * @class WizardActivity
 * @overview Wizard Activity - hosts the login screen for entering user credentials
 */
public class WizardActivity extends AppCompatActivity {

    public static final String TAG = WizardActivity.class.getSimpleName();

    /**
     * Assigned in onCreate, and showAuthenticationFailedDialog reads its registration status, so
     * it is null before onCreate runs.
     */
    App app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);


        // Set up toolbar
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);

        app = (App) getApplicationContext();

        // After a configuration change the fragment manager restores the screen the user was on.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.activity_wizard_content, new LoginFragment()).commit();

        // Start PwService
        startService(new Intent(this, PwService.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.d(TAG, "onStart");
        // Registration lasts from onStart to onStop, so LoginResponse events posted while the
        // activity is stopped are not handled here. Keep this call paired with unregister in
        // onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop");
        //unregister from eventbus
        EventBus.getDefault().unregister(this);
    }

    public void finishSetup() {
        Logger.d(TAG, "finishSetup");
        // save is called last, so both flag changes are in place when it runs.
        Profile.getInstance(this).setCompleted(true).setLoggedOut(false).save();

        Logger.i(TAG, "tls enabled=" + Profile.getInstance(this).isTlsEnabled());

        SipProfile account = SipProfile.getInstance();
        account.display_name = Profile.getInstance(this).getName();
        Profile.getInstance(this).getSipDomainAddress().split(":");
        account.acc_id = Profile.getInstance(this).getSipAccountId();
        // The URI is built as sip:domain:port, e.g. domain pbx and port 5061 give sip:pbx:5061.
        // The same string is also the only entry in proxies.
        String regUri = "sip:" + Profile.getInstance(this).getSipDomainAddress() + ":" + Profile.getInstance(this).getSipPort();
        account.reg_uri = regUri;
        account.proxies = new String[]{regUri};

        // The realm is set to the wildcard "*" and the scheme to Digest, with data carrying the
        // secret stored in Profile.
        account.realm = "*";
        account.username = Profile.getInstance(this).getSipUsername();
        account.data = Profile.getInstance(this).getSecret();
        account.scheme = "Digest";
        account.datatype = 0;


        new PreferencesWrapper(getApplicationContext());
        account.wizard = "BASIC";

        // All account fields are set before this default is applied and before SipService starts,
        // so the service is started after the account is filled in.
        applyNewAccountDefault(account);

        // Start SIP service
        startService(new Intent(this, SipService.class));

        // This runs last because launchMainActivity finishes this activity.
        launchMainActivity();


    }

    private void applyNewAccountDefault(SipProfile account) {

        // An id is generated only when RFC 5626 is on and none is set yet, so an existing id is
        // kept. The new value has the form <urn:uuid:...> around a random UUID.
        if (account.use_rfc5626 && TextUtils.isEmpty(account.rfc5626_instance_id)) {
            String autoInstanceId = UUID.randomUUID().toString();
            account.rfc5626_instance_id = "<urn:uuid:" + autoInstanceId + ">";
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    void launchMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        // Finishing removes the wizard from the back stack, so Back in MainActivity does not
        // return to login.
        finish();
    }

    /**
     * EventBus calls this on the main thread for each LoginResponse while the activity is
     * registered. A successful login produces nothing here, and only failures lead to UI.
     */
    public void onEventMainThread(PwConnection.LoginResponse e) {
        Logger.d(TAG, "onEventMainThread " + e);

        if (!e.loginSuccessful) {

            // when we get here, handling of Login Connection (PwConnection) failed.
            switch (e.errorCode) {
                case PwApi.Errors.AUTH_FAILED:
                    // authentication failed
                    showAuthenticationFailedDialog();
                    break;
                case PwApi.Errors.INCOMPATIBLE_VERSIONS:
                    // client version incompatible with server
                    ModuleActivity.showIncompatibleVersionsDialog(this, e.message);
                    break;
                case PwApi.Errors.MAX_CONNECTIONS_REACHED:
                    // Device already is use
                    ModuleActivity.showMaxConnectionsReachedDialog(this, e.message);
                    break;

                // A user on another device only logs; no retry is started from this handler.
                case PwApi.Errors.USER_USES_OTHER_DEVICE:
                    Logger.w(TAG, "waiting for login timeout to expire to try again...");
                    break;
                case PwApi.Errors.FIRST_LOGIN:
                    // nothing to do here
                    break;
                case PwApi.Errors.CONNECTION_FAILED: {
                    // The toast text is a format string that takes the response message as its
                    // argument.
                    Toast.makeText(this, getString(R.string.toast_login_failed, e.message), Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    // Unrecognised codes from protocol version 5.0 or newer get a dialog offering
                    // a new version. Older versions get the generic error dialog, e.g. a
                    // protocolVersion of 4.2 goes to showPwConnectionErrorDialog.
                    if (e.protocolVersion >= 5.0) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialog);

                        alert.setTitle(getString(R.string.pw_connection_error, "server"));
                        alert.setIcon(R.drawable.ic_error_24dp);
                        // The dialog is not cancelable, so the user must press OK or the install
                        // button to close it.
                        alert.setCancelable(false);
                        alert.setMessage(e.message + "\n\n You can install new version from Play Store.");

                        alert.setNeutralButton(R.string.ok, null);

                        alert.setPositiveButton("Install New Version",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {

                                        // The link comes from a string resource and is opened with
                                        // ACTION_VIEW, leaving it to whichever app handles that
                                        // URI.
                                        String url = getString(R.string.new_version_link);
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(url));
                                        startActivity(i);
                                    }
                                });

                        alert.show();
                    } else {
                        ModuleActivity.showPwConnectionErrorDialog(this, e.message);
                    }
                    break;
            }


        }

    }


    public void showAuthenticationFailedDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.couldnt_connect_to_server, "server"));
        alert.setCancelable(false);
        // The message comes from app.registrationStatus rather than from the LoginResponse, so it
        // shows whatever status text that object holds when the dialog opens.
        alert.setMessage(app.registrationStatus.getPwStatusMessage());

        alert.setNeutralButton(R.string.ok, null);

        alert.show();
    }


}
