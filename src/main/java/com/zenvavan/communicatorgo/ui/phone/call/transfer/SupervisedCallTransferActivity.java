/*
 * Runs the consultation leg of a supervised transfer on top of OngoingCallActivity's call screen.
 * When it is launched with a target, it puts the source call on hold, places a new call, and swaps
 * the hangup and transfer buttons for finish and cancel buttons. Finish posts a
 * SupervisedCallTransfer event naming both call ids. Cancel hangs up the new call and re-invites
 * the held one. The source call id comes in through the launching intent, and the field that keeps
 * it addresses every hold, re-invite and transfer event and filters call-state events.
 */
package com.zenvavan.communicatorgo.ui.phone.call.transfer;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.common.CommonNotificationsManager;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.sip.events.Events;
import com.zenvavan.communicatorgo.sip.events.SipEvents;
import com.zenvavan.communicatorgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.communicatorgo.utils.Logger;
import com.zenvavan.communicatorgo.utils.PhoneNumberUtils;

public class SupervisedCallTransferActivity extends OngoingCallActivity {

    private static String TAG = SupervisedCallTransferActivity.class.getSimpleName();
    private static String EXTRA_SOURCE_CALL_ID = "EXTRA_SOURCE_CALL_ID";

    private int sourceCallId;

    /**
     * Builds the launching intent; handleMakingCall reads the source call id, callee and callee
     * name back from these three extras.
     */
    public static Intent makeCall(Context context, int sourceCallId, String callee, String calleeName) {
        Intent intent = new Intent(context, SupervisedCallTransferActivity.class);
        intent.setAction(ACTION_MAKE_CALL);
        intent.putExtra(EXTRA_SOURCE_CALL_ID, sourceCallId);
        intent.putExtra(EXTRA_CALLEE, callee);
        intent.putExtra(EXTRA_CALLEE_NAME, calleeName);
        return intent;
    }

    @Override
    protected void initDrawer() {
        mDrawerLayout.setEnabled(false);
    }

    @Override
    protected void handleMakingCall(Intent intent) {
        Logger.d(TAG, "handleMakingCall");
        String callee = intent.getStringExtra(EXTRA_CALLEE);
        String calleeName = intent.getStringExtra(EXTRA_CALLEE_NAME);
        // A missing extra leaves -1 here, and that value is then sent in the HoldCall,
        // ReinviteCall and SupervisedCallTransfer events.
        this.sourceCallId = intent.getIntExtra(EXTRA_SOURCE_CALL_ID, -1);

        // Both new buttons route to onClick below through this activity as listener; the hidden
        // hangup view still holds the label that onClick uses as transfer state.
        hangup.setVisibility(View.GONE);
        transfer.setVisibility(View.GONE);
        findViewById(R.id.view_call_finish_supervised_transfer).setVisibility(View.VISIBLE);
        findViewById(R.id.view_call_cancel_supervised_transfer).setVisibility(View.VISIBLE);
        findViewById(R.id.view_call_finish_supervised_transfer).setOnClickListener(this);
        findViewById(R.id.view_call_cancel_supervised_transfer).setOnClickListener(this);

        // Formatting is tried only when the preference is on, the callee is longer than the user's
        // own extension, and it does not start with "*". With extension "101", "*72" and "205" are
        // left alone, while "5551234" is checked against the profile's country. callee must be
        // non-null here.
        if (App.app.prefs.getBoolean("useE164Formatting", false) &&
                callee.length() > Profile.getInstance(this).getExtension().length() &&
                !callee.startsWith("*")) {
            if (PhoneNumberUtils.isValidNumberForCountry(callee, Profile.getInstance(this).getCountryCode())) {
                callee = PhoneNumberUtils.formatNumber(callee, Profile.getInstance(this).getCountryCode());
                Logger.i(TAG, "Formatted number: " + callee);
            }
        }
        // Without SIP registration the source call is never held; the screen just shows a toast
        // and closes.
        boolean sipConnected = app.registrationStatus.isSipRegistered();
        if (sipConnected) {
            Logger.i(TAG, "should call " + callee);
            // The hold is posted before the new call, so the source call is parked first.
            mEventBus.post(new Events.HoldCall(this.sourceCallId));
            showCallUiFromArgs(callee, calleeName);


            // The screen keeps the formatted number, while the dialled string is stripped: "+44
            // 20-1234" becomes "0044201234".
            callee = callee.replace("-", "").replace(" ", "").replace("+", "00");
            Logger.i(TAG, "callee after replacing: " + callee);
            mEventBus.post(new Events.MakeCall(callee));
            chronometer.setText("CALLING...");
            disableOptionsButtons();
        } else {
            Toast.makeText(this, R.string.cant_make_call_without_network, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * The held source call's states belong to its own screen: this one takes the consultation
     * call's, even when the hold is answered before the new call is placed.
     */
    @Override
    public void onEventMainThread(Events.CallStateChangedEvent event) {
        if (event.getSession().getCallId() != sourceCallId) {
            super.onEventMainThread(event);
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();

        // With no call session, any click just closes the screen and clears call notifications.
        if (callSession == null) {
            finish();
            CommonNotificationsManager.getInstance(this).cancelCalls();
        } else {
            switch (vid){
                case android.R.id.home:
                case R.id.view_call_cancel_supervised_transfer:
                    // Cancel, or the toolbar home button, hangs up the consultation call and
                    // re-invites the held source call.
                    mEventBus.post(new Events.HangupCall(callSession.getCallId()));
                    mEventBus.post(new Events.ReinviteCall(sourceCallId));
                    finish();
                    break;
                case R.id.view_call_finish_supervised_transfer:
                    Logger.d(TAG, "call hangup clicked");
                    // The label text records whether a transfer was already requested: it switches
                    // to the finishing text on the first press.
                    TextView callLabel = (TextView)hangup.findViewById(R.id.fragment_call_hangup_label);
                    // A second press while the label already reads as finishing, more than 3
                    // seconds after the first, forces a SIP stack restart.
                    if (callLabel.getText().toString().equals(getString(R.string.finishing_transfer))) {
                        if (System.currentTimeMillis() - hangupButtonPressed > 3000) {
                            mEventBus.post(new SipEvents.ForceRestartStack());
                        }
                    } else {
                        if (callSession != null) {
                            postDelayedToEventBus(new Events.SupervisedCallTransfer(sourceCallId, callSession.getCallId()));
                            disableOptionsButtons();
                            callLabel.setText(R.string.finishing_transfer);
                            // The timestamp is taken after the request is posted and starts the
                            // 3-second window checked on a later press.
                            hangupButtonPressed = System.currentTimeMillis();
                        } else {
                            finish();
                        }
                    }
                    break;
                default:
                    // Any other view id gets the superclass's call-screen handling.
                    super.onClick(v);
            }
        }
    }
}
