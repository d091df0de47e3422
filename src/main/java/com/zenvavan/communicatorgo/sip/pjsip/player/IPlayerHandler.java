/*
 * Declares start and stop for playback; either call may throw SipService.SameThreadException.
 */
package com.zenvavan.communicatorgo.sip.pjsip.player;

import com.zenvavan.communicatorgo.sip.service.SipService;

public interface IPlayerHandler {

    void startPlaying() throws SipService.SameThreadException;
    void stopPlaying() throws SipService.SameThreadException;
}
