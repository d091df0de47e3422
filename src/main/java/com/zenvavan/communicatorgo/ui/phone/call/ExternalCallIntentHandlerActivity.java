package com.zenvavan.communicatorgo.ui.phone.call;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

/**
 * Receives CALL and DIAL tel: intents from other apps (enabled by the dialer integration setting)
 * and places the call through the call screen, as the dialer does; then finishes.
 */
public class ExternalCallIntentHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        if (data != null) {
            startActivity(OngoingCallActivity.makeCall(this, data.getSchemeSpecificPart(), ""));
        }
        finish();
    }
}
