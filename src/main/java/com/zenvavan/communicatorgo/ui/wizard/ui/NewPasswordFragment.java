package com.zenvavan.communicatorgo.ui.wizard.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.ui.wizard.WizardActivity;
import com.zenvavan.communicatorgo.ui.wizard.WizardFragment;
import com.zenvavan.communicatorgo.utils.Logger;
import com.zenvavan.communicatorgo.utils.Utils;

import de.greenrobot.event.EventBus;

/**
 * Wizard step shown when the server demands a password change; it posts the change and finishes
 * setup when a login event reports success.
 */
public class NewPasswordFragment extends WizardFragment implements View.OnClickListener {

    public static final String TAG = NewPasswordFragment.class.getSimpleName();

    private EventBus mEventBus = EventBus.getDefault();
    private EditText mNewPasswordView;
    private EditText mRetypePasswordView;
    private TextView mPasswordStrengthView;
    private ImageView mTogglePasswordVisibility;
    private App mApp;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_password, container, false);

        TextView titleView = (TextView) rootView.findViewById(android.R.id.title);
        titleView.setText("New Password");
        mNewPasswordView = (EditText) rootView.findViewById(R.id.fragment_new_password);
        mRetypePasswordView = (EditText) rootView.findViewById(R.id.fragment_retype_password);
        mPasswordStrengthView = (TextView) rootView.findViewById(R.id.fragment_new_password_strength);
        mTogglePasswordVisibility = (ImageView) rootView.findViewById(R.id.fragment_new_password_togglePasswordVisibility);
        prevButton = (Button) rootView.findViewById(R.id.prev_button);
        nextButton = (Button) rootView.findViewById(R.id.next_button);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = (WizardActivity) activity;
        mApp = (App) activity.getApplication();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        prevButton.setEnabled(false);
        nextButton.setEnabled(false);

        mTogglePasswordVisibility.setOnClickListener(this);

        // Red matches the WEAK state that an empty password starts in.
        mPasswordStrengthView.setTextColor(Color.RED);
        // Text change listeners for enabling next button and calculating password strength
        mNewPasswordView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                nextButton.setEnabled(isCompleted());

                // The switch only handles 0, 25, 50, 75 and 100; any other value leaves the label
                // unchanged.
                int strength = Utils.checkPasswordStrength(s.toString());
                switch (strength) {
                    case 0:
                    case 25:
                        mPasswordStrengthView.setText("WEAK");
                        mPasswordStrengthView.setTextColor(Color.RED);
                        break;
                    case 50:
                        mPasswordStrengthView.setText("AVERAGE");
                        mPasswordStrengthView.setTextColor(Color.YELLOW);
                        break;
                    case 75:
                        mPasswordStrengthView.setText("STRONG");
                        mPasswordStrengthView.setTextColor(Color.GREEN);
                        break;
                    case 100:
                        mPasswordStrengthView.setText("STRONG");
                        mPasswordStrengthView.setTextColor(Color.GREEN);
                        break;
                }
            }
        });
        mRetypePasswordView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                nextButton.setEnabled(isCompleted());
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mApp.isConnected()) {
                    showProgressDialog("Changing password...");

                    // The old password is the profile's; the new one is stored once the server
                    // accepts it (LoginSuccessful).
                    mEventBus.post(new PwEvents.ChangePassword(
                            Profile.getInstance(activity).getPassword(),
                            mNewPasswordView.getText().toString()));
                }
            }
        });
    }

    @Override
    public void onStart(){
        super.onStart();

        Logger.d(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.d(TAG, "onResume");
        mEventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.d(TAG, "onPause");

        mEventBus.unregister(this);
    }

    @Override
    public void onStop(){
        super.onStop();

        Logger.d(TAG, "onStop");
    }


    /**
     * Wizard Fragment abstract implementations
     */
    public void showPasswordError(String error)
    {
        mNewPasswordView.setError(error);
    }

    public void showRetypePasswordError(String error)
    {
        mRetypePasswordView.setError(error);
    }

    /**
     * The next button needs matching, non-empty passwords with a strength of at least 75, the
     * value shown as STRONG.
     */
    @Override
    /**
     * Returns true if required password and retyped password details
     * are filled in and a password is strong.
     */
    public boolean isCompleted() {
        String newPassword = mNewPasswordView.getText().toString();
        String retypePassword = mRetypePasswordView.getText().toString();

        boolean newPasswordEmpty = newPassword.isEmpty();
        boolean retypePasswordEmpty = retypePassword.isEmpty();
        boolean passwordsEquals = newPassword.equals(retypePassword);
        boolean passwordStrengthGood = Utils.checkPasswordStrength(newPassword) >= 75;

        return !newPasswordEmpty && !retypePasswordEmpty && passwordsEquals && passwordStrengthGood;
    }

    public boolean preValidate()
    {
        boolean valid = false;

        String password = mNewPasswordView.getText().toString();
        // Compares against the password kept in the app profile, which is the one used to log in.
        if(password.equals(mApp.profile.getPassword())) {
            mNewPasswordView.setError("Password can't be same as previous one");
        } else {
            String retypePassword = mRetypePasswordView.getText().toString();
            if(!password.equals(retypePassword)) {
                mRetypePasswordView.setError("Passwords don't match");
            } else {
                valid = true;
            }
        }

        return valid;
    }



    /**
     * EventBus
     */
    public void onEventMainThread(PwEvents.LoginFailed event)
    {
        dismissProgressDialog();
        Toast.makeText(activity, event.getMessage(), Toast.LENGTH_SHORT).show();
    }

    public void onEventMainThread(PwEvents.LoginSuccessful event)
    {
        dismissProgressDialog();
        // Store the new password in the profile
        Profile.getInstance(activity)
                .setPassword(mNewPasswordView.getText().toString())
                .save();
        activity.finishSetup();
    }


    /**
     * Fragment logic
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.fragment_new_password_togglePasswordVisibility) {
            if (mNewPasswordView.getTransformationMethod() == null) {
                mNewPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mRetypePasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mTogglePasswordVisibility.setImageResource(R.drawable.ic_visibility_24dp);
            } else {
                mNewPasswordView.setTransformationMethod(null);
                mRetypePasswordView.setTransformationMethod(null);
                mTogglePasswordVisibility.setImageResource(R.drawable.ic_visibility_off_24dp);
            }
        }
    }
}
