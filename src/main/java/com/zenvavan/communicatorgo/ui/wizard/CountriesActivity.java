package com.zenvavan.communicatorgo.ui.wizard;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Country picker; it has no content yet and finishes at once, returning no result.
 */
public class CountriesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
