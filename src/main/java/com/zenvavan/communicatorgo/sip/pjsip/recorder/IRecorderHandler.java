/*
 * Declares starting and stopping a recording, and filling a broadcast Intent with recorder info.
 */
package com.zenvavan.communicatorgo.sip.pjsip.recorder;

import android.content.Intent;

public interface IRecorderHandler {

    public final static int INVALID_RECORDER = -1;

    void startRecording();
    void stopRecording();
    void fillBroadcastWithInfo(Intent i);
}
