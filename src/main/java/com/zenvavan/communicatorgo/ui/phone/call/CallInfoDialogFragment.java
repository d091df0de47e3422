/*
 * Gets call details through a request and answer over the default EventBus. onStart registers,
 * then posts GetCallInfo with the call id from the arguments. The answer arrives as a CallInfo
 * event on the main thread and replaces the adapter's rows. Registering before posting lets an
 * answer delivered right away still reach this fragment, and onStop unregisters, so answers are
 * ignored while stopped. The adapter is built in onCreateDialog, which the framework runs before
 * onStart.
 */
package com.zenvavan.communicatorgo.ui.phone.call;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.sip.events.SipEvents;

import de.greenrobot.event.EventBus;

/**
 * Details of one call; OngoingCallActivity shows it through the framework fragment manager. When
 * shown it asks the SIP service for the call's details and lists the parameters of the answer, one
 * row each with name and value.
 */
public class CallInfoDialogFragment extends DialogFragment {
    public static final String TAG = CallInfoDialogFragment.class.getSimpleName();

    private static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    private ArrayAdapter<CallInfoParameter> adapter;

    /**
     * The id goes in the arguments bundle, so it is still there when the framework recreates the
     * fragment.
     */
    public static CallInfoDialogFragment newInstance(int callId) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_CALL_ID, callId);

        CallInfoDialogFragment fragment = new CallInfoDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Passing text1 lets ArrayAdapter bind and recycle rows; getView then overwrites both
        // lines with the parameter's name and value.
        adapter = new ArrayAdapter<CallInfoParameter>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).name);
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).value);
                return row;
            }
        };
        ListView list = new ListView(getActivity());
        list.setAdapter(adapter);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.phone_call_info)
                .setView(list)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Posted on every start, so the rows are refreshed each time the dialog comes back into
        // view.
        EventBus.getDefault().post(new SipEvents.GetCallInfo(getArguments().getInt(EXTRA_CALL_ID)));
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(SipEvents.CallInfo event) {
        // Clearing before addAll makes each answer replace the listed parameters instead of
        // appending to them.
        adapter.clear();
        adapter.addAll(event.callInfoParameters);
    }
}
