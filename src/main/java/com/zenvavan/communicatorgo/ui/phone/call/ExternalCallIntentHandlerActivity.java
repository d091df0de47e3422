package com.zenvavan.communicatorgo.ui.phone.call;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives call and dial intents from other apps; it handles none yet and finishes at once.
 */
public class ExternalCallIntentHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
