/*
 * A snapshot of one call's state that can be passed between components. The user agent builds it
 * through the public constructor, and screens receive it through the Parcel constructor and
 * CREATOR. writeToParcel and the Parcel constructor must handle the fields in the same order, or
 * every later field is read wrongly. The public constructor does not set lastReasonCode or
 * mediaSecure, so sessions built there keep 0 and false for them.
 */
package com.zenvavan.communicatorgo.sip.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of one call as the SIP service last reported it; Parcelable so screens can receive it in
 * intent extras.
 */
public class SipCallSession implements Parcelable {

    /**
     * Call states.
     */
    public static final class InvState {
        /**
         * The user agent tests "state below CONNECTING" to mean a call that has not yet been
         * answered, so the numeric order of these states matters.
         */
        public static final int NULL = 0;
        public static final int CALLING = 1;
        public static final int INCOMING = 2;
        public static final int EARLY = 3;
        public static final int CONNECTING = 4;
        public static final int CONFIRMED = 5;
        public static final int DISCONNECTED = 6;

        private InvState() {
        }
    }

    /**
     * Defaults only; both constructors overwrite callId and callState.
     */
    private int callId = -1;
    private int callState = InvState.NULL;
    private String remoteContact;
    private String normalizedRemoteContact;
    /**
     * The SIP status code of the last final answer, for example 487 when the caller gave up; the
     * receiver uses it to tell a missed call.
     */
    private int lastStatusCode;
    private String lastStatusComment;
    private int lastReasonCode;
    /**
     * Wall-clock milliseconds when the call was created, unlike connectStart.
     */
    private long callStart;
    private long connectStart;
    private boolean localHeld;
    private boolean mediaSecure;

    public SipCallSession(int callId, int callState, String remoteContact, String normalizedRemoteContact,
                          int lastStatusCode, String lastStatusComment, long callStart, long connectStart,
                          boolean localHeld) {
        this.callId = callId;
        this.callState = callState;
        this.remoteContact = remoteContact;
        this.normalizedRemoteContact = normalizedRemoteContact;
        this.lastStatusCode = lastStatusCode;
        this.lastStatusComment = lastStatusComment;
        this.callStart = callStart;
        this.connectStart = connectStart;
        this.localHeld = localHeld;
    }

    /**
     * Reads the fields back in exactly the order writeToParcel writes them, with booleans stored
     * as ints and a non-zero value read as true.
     */
    protected SipCallSession(Parcel in) {
        callId = in.readInt();
        callState = in.readInt();
        remoteContact = in.readString();
        normalizedRemoteContact = in.readString();
        lastStatusCode = in.readInt();
        lastStatusComment = in.readString();
        lastReasonCode = in.readInt();
        callStart = in.readLong();
        connectStart = in.readLong();
        localHeld = in.readInt() != 0;
        mediaSecure = in.readInt() != 0;
    }

    public int getCallId() {
        return callId;
    }

    public int getCallState() {
        return callState;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public String getNormalizedRemoteContact() {
        return normalizedRemoteContact;
    }

    public int getLastStatusCode() {
        return lastStatusCode;
    }

    public String getLastStatusComment() {
        return lastStatusComment;
    }

    public int getLastReasonCode() {
        return lastReasonCode;
    }

    public long getCallStart() {
        return callStart;
    }

    /**
     * In SystemClock.elapsedRealtime() time, as a Chronometer base.
     */
    public long getConnectStart() {
        return connectStart;
    }

    public boolean isLocalHeld() {
        return localHeld;
    }

    public boolean isMediaSecure() {
        return mediaSecure;
    }

    /**
     * NULL and DISCONNECTED are the only states treated as inactive, so INCOMING, CALLING, EARLY,
     * CONNECTING and CONFIRMED all count as active.
     */
    public boolean isActive() {
        return callState != InvState.NULL && callState != InvState.DISCONNECTED;
    }

    @Override
    public String toString() {
        // Only part of the state is printed; the normalized contact, the times and the codes other
        // than lastStatusCode are left out.
        return "SipCallSession{callId=" + callId + ", callState=" + callState
                + ", remoteContact=" + remoteContact + ", lastStatusCode=" + lastStatusCode
                + ", lastStatusComment=" + lastStatusComment + ", localHeld=" + localHeld + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(callId);
        dest.writeInt(callState);
        dest.writeString(remoteContact);
        dest.writeString(normalizedRemoteContact);
        dest.writeInt(lastStatusCode);
        dest.writeString(lastStatusComment);
        dest.writeInt(lastReasonCode);
        dest.writeLong(callStart);
        dest.writeLong(connectStart);
        // Booleans are written as 1 or 0, matching the non-zero test on the read side.
        dest.writeInt(localHeld ? 1 : 0);
        dest.writeInt(mediaSecure ? 1 : 0);
    }

    /**
     * Parcelable requires this static CREATOR so a session can be recreated from intent extras.
     */
    public static final Creator<SipCallSession> CREATOR = new Creator<SipCallSession>() {
        @Override
        public SipCallSession createFromParcel(Parcel in) {
            return new SipCallSession(in);
        }

        @Override
        public SipCallSession[] newArray(int size) {
            return new SipCallSession[size];
        }
    };
}
