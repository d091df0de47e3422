package com.zenvavan.communicatorgo.sip.models;

import android.content.Context;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.model.CallLogEntry;
import com.zenvavan.communicatorgo.model.CallLogEntryExtra;
import com.zenvavan.communicatorgo.pw.model.Extension;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.sip.api.SipCallSession;
import com.zenvavan.communicatorgo.utils.Logger;

public class CallLog {
    private static final String TAG = CallLog.class.getSimpleName();

    private Context mContext;
    private App mApp;

    private static CallLog instance = null;

    private CallLog(Context context)
    {
        mContext = context;
        mApp = (App) mContext.getApplicationContext();
    }

    /**
     * Only the first caller's context is kept; later calls get the same instance whatever context
     * they pass.
     */
    public static CallLog getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new CallLog(context);
        }
        return instance;
    }

    public void logCallEvent(SipCallSession callInfo, int callType)
    {
        Logger.d(TAG, "logCallEvent callType=" + callType);
        Logger.i(TAG, "call start time: " + callInfo.getCallStart());
        Logger.i(TAG, "getLastStatusComment " + callInfo.getLastStatusComment());
        Logger.i(TAG, "getLastReasonCode " + callInfo.getLastReasonCode());
        Logger.i(TAG, "callInfo.getRemoteContact(): " + callInfo.getRemoteContact());

        // Takes the text between the URI scheme and the first "@", ";" or ">", so "<sip:1001@host>",
        // "<sips:1001@host>" and "<tel:1001>" give "1001".
        String contact = callInfo.getRemoteContact();
        String number = contact.substring(contact.indexOf(':') + 1).split("[@;>]")[0];
        String calleeName = number;
        long timestamp = System.currentTimeMillis();
        int type = CallLogEntry.TYPE_PHONE_NUMBER;
        // A number found among the extensions is logged as an extension with its name; any other
        // number is logged as a phone number and shows the number itself.
        Extension ext = Extension.getByExtension(App.db.getReadableDatabase(), number);
        if(ext != null)
        {
            type = CallLogEntry.TYPE_EXTENSION;
            calleeName = ext.name;
        }
        CallLogEntry cl = new CallLogEntry(number, calleeName, type, timestamp);
        // Only the outgoing, incoming and missed types set a flag; any other value saves an entry
        // with no direction flag, though the extra still records that type.
        if(callType == CallLogEntryExtra.TYPE_OUTGOING)
        {
            cl.hasOutgoing = true;
        }
        if(callType == CallLogEntryExtra.TYPE_INCOMING)
        {
            cl.hasIncoming = true;
        }
        if(callType == CallLogEntryExtra.TYPE_MISSED)
        {
            cl.hasMissed = true;
        }

        cl.callLogEntryExtra = new CallLogEntryExtra(number, callType, timestamp);

        CallLogEntry.save(App.db.getReadableDatabase(), cl);
    }

    public void logOutgoingCall(String number, String calleeName)
    {
        Logger.d(TAG, "logCall number=" + number + " calleeName=" + calleeName);

        long timestamp = System.currentTimeMillis();
        int type = CallLogEntry.TYPE_PHONE_NUMBER;

        // Calls to the voicemail number are not logged at all.
        if(number.equals(Profile.getInstance(mApp).getVoicemailNumber()))
        {
            Logger.i(TAG, "voicemailNumber, not logging");
        }
        else
        {
            // The "*125" prefix is stripped only for the extension lookup; the entry still stores
            // the number as dialled.
            Extension ext = Extension.getByExtension(App.db.getReadableDatabase(), number.replace("*125", ""));
            if(ext != null)
            {
                type = CallLogEntry.TYPE_EXTENSION;
                calleeName = ext.name;
            }

            // add (voicemail) text to name, if it's a call to voicemail
            if(number.equals(Profile.getInstance(mApp).getVoicemailNumber()) && !calleeName.contains("voicemail"))
            {
                calleeName = calleeName + " (voicemail)";
            }

            CallLogEntry cl = new CallLogEntry(number, calleeName, type, timestamp);
            cl.hasOutgoing = true;

            cl.callLogEntryExtra = new CallLogEntryExtra(number, CallLogEntryExtra.TYPE_OUTGOING, timestamp);

            CallLogEntry.save(App.db.getReadableDatabase(), cl);
        }
    }
}
