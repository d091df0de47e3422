/*
 * Shows the wizard's sign-in step: email, password and an optional server address that starts
 * hidden, all prefilled from the app profile. Edits in the email or password field re-run
 * isCompleted to enable the next button. Pressing next validates the email, saves the fields into
 * the profile and posts a login event on the default EventBus. The fragment stays on that bus from
 * its first resume until it is destroyed, and handles login and DNS results on the main thread by
 * finishing setup, moving to the new-password step or revealing the server field. A QR code can
 * fill all three fields from a JSON payload, and a forgot-password button opens a reset dialog
 * once the email is valid.
 */
package com.zenvavan.communicatorgo.ui.wizard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.PwApi;
import com.zenvavan.communicatorgo.pw.PwConnection;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.ui.settings.PasswordResetFragment;
import com.zenvavan.communicatorgo.ui.wizard.WizardActivity;
import com.zenvavan.communicatorgo.ui.wizard.WizardFragment;
import com.zenvavan.communicatorgo.utils.Logger;
import com.zenvavan.communicatorgo.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

/**
 * Wizard sign-in step that is itself the click listener for every button it wires and the text
 * watcher for the email and password fields.
 */
public class LoginFragment extends WizardFragment implements View.OnClickListener, TextWatcher {

    public static final String TAG = LoginFragment.class.getSimpleName();
    /**
     * Process-wide default bus: login requests go out on it, and login and DNS results come back
     * through the onEventMainThread methods.
     */
    private EventBus mEventBus = EventBus.getDefault();
    /**
     * Application object set in onAttach; its profile supplies the prefilled values and receives
     * the entered credentials.
     */
    private App mApp;
    private EditText mEmailView;
    private EditText mPasswordView;
    /**
     * Optional server address, hidden until the advanced toggle, a stored address or a failed DNS
     * resolution reveals it.
     */
    private EditText mServerAddressView;
    private TextView advancedTxt;
    private ScrollView container;
    private Button mForgotPasswordBtn;
    private ImageView mTogglePasswordVisibility;
    private Button scanQrCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        this.container = (ScrollView) rootView.findViewById(R.id.fragment_login_scrollView);
        mEmailView = (EditText) rootView.findViewById(R.id.fragment_login_email);
        mPasswordView = (EditText) rootView.findViewById(R.id.fragment_login_password);
        mServerAddressView = (EditText) rootView.findViewById(R.id.fragment_login_serverAddress);
        advancedTxt = (TextView) rootView.findViewById(R.id.fragment_login_advanced);
        mForgotPasswordBtn = (Button) rootView.findViewById(R.id.fragment_login_forgotPasswordBtn);
        mTogglePasswordVisibility = (ImageView) rootView.findViewById(R.id.fragment_login_togglePasswordVisibility);
        scanQrCode = (Button) rootView.findViewById(R.id.fragment_login_scan_qr_code);
        prevButton = (Button) rootView.findViewById(R.id.prev_button);
        nextButton = (Button) rootView.findViewById(R.id.next_button);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a WizardActivity, otherwise attaching throws
        // ClassCastException; activity is later used for finishSetup, its fragment manager and
        // dialogs.
        this.activity = (WizardActivity) activity;
        mApp = (App) activity.getApplication();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hidden by default; the check below reopens it only when the profile already holds a
        // server address.
        mServerAddressView.setVisibility(View.GONE);

        advancedTxt.setOnClickListener(this);
        scanQrCode.setOnClickListener(this);

        // This is the first step, so back is both disabled and hidden; next starts disabled until
        // both fields have text.
        prevButton.setEnabled(false);
        prevButton.setVisibility(View.INVISIBLE);
        nextButton.setEnabled(false);

        // Text change listeners for enabling next button
        mEmailView.addTextChangedListener(this);
        mPasswordView.addTextChangedListener(this);

        // The watchers were attached first, so these setText calls run afterTextChanged and enable
        // next when the profile already holds an email and a password.
        mEmailView.setText(mApp.profile.getEmail());
        mPasswordView.setText(mApp.profile.getPassword());
        mServerAddressView.setText(mApp.profile.getServerAddress());
        if(!TextUtils.isEmpty(mApp.profile.getServerAddress())) {
            setLoginServerAddressFiledVisible();
        }

        nextButton.setOnClickListener(this);

        mForgotPasswordBtn.setOnClickListener(this);
        mTogglePasswordVisibility.setOnClickListener(this);
    }



    /**
     * TextWatcher
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    public void afterTextChanged(Editable s) {
        nextButton.setEnabled(isCompleted());
    }



    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        // Registered until destroyed, so login and DNS results that arrive while the user is
        // away still close the progress dialog and finish the setup.
        if (!mEventBus.isRegistered(this))
            mEventBus.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy");
        mEventBus.unregister(this);
    }



    /**
     * Wizard Fragment abstract implementations
     */
    public boolean preValidate()
    {
        // Only the email format is checked here; the password only has to be non-empty, which
        // isCompleted already enforces by gating the next button.
        boolean emailValid = Utils.isValidEmail(mEmailView.getText().toString());
        if(!emailValid) {
            mEmailView.setError("Not valid email address");
        }

        return emailValid;
    }

    public void showEmailError(String error)
    {
        mEmailView.setError(error);
    }

    public void showPasswordError(String error)
    {
        mPasswordView.setError(error);
    }

    public String getEmail()
    {
        return mEmailView.getText().toString();
    }

    public String getPassword()
    {
        return mPasswordView.getText().toString();
    }

    /**
     * Returns true if required login details are filled
     * in - email and password.
     */
    public boolean isCompleted() {
        // Whitespace counts as content, so a single space in each field already enables next.
        boolean emailIsEmpty = mEmailView.getText().toString().isEmpty();
        boolean passwordIsEmpty = mPasswordView.getText().toString().isEmpty();

        return !emailIsEmpty && !passwordIsEmpty;
    }



    /**
     * EventBus
     */
    public void onEventMainThread(PwConnection.LoginResponse event)
    {
        Logger.d(TAG, "onEventMainThread LoginResponse=" + event);
        // Dismissed before branching, so the dialog closes on success and on every failure code.
        dismissProgressDialog();

        if(event.loginSuccessful) {
            activity.finishSetup();
        } else {
            // Only a first login is handled; every other failure just closes the progress dialog
            // with no message.
            switch (event.errorCode) {
                case PwApi.Errors.FIRST_LOGIN:
                    // Password needs to be changed, now
                    activity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.activity_wizard_content, new NewPasswordFragment())
                        .commitAllowingStateLoss();
                    break;
                default:
                    break;
            }
        }
    }

    public void onEventMainThread(PwEvents.DnsResolutionDone event)
    {
        Logger.d(TAG, "onEventMainThread " + event);
        dismissProgressDialog();

        // On failure the user gets a dialog and the server address field opens so an explicit
        // address can be entered; on success only the progress dialog closes.
        if(!event.success) {
            showDnsResolutionFailedDialog();
            setLoginServerAddressFiledVisibile(true);
        }
    }


    /**
     * Fragment logic
     */
    private void setLoginServerAddressFiledVisibile(boolean show) {
        // Showing the field also scrolls the container to the bottom; post defers the scroll until
        // after layout, so the newly visible field falls within the scroll range.
        if (show) {
            mServerAddressView.setVisibility(View.VISIBLE);
            advancedTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_less_18dp, 0);

            container.post(new Runnable() {
                @Override
                public void run() {
                    container.fullScroll(View.FOCUS_DOWN);
                }
            });
        } else {
            mServerAddressView.setVisibility(View.GONE);
            advancedTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more_18dp, 0);
        }
    }

    /**
     * Opens the field without scrolling; called while the view is first filled from a stored
     * address.
     */
    private void setLoginServerAddressFiledVisible() {
        mServerAddressView.setVisibility(View.VISIBLE);
        advancedTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_less_18dp, 0);
    }

    private void showDnsResolutionFailedDialog() {
        Logger.d(TAG, "showDnsResolutionFailedDialog");
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(R.string.dns_resoultion_failed);
        // Not cancelable, so only the OK button, which has no handler, closes it.
        alert.setCancelable(false);
        alert.setMessage(R.string.couldnt_resolve_dns_using_email_address);
        alert.setPositiveButton(R.string.ok, null);
        alert.show();
    }

    /**
     * Adds onClick functionality to
     * Login, Advanced and Forgot Passwords buttons
     * events.
     *
     * @param v View that was clicked
     */
    @Override
    public void onClick(View v) {
        // The QR button is checked first; every other id goes through the independent checks
        // below.
        if(v.getId() == R.id.fragment_login_scan_qr_code) {
            // Without a camera only a short toast appears and no activity starts.
            if (App.app.deviceHasCamera()) {
                this.launchBarcodeCaptureActivity();
            } else {
                Toast.makeText(App.app, R.string.cannot_scan_qr_code_no_camera, Toast
                        .LENGTH_SHORT).show();
            }
        } else {
            // toggleButton click = toggles password visibility
            if(v.getId() == R.id.fragment_login_togglePasswordVisibility) {
                // A null transformation means the password is currently shown in plain text, so
                // this branch masks it; the icon is swapped to match the new state.
                if (mPasswordView.getTransformationMethod() == null) {
                    mPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mTogglePasswordVisibility.setImageResource(R.drawable.ic_visibility_24dp);
                } else {
                    mPasswordView.setTransformationMethod(null);
                    mTogglePasswordVisibility.setImageResource(R.drawable.ic_visibility_off_24dp);
                }

                // Puts the cursor back at the end of the text after the transformation change.
                mPasswordView.setSelection(mPasswordView.getText().length());
            }

            // advancedTxt click = shows/hides server address
            if(v.getId() == R.id.fragment_login_advanced) {
                // isShown is false while the field is GONE, so each tap flips between open and
                // closed.
                setLoginServerAddressFiledVisibile(mServerAddressView.isShown() ? false : true);
            }

            // loginBtn click = connects and authenticates
            if(v.getId() == R.id.next_button) {
                // An invalid email stops here, with the error already shown on the field.
                if(!preValidate()) return;

                // Try login
                if(!mApp.isConnected()) {
                    return;
                }

                String email = mEmailView.getText().toString();
                String password = mPasswordView.getText().toString();
                String serverAddress = mServerAddressView.getText().toString();

                // The profile is saved before the login event is posted, and the event itself
                // carries no credentials; the port is fixed at 10005 whatever server is entered,
                // and an empty server address is stored as entered.
                mApp.profile
                        .setEmail(email)
                        .setPassword(password)
                        .setServerAddress(serverAddress)
                        .setServerPort(10005)
                        .save();

                // The dialog stays up until onEventMainThread receives a LoginResponse or a
                // DnsResolutionDone.
                showProgressDialog("Logging in...");
                mEventBus.post(new PwEvents.Login());
            }

            // forgotPasswordBtn click = reset password
            if(v.getId() == R.id.fragment_login_forgotPasswordBtn) {
                String email = mEmailView.getText().toString();
                String serverAddress = mServerAddressView.getText().toString();
                // Empty and malformed emails get separate messages; only a valid email is saved,
                // together with the current server text, before the reset dialog opens.
                if (TextUtils.isEmpty(email)) {
                    mEmailView.setError(getString(R.string.label_field_neccessary));
                } else {
                    if (!Utils.isValidEmail(email)) {
                        mEmailView.setError(getString(R.string.label_field_invalid_email_address));
                    } else {
                        // Goes through Profile.getInstance(activity) rather than mApp.profile and
                        // leaves the stored password untouched.
                        Profile.getInstance(activity).setEmail(email)
                                .setServerAddress(serverAddress)
                                .save();
                        PasswordResetFragment prf = new PasswordResetFragment();
                        prf.show(getChildFragmentManager(), PasswordResetFragment.TAG);
                    }
                }
            }
        }
    }

    /**
     * Start the barcode capture activity.
     */
    private void launchBarcodeCaptureActivity() {
        // The result comes back through onActivityResult with RC_BARCODE_CAPTURE as the request
        // code.
        Intent intent = new Intent(getActivity(), QrCodeReaderActivity.class);
        startActivityForResult(intent, RC_BARCODE_CAPTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult data=" + data);
        if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The payload must be a JSON object with string members email, password and
                    // server; a missing member makes get return null, and that case, like
                    // unparsable text, lands in the catch and shows a toast.
                    String result = data.getStringExtra("RESULT");
                    try {
                        JsonObject jsonObject = new Gson().fromJson(result,
                                JsonObject.class);

                        String email = jsonObject.get("email").getAsString();
                        String password = jsonObject.get("password").getAsString();
                        String server = jsonObject.get("server").getAsString();

                        // Setting email and password fires the text watchers, so next becomes
                        // enabled when both are non-empty; the server field is filled but stays
                        // hidden if it was closed.
                        mEmailView.setText(email);
                        mPasswordView.setText(password);
                        mServerAddressView.setText(server);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mApp, R.string.qr_code_not_recognized, Toast.LENGTH_SHORT)
                                .show();
                    }

                    // Logged whether or not parsing succeeded.
                    Log.d(TAG, "Barcode read");
                } else {
                    Log.d(TAG,"No barcode captured, intent data is null");
                }
            } else {
                // A cancelled or failed capture shows the same not-recognized toast as a bad
                // payload.
                Toast.makeText(mApp, R.string.qr_code_not_recognized, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Other request codes go to the base fragment.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Request code that pairs the QR reader launch with its result; onActivityResult compares
     * against it.
     */
    private static final int RC_BARCODE_CAPTURE = 1;
}
