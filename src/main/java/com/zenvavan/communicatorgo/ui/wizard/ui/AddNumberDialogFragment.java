/*
 * A dialog that collects a phone number and a label and announces them on the default EventBus as
 * a NumberAddedEvent. The OK button and the keyboard's done action on the label field run the same
 * check, which requires both fields to be non-empty, then post the event and dismiss. Cancel only
 * dismisses. Because the dialog is not cancelable, Back and outside touches don't close it, so one
 * of these paths has to.
 */
package com.zenvavan.communicatorgo.ui.wizard.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.utils.Logger;

import de.greenrobot.event.EventBus;

public class AddNumberDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Carries the entered values exactly as typed, with no trimming, to any EventBus subscriber.
     */
    public static class NumberAddedEvent {

        public String phoneNumber;
        public String label;

        public NumberAddedEvent(String phoneNumber, String label) {
            this.phoneNumber = phoneNumber;
            this.label = label;
        }
    }

    public static final String TAG = AddNumberDialogFragment.class.getSimpleName();

    EditText mPhoneNumber;
    EditText mLabel;
    Button mOkBtn;
    Button mCancelBtn;


    //
    // Fragment life cycle
    //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false, so the view is returned for the dialog to place rather than added
        // to the container here.
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_add_number, container, false);


        // Find controls
        mPhoneNumber = (EditText) v.findViewById(R.id.fragment_dialog_add_number_phoneNumberEditText);
        mLabel = (EditText) v.findViewById(R.id.fragment_dialog_add_number_numberLabelEditText);
        mOkBtn = (Button) v.findViewById(R.id.fragment_dialog_add_number_okButton);
        mCancelBtn = (Button) v.findViewById(R.id.fragment_dialog_add_number_cancelButton);


        //
        // Set listeners
        //

        mOkBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);

        // On "done" press on softkeyboard add number
        mLabel.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean actionConsumed = false;

                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        // The keyboard is hidden before validation, so it stays hidden even when a
                        // field then shows an error.
                        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        if (prevalidate()) {
                            String number = mPhoneNumber.getText().toString();
                            String label = mLabel.getText().toString();
                            EventBus.getDefault().post(new NumberAddedEvent(number, label));
                            dismiss();
                        }
                        // The done action counts as consumed even when validation fails, so it
                        // does not fall through to the default editor handling.
                        actionConsumed = true;
                        break;
                }


                return actionConsumed;
            }
        });

        setCancelable(false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.d(TAG, "onActivityCreated");
        // The soft keyboard is requested as soon as the dialog appears, so typing can start at
        // once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        getDialog().setTitle("Add Phone Number");


    }


    //
    // Validating input
    //


    private boolean prevalidate() {
        Logger.d(TAG, "prevalidate");

        boolean prevalidated = false;

        String number = mPhoneNumber.getText().toString();
        String label = mLabel.getText().toString();

        // The fields are checked in order and only the first empty one is marked, so with both
        // empty only the number shows an error. A value of only spaces, such as "  ", passes
        // because isEmpty does not trim.
        if (number.isEmpty())
            mPhoneNumber.setError(getString(R.string.label_field_neccessary));
        else if (label.isEmpty())
            mLabel.setError(getString(R.string.label_field_neccessary));
        else
            prevalidated = true;

        return prevalidated;
    }


    //
    // onClick listener implementation
    //

    @Override
    public void onClick(View v) {

        // Post the new phone number
        if (v.getId() == R.id.fragment_dialog_add_number_okButton && prevalidate()) {

            String number = mPhoneNumber.getText().toString();
            String label = mLabel.getText().toString();

            EventBus.getDefault().post(new NumberAddedEvent(number, label));
            dismiss();

        }

        // Cancel adding request
        if (v.getId() == R.id.fragment_dialog_add_number_cancelButton)
            dismiss();

    }
}
