package com.zenvavan.communicatorgo.sip.pjsip;

/**
 * Receives the SIP stack's call and registration callbacks for the service.
 */
public class UAStateReceiver {

    /**
     * Returns whether the headset hook press was used for a call; no call is handled yet.
     */
    public boolean handleHeadsetButton() {
        return false;
    }
}
