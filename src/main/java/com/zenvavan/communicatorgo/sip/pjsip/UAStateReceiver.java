/*
 * Turns the user agent's registration and call callbacks into app state. A registration change
 * updates the shared status on App, posts RegistrationUpdated and refreshes the ongoing
 * notification. A call change first does the work for its state (ringing, audio mode, the incoming
 * screen, logging when the call ends) and then posts CallStateChangedEvent, so subscribers see
 * that work already done. incomingAnswered holds an incoming call from INCOMING until it
 * disconnects, which is how the end of a call is classed as missed or incoming. Outgoing calls
 * never enter the map, so they are not logged here.
 */
package com.zenvavan.communicatorgo.sip.pjsip;

import android.content.Context;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.common.CommonNotificationsManager;
import com.zenvavan.communicatorgo.model.CallLogEntryExtra;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.sip.api.SipCallSession;
import com.zenvavan.communicatorgo.sip.events.Events;
import com.zenvavan.communicatorgo.sip.events.SipEvents;
import com.zenvavan.communicatorgo.sip.models.CallLog;
import com.zenvavan.communicatorgo.sip.service.MediaManager;
import com.zenvavan.communicatorgo.sip.service.SipService;
import com.zenvavan.communicatorgo.ui.phone.call.IncomingCallActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * Receives the SIP stack's registration and call callbacks for the service and turns them into
 * the registration status, call events, ringing, the call log and the incoming-call screen.
 */
public class UAStateReceiver {
    /**
     * The status an incoming INVITE ends with when its caller gives up.
     */
    private static final int REQUEST_TERMINATED = 487;

    private final Context context;
    private final MediaManager mediaManager;
    private final EventBus eventBus = EventBus.getDefault();
    /**
     * Incoming calls in progress, and whether each was answered.
     */
    private final Map<Integer, Boolean> incomingAnswered = new HashMap<>();

    public UAStateReceiver(Context context, MediaManager mediaManager) {
        this.context = context;
        this.mediaManager = mediaManager;
    }

    public void onRegistrationState(int code, String message) {
        // The status is updated before the event is posted, so subscribers read the new values.
        App.app.registrationStatus.setSipStatusCode(code).setSipStatusMessage(message);
        eventBus.post(new SipEvents.RegistrationUpdated());
        // Always called as settled, so registration changes reported here never show the progress
        // bar.
        CommonNotificationsManager.getInstance(context).updateOngoingNotif(true);
    }

    /**
     * allSessions holds the calls still in progress, so not the session once it is disconnected.
     */
    public void onCallState(SipCallSession session, List<SipCallSession> allSessions) {
        int id = session.getCallId();
        switch (session.getCallState()) {
            case SipCallSession.InvState.INCOMING:
                // An incoming call starts as not answered and is marked answered only when it
                // reaches CONNECTING.
                incomingAnswered.put(id, false);
                mediaManager.startRing(session.getRemoteContact());
                context.startActivity(IncomingCallActivity.showIncomingCall(context, session));
                break;
            case SipCallSession.InvState.CONNECTING:
                // replace does nothing for an id that is not already in the map, so only incoming
                // calls are ever marked as answered.
                incomingAnswered.replace(id, true);
                mediaManager.stopRing();
                mediaManager.setAudioInCall();
                break;
            case SipCallSession.InvState.CALLING:
                mediaManager.setAudioInCall();
                break;
            case SipCallSession.InvState.DISCONNECTED:
                callEnded(session, allSessions);
                break;
            default:
                break;
        }
        // Posted for every state, including the ones the switch ignores, such as EARLY and
        // CONFIRMED.
        eventBus.post(new Events.CallStateChangedEvent(session, allSessions));
    }

    private void callEnded(SipCallSession session, List<SipCallSession> allSessions) {
        // remove returns null for any call that never rang here, so outgoing calls skip the call
        // log; the entry is also removed so the map does not grow.
        Boolean answered = incomingAnswered.remove(session.getCallId());
        if (answered != null) {
            // A call is missed only if it was never answered and the caller gave up (487). A call
            // the user declined ends with 603, because hangup sends DECLINE, so it is logged as
            // incoming, not missed.
            boolean missed = !answered && session.getLastStatusCode() == REQUEST_TERMINATED;
            CallLog.getInstance(context).logCallEvent(session, missed ? CallLogEntryExtra.TYPE_MISSED : CallLogEntryExtra.TYPE_INCOMING);
            if (missed) {
                Profile.getInstance(context).incrementMissedCallsCount().save();
                eventBus.post(new SipEvents.MissedCall());
            }
        }
        boolean ringing = false;
        // The ringer keeps going while any other call is still ringing.
        for (SipCallSession call : allSessions) {
            ringing |= call.getCallState() == SipCallSession.InvState.INCOMING;
        }
        if (!ringing) {
            mediaManager.stopRing();
        }
        // The audio mode and the call notification are reset only when the last call is gone,
        // because allSessions no longer contains the ended call.
        if (allSessions.isEmpty()) {
            mediaManager.unsetAudioInCall();
            CommonNotificationsManager.getInstance(context).cancelCalls();
        }
    }

    /**
     * The headset hook answers a ringing call, else hangs up the call in progress; returns whether
     * it did either.
     */
    public boolean handleHeadsetButton() {
        // A copy, so it cannot change during the two passes below.
        List<SipCallSession> calls = SipService.getActiveCalls();
        // Ringing calls are checked first, so the button answers a waiting call before it hangs up
        // the current one.
        for (SipCallSession call : calls) {
            if (call.getCallState() == SipCallSession.InvState.INCOMING) {
                context.startActivity(IncomingCallActivity.showIncomingCall(context, call)
                        .putExtra(IncomingCallActivity.EXTRA_HANDSET_ONHOOK, false));
                return true;
            }
        }
        for (SipCallSession call : calls) {
            // Only the first confirmed call, in list order, is hung up.
            if (call.getCallState() == SipCallSession.InvState.CONFIRMED) {
                eventBus.post(new Events.HangupCall(call.getCallId()));
                return true;
            }
        }
        return false;
    }
}
