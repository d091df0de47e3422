package com.zenvavan.communicatorgo.ui.wizard.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * QR code reader for the login details; it has no content yet and finishes at once, returning no
 * result.
 */
public class QrCodeReaderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
