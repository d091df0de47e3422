/*
 * Asks for a call-transfer destination. getInstance stores the source call id in the fragment
 * arguments, and onActivityCreated reads it back into sourceCallId. On OK, the dialog posts a
 * blind transfer of the active call on the EventBus or, given a source call id, starts a
 * supervised transfer. Cancel only dismisses it.
 */
package com.zenvavan.communicatorgo.ui.phone.call;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.sip.events.Events;
import com.zenvavan.communicatorgo.ui.phone.call.transfer.SupervisedCallTransferActivity;
import com.zenvavan.communicatorgo.utils.Logger;
import com.zenvavan.communicatorgo.utils.PhoneNumberUtils;

import de.greenrobot.event.EventBus;

/**
 * Dialog prompt for destination number of call transfer
 */
public class TransferToNumberDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = TransferToNumberDialog.class.getSimpleName();
    private static final String EXTRA_SOURCE_CALL_ID = "EXTRA_SOURCE_CALL_ID";

    /**
     * -1 means there is no source call, so OK performs a blind transfer of the active call.
     */
    private int sourceCallId = -1;

    private EditText mNumberEt;

    public TransferToNumberDialog() {
    }

    /**
     * The id goes into the arguments Bundle because arguments are restored when the fragment is
     * recreated, while plain fields are not.
     */
    public static TransferToNumberDialog getInstance(int sourceCallId) {
        TransferToNumberDialog transferToNumberDialog = new TransferToNumberDialog();
        Bundle args = new Bundle();
        args.putInt(EXTRA_SOURCE_CALL_ID, sourceCallId);
        transferToNumberDialog.setArguments(args);
        return transferToNumberDialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transfer_to_number, container, false);

        Logger.i(TAG, "onCreateVeiw called");

        mNumberEt = (EditText) view.findViewById(R.id.fragment_transfer_to_number_et);
        Button transferBtn = (Button) view.findViewById(R.id.fragment_transfer_to_ok);
        Button cancelBtn = (Button) view.findViewById(R.id.fragment_transfer_to_cancel);

        transferBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.i(TAG, "onActivityCreated savedInstanceState is null:" + (savedInstanceState == null));
        sourceCallId = getArguments().getInt(EXTRA_SOURCE_CALL_ID);

        getDialog().setTitle(R.string.dialog_title_call_transfer);
        // Opens the soft keyboard together with the dialog so the number can be typed at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragment_transfer_to_ok) {
            String number = mNumberEt.getText().toString();
            // An empty field shows an error and returns before dismiss, so the dialog stays open.
            if (number.isEmpty()) {
                mNumberEt.setError(getString(R.string.label_field_neccessary));
                return;
            } else {
                String formattedNumber = number;
                // Short inputs and star codes are sent as typed, so "1001" and "*72" stay
                // unchanged. A ten-digit number is formatted with the profile's country code.
                if (number.length() > 5 && !number.startsWith("*")) {
                    formattedNumber = PhoneNumberUtils.formatNumber(number, App.app.profile.getCountryCode());
                }
                Log.d(TAG, "sourceCallId=" + sourceCallId);
                if (sourceCallId == -1) {
                    EventBus.getDefault().post(new Events.TransferActiveCall(formattedNumber));
                } else {
                    // The supervised path receives the text as typed; only the blind transfer uses
                    // formattedNumber.
                    startActivity(SupervisedCallTransferActivity.makeCall(getActivity(), sourceCallId, number, ""));
                }
            }
        }
        // Reached both by cancel and by a non-empty OK.
        dismiss();
    }

}
