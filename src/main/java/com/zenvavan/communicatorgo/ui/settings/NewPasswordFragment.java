/*
 * Shows a dialog where the user types a new password twice, rates the first entry's strength as it
 * is typed, and passes the password to a registered listener once both entries match.
 * onCreateDialog inflates the form, routes both buttons to onClick(View) and attaches a text
 * watcher that calls checkPassword on every edit. The send button runs preValidate, then calls the
 * listener and dismisses. The listener must be set through setPasswordChoosenLisener before valid
 * input is sent, because onClick calls it directly.
 */
package com.zenvavan.communicatorgo.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.utils.Logger;
import com.zenvavan.communicatorgo.utils.Utils;

public class NewPasswordFragment extends DialogFragment implements
        DialogInterface.OnClickListener, View.OnClickListener
{
    public static final String TAG = NewPasswordFragment.class.getSimpleName();

    /**
     * Root view inflated in onCreateDialog; every widget field below is looked up inside it.
     */
    View        form;

    TextView    passwordStrength;

    EditText    password;

    EditText    repeatPassword;

    /**
     * Receives the chosen password from onClick(View) after validation passes.
     */
    PasswordChoosenLisener mPasswordChoosenLisener;

    public void setPasswordChoosenLisener(PasswordChoosenLisener listener)
    {
        mPasswordChoosenLisener = listener;
    }

    public interface PasswordChoosenLisener
    {
        public void onNewPasswordChoosen(String password);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The cancel and send buttons live in this layout, not among the AlertDialog's own
        // buttons, so the dialog closes only when onClick(View) calls dismiss and stays open when
        // validation fails.
        form = getActivity().getLayoutInflater().inflate(R.layout.dialog_new_password, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        passwordStrength = (TextView) form.findViewById(R.id.fragment_new_password_strength);
        password = (EditText) form.findViewById(R.id.fragment_new_password);
        repeatPassword = (EditText) form.findViewById(R.id.fragment_retype_password);
        Button cancel = (Button) form.findViewById(R.id.dialog_new_password_cancel);
        Button send = (Button) form.findViewById(R.id.dialog_new_password_send);
        cancel.setOnClickListener(this);
        send.setOnClickListener(this);

        // Only the first field is rated; afterTextChanged rereads the whole text after each edit,
        // so the label always reflects the current contents.
        password.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                checkPassword(s.toString());
            }
        });

        return builder.setTitle("New Password").setView(form).create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Logger.d(TAG, "onActivityCreated");
        // Asks for the soft keyboard to be shown when the dialog window appears.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * The builder registers no dialog buttons with this listener, so button clicks arrive at
     * onClick(View) instead.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }

    private void checkPassword(String password)
    {
        // Maps score buckets to a label and colour: 0 and 25 give red WEAK, 50 gives yellow
        // AVERAGE, 75 and 100 give green. A score of 50 shows yellow "AVERAGE"; any score outside
        // these five values leaves the previous label unchanged.
        int passwordCheck = Utils.checkPasswordStrength(password);

        switch (passwordCheck)
        {
            case 0:
            case 25:
                passwordStrength.setText("WEAK");
                passwordStrength.setTextColor(Color.RED);
                break;
            case 50:
                passwordStrength.setText("AVERAGE");
                passwordStrength.setTextColor(Color.YELLOW);
                break;
            case 75:
                passwordStrength.setText("SECURE");
                passwordStrength.setTextColor(Color.GREEN);
                break;
            case 100:
                passwordStrength.setText("VERY SECURE");
                passwordStrength.setTextColor(Color.GREEN);
                break;
        }


    }

    private boolean preValidate()
    {
        // Checks run in order and set an error only on the first failing field. For example, "abc"
        // and "abd" pass both emptiness checks and put "Password mismatch" on the repeat field.
        // The result is true only when both fields are non-empty and equal.
        boolean validate = false;
        if (password.getText().toString().isEmpty())
            password.setError("Password missing");
        else if (repeatPassword.getText().toString().isEmpty())
            repeatPassword.setError("Password missing");
        else if (!password.getText().toString().equals(repeatPassword.getText().toString()))
            repeatPassword.setError("Password mismatch");
        else
            validate = true;

        return validate;
    }


    @Override
    public void onClick(View v)
    {
        // Send dismisses only after the listener has the password; on failed validation the dialog
        // stays open with the field error shown. Cancel dismisses without calling the listener.
        if (v.getId() == R.id.dialog_new_password_send)
        {
            if (preValidate())
            {
                mPasswordChoosenLisener.onNewPasswordChoosen(password.getText().toString());
                this.dismiss();
            }

        }
        if (v.getId() == R.id.dialog_new_password_cancel)
        {
            this.dismiss();
        }
    }
}
