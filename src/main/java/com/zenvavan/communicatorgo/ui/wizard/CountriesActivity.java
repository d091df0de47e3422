/*
 * Builds parallel label and code lists from one TreeMap, so the same index names the same country
 * in both. The list position of a tapped row then picks the code to return. The map's Collator
 * sorts labels by the default locale's rules instead of by raw character values.
 */
package com.zenvavan.communicatorgo.ui.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zenvavan.communicatorgo.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Country picker: lists the regions libphonenumber supports as "Name (XX)", sorted by name, with
 * the caller's COUNTRY_CODE in view. A tap returns the region code as COUNTRY_CODE and the row's
 * label as COUNTRY_NAME.
 */
public class CountriesActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private List<String> labels;
    private List<String> codes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countries);

        TreeMap<String, String> countries = new TreeMap<>(Collator.getInstance());
        for (String code : PhoneNumberUtil.getInstance().getSupportedRegions()) {
            // A locale with an empty language and this region gives the region's name in the
            // default locale; the code in brackets keeps labels apart when two names are equal.
            countries.put(new Locale("", code).getDisplayCountry() + " (" + code + ")", code);
        }
        labels = new ArrayList<>(countries.keySet());
        codes = new ArrayList<>(countries.values());

        ListView list = (ListView) findViewById(R.id.activity_countries_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
        // indexOf gives -1 for a missing or unlisted code; Math.max turns that into the top of the
        // list.
        list.setSelection(Math.max(0, codes.indexOf(getIntent().getStringExtra("COUNTRY_CODE"))));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setResult(RESULT_OK, new Intent()
                .putExtra("COUNTRY_CODE", codes.get(position))
                .putExtra("COUNTRY_NAME", labels.get(position)));
        finish();
    }
}
