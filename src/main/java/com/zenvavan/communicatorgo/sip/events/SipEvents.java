/*
 * Defines further message types as static nested classes whose public fields are set in the
 * constructor and may be reassigned afterwards. RegistrationUpdated, RestartStack,
 * ForceRestartStack and MissedCall have no fields and are told apart by type alone. The rest carry
 * a boolean switch, an int call id, or a list of CallInfoParameter.
 */
package com.zenvavan.communicatorgo.sip.events;

import com.zenvavan.communicatorgo.ui.phone.call.CallInfoParameter;

import java.util.ArrayList;
import java.util.List;

public class SipEvents
{
    public static class RegistrationUpdated
    {

    }

    public static class RestartStack
    {

    }

    public static class ForceRestartStack
    {

    }

    public static class MicrophoneMute
    {
        public boolean muteOn;

        public MicrophoneMute(boolean muteOn)
        {
            this.muteOn = muteOn;
        }
    }

    public static class SetSpeakerPhoneOn
    {
        public boolean speakerOn;

        public SetSpeakerPhoneOn(boolean speakerOn)
        {
            this.speakerOn = speakerOn;
        }

        @Override
        public String toString()
        {
            return "SetSpeakerPhoneOn{" +
                    "speakerOn=" + speakerOn +
                    '}';
        }
    }

    public static class SetBtOn
    {
        public boolean bluetoothOn;

        /**
         * The parameter btOn is stored in the field bluetoothOn, which toString prints, so new
         * SetBtOn(true) gives SetBtOn{bluetoothOn=true}.
         */
        public SetBtOn(boolean btOn)
        {
            this.bluetoothOn = btOn;
        }

        @Override
        public String toString()
        {
            return "SetBtOn{" +
                    "bluetoothOn=" + bluetoothOn +
                    '}';
        }
    }

    public static class MissedCall
    {

    }

    public static class RecordCall
    {
        public int callId = -1;
        public boolean shouldRecord;

        /**
         * Both arguments are stored as given, and toString prints them in that order, so new
         * RecordCall(4, false) gives RecordCall{callId=4, shouldRecord=false}.
         */
        public RecordCall(int callId, boolean shouldRecord)
        {
            this.callId = callId;
            this.shouldRecord = shouldRecord;
        }

        @Override
        public String toString()
        {
            return "RecordCall{" +
                    "callId=" + callId +
                    ", shouldRecord=" + shouldRecord +
                    '}';
        }
    }

    public static class GetCallInfo
    {
        public int callId = -1;

        /**
         * Any int is stored, negatives included.
         */
        public GetCallInfo(int callId)
        {
            this.callId = callId;
        }
    }

    public static class CallInfo
    {
        public List<CallInfoParameter> callInfoParameters;

        public CallInfo(List<CallInfoParameter> callInfoParameters)
        {
            this.callInfoParameters = new ArrayList<CallInfoParameter>();
            // Keeps the caller's list reference rather than a copy, so a null argument leaves the
            // field null and later changes to that list show here.
            this.callInfoParameters = callInfoParameters;
        }
    }
}
