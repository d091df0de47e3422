/*
 * Groups message types as static nested classes, each a plain holder filled by its constructor
 * with no validation, so null strings, negative ids or any float pass through unchanged. Most
 * carry a single int callId or a single String, while GetActiveCalls, SilenceRinger and
 * DeactivateCallForwarding carry nothing and are told apart by type alone. CallStateChangedEvent
 * and ActiveCallsEvent hold SipCallSession objects and lists of them, keeping the references they
 * receive. None of the nested classes refers to another.
 */
package com.zenvavan.communicatorgo.sip.events;

import com.zenvavan.communicatorgo.sip.api.SipCallSession;

import java.util.List;

/**
 * Serves only as a namespace: it has no fields or methods of its own, so its types are named as
 * Events.MakeCall, Events.HangupCall and so on.
 */
public class Events
{
    /**
     * Nothing checks that session is one of allSessions, and either may be null.
     */
    public static class CallStateChangedEvent
    {
        SipCallSession session;
        List<SipCallSession> allSessions;

        /**
         * Keeps the caller's list reference rather than a copy, so later changes the caller makes
         * to that list show through getAllSessions.
         */
        public CallStateChangedEvent(SipCallSession session, List<SipCallSession> allSessions)
        {
            this.session = session;
            this.allSessions = allSessions;
        }

        public SipCallSession getSession()
        {
            return session;
        }

        public void setSession(SipCallSession session)
        {
            this.session = session;
        }

        public List<SipCallSession> getAllSessions()
        {
            return allSessions;
        }

        public void setAllSessions(List<SipCallSession> allSessions)
        {
            this.allSessions = allSessions;
        }

        /**
         * Prints allSessions before session, using each element's own toString; a null field
         * prints as null.
         */
        @Override
        public String toString()
        {
            return "CallStateChangedEvent{" +
                    "allSessions=" + allSessions +
                    ", session=" + session +
                    '}';
        }
    }

    public static class ActiveCallsEvent
    {
        List<SipCallSession> sessions;

        /**
         * Stores the list reference as given, the same way CallStateChangedEvent does.
         */
        public ActiveCallsEvent(List<SipCallSession> sessions)
        {
            this.sessions = sessions;
        }

        public List<SipCallSession> getSessions()
        {
            return sessions;
        }

        public void setSessions(List<SipCallSession> sessions)
        {
            this.sessions = sessions;
        }
    }

    /**
     * Has no fields, so its type is the only information it carries.
     */
    public static class GetActiveCalls
    {
    }

    public static class MakeCall
    {
        String callee;

        public String getCallee()
        {
            return callee;
        }

        public void setCallee(String callee)
        {
            this.callee = callee;
        }

        /**
         * The callee string is stored as given; no format, empty or null check happens here.
         */
        public MakeCall(String callee)
        {
            this.callee = callee;
        }
    }

    /**
     * Like AnswerCall, DeclineCall, FocusCall, HoldCall, ReinviteCall and SendToVoicemail, accepts
     * any int, negatives included, and its setter lets the id change after construction.
     */
    public static class HangupCall
    {
        int callId;

        public void setCallId(int callId)
        {
            this.callId = callId;
        }

        public HangupCall(int callId)
        {
            this.callId = callId;
        }

        public int getCallId()
        {
            return callId;
        }
    }

    public static class AnswerCall
    {
        int callId;

        public AnswerCall(int callId)
        {
            this.callId = callId;
        }

        public void setCallId(int callId)
        {
            this.callId = callId;
        }

        public int getCallId()
        {
            return callId;
        }
    }

    public static class DeclineCall
    {
        int callId;

        public DeclineCall(int callId)
        {
            this.callId = callId;
        }

        public void setCallId(int callId)
        {
            this.callId = callId;
        }

        public int getCallId()
        {
            return callId;
        }
    }

    public static class FocusCall
    {
        int callId;

        public void setCallId(int callId)
        {
            this.callId = callId;
        }

        public FocusCall(int callId)
        {
            this.callId = callId;
        }

        public int getCallId()
        {
            return callId;
        }
    }

    public static class HoldCall
    {
        int callId;

        public void setCallId(int callId)
        {
            this.callId = callId;
        }

        public HoldCall(int callId)
        {
            this.callId = callId;
        }

        public int getCallId()
        {
            return callId;
        }
    }

    public static class ReinviteCall
    {
        int callId;

        public void setCallId(int callId)
        {
            this.callId = callId;
        }

        public ReinviteCall(int callId)
        {
            this.callId = callId;
        }

        public int getCallId()
        {
            return callId;
        }
    }

    public static class SendToVoicemail
    {
        int callId;

        public void setCallId(int callId)
        {
            this.callId = callId;
        }

        public SendToVoicemail(int callId)
        {
            this.callId = callId;
        }

        public int getCallId()
        {
            return callId;
        }
    }

    /**
     * Empty, like GetActiveCalls, so only the type distinguishes it.
     */
    public static class SilenceRinger
    {

    }

    public static class StartRinger
    {
        String contact;

        public StartRinger(String contact)
        {
            this.contact = contact;
        }

        public String getContact()
        {
            return contact;
        }

        public void setContact(String contact)
        {
            this.contact = contact;
        }
    }


    public static class TransferActiveCall
    {
        String contact;

        public TransferActiveCall(String contact)
        {
            this.contact = contact;
        }

        public String getContact()
        {
            return contact;
        }

        public void setContact(String contact)
        {
            this.contact = contact;
        }
    }

    /**
     * Exposes callId and keyCode as public fields with no accessors, unlike the single-id classes
     * above; keyCode has no range check.
     */
    public static class SendDtmf
    {
        public int callId;
        public int keyCode;

        public SendDtmf(int callId, int keyCode)
        {
            this.callId = callId;
            this.keyCode = keyCode;
        }
    }

    /**
     * Accepts any float, including negative values or NaN; toString uses Java float formatting, so
     * new AdjustRxLevel(0.5f) prints AdjustRxLevel{level=0.5}.
     */
    public static class AdjustRxLevel
    {
        public float level;

        public AdjustRxLevel(float level)
        {
            this.level = level;
        }

        @Override
        public String toString()
        {
            return "AdjustRxLevel{" +
                    "level=" + level +
                    '}';
        }
    }

    /**
     * Same shape and formatting as AdjustRxLevel, with only the class name in toString differing.
     */
    public static class AdjustTxLevel
    {
        public float level;

        public AdjustTxLevel(float level)
        {
            this.level = level;
        }

        @Override
        public String toString()
        {
            return "AdjustTxLevel{" +
                    "level=" + level +
                    '}';
        }
    }

    /**
     * The number is kept as a String with no parsing, so any text or null is accepted.
     */
    public static class ActivateCallForwarding
    {
        public String number;

        public ActivateCallForwarding(String number)
        {
            this.number = number;
        }
    }

    public static class DeactivateCallForwarding
    {
    }

    public static class UseBluetooth
    {
        public String deviceName;

        public UseBluetooth(String deviceName)
        {
            this.deviceName = deviceName;
        }

        @Override
        public String toString()
        {
            // Uses the bracket style of UseBluetooth [deviceName=...] rather than the brace style
            // of the other toString methods here.
            return "UseBluetooth [deviceName=" + deviceName + "]";
        }
    }
    
    public static class StopBluetooth
    {
        public String deviceName;

        public StopBluetooth(String deviceName)
        {
            this.deviceName = deviceName;
        }

        @Override
        public String toString()
        {
            return "StopBluetooth [deviceName=" + deviceName + "]";
        }
    }

    public static class SupervisedCallTransfer
    {
        public int sourceCallId;
        public int destinationCallId;

        /**
         * The constructor takes source first, but toString lists destination first: new
         * SupervisedCallTransfer(3, 7) prints SupervisedCallTransfer{destinationCallId=7,
         * sourceCallId=3}.
         */
        public SupervisedCallTransfer(int sourceCallId, int destinationCallId)
        {
            this.sourceCallId = sourceCallId;
            this.destinationCallId = destinationCallId;
        }

        @Override
        public String toString()
        {
            return "SupervisedCallTransfer{" +
                    "destinationCallId=" + destinationCallId +
                    ", sourceCallId=" + sourceCallId +
                    '}';
        }
    }
}
