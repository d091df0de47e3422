package com.zenvavan.communicatorgo.ui.phone.call;

import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Details of one call; OngoingCallActivity shows it through the framework fragment manager. It
 * has no content yet.
 */
public class CallInfoDialogFragment extends DialogFragment {
    public static final String TAG = CallInfoDialogFragment.class.getSimpleName();

    private static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    public static CallInfoDialogFragment newInstance(int callId) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_CALL_ID, callId);

        CallInfoDialogFragment fragment = new CallInfoDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
