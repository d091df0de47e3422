/*
 * Shows the top-level settings list and routes a tap to the matching screen or action. Each
 * SettingsItem has a numeric id, and onItemClick switches on that id rather than on the list
 * position. The list is built in onActivityCreated, after onCreateView has found the ListView, and
 * this fragment handles the taps itself.
 */
package com.zenvavan.communicatorgo.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.ui.settings.model.SettingsItem;
import com.zenvavan.communicatorgo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class MainSettingsFragment extends Fragment implements AdapterView.OnItemClickListener {
    public static final String TAG = MainSettingsFragment.class.getSimpleName();

    App mApp;
    AppCompatActivity mActivity;

    private MainSettingsAdapter mAdapter;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "onCreate");

        // The cast requires an AppCompatActivity host; mActivity later serves as context for the
        // adapter and the launch intents.
        mActivity = (AppCompatActivity) getActivity();
        mApp = (App)mActivity.getApplication();

        mApp.sendScreenView(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_main_settings, container, false);

        mListView = (ListView) rootView.findViewById(R.id.fragment_main_settings_list);

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        Logger.d(TAG, "[onResume]");
        Logger.i(TAG, "phone number=" + mApp.profile.getPhoneNumber());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.d(TAG, "onActivityCreated");

        // Built here, not in onCreateView, yet it relies on mListView having been set there first.
        mAdapter = new MainSettingsAdapter(mActivity);
        List<SettingsItem> itemsList = new ArrayList<>();
        itemsList.add(new SettingsItem(0, getString(R.string.prefs_general), getString(R.string.prefs_general_summary), R.drawable.ic_settings_24dp));
        // Ids do not follow list order: 6 is second. Changing an id also means changing its case
        // in onItemClick.
        itemsList.add(new SettingsItem(6, getString(R.string.self_care), getString(R.string.self_care_summary), R.drawable.ic_playlist_add_check_24dp));
        itemsList.add(new SettingsItem(1, getString(R.string.location_and_phone), getString(R.string.location_and_phone_summary), R.drawable.ic_language_24dp));
        itemsList.add(new SettingsItem(2, getString(R.string.prefs_profile), getString(R.string.prefs_profile_summary), R.drawable.ic_account_circle_24dp));
        itemsList.add(new SettingsItem(3, getString(R.string.prefs_sounds), getString(R.string.prefs_sounds_summary), R.drawable.ic_ring_volume_24dp));
        itemsList.add(new SettingsItem(4, getString(R.string.prefs_info), getString(R.string.prefs_info_summary), R.drawable.ic_info_outline_24dp));
        itemsList.add(new SettingsItem(5, getString(R.string.feedback), getString(R.string.feedback_summary), R.drawable.ic_email_24dp));
        mAdapter.setItems(itemsList);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter, so taps are dispatched by its id and not by position.
        SettingsItem item = (SettingsItem) parent.getItemAtPosition(position);

        switch (item.getId()) {
            // General, sounds and self-care share SubSettingsActivity, which is given the tapped
            // item to tell them apart.
            case 0:
            case 3:
            case 6:
                SubSettingsActivity.show(mActivity, item);
                break;
            case 2:
                startActivity(ProfileActivity.getLaunchIntent(mActivity));
                break;
            case 1:
                startActivity(CountryAndPhoneActivity.getLaunchIntent(mActivity));
                break;
            case 4:
                startActivity(AboutActivity.getLaunchIntent(mActivity));
                break;
            case 5:
                launchEmailClient();
                break;
            // Unknown ids are ignored without feedback.
            default:
                break;
        }
    }

    /**
     * Opens whatever handles the feedback address string as a URI with ACTION_VIEW, with the
     * subject passed as an extra.
     */
    private void launchEmailClient() {
        String uriText = getString(R.string.feedback_email);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse(uriText);
        // The subject embeds the same fixed "1.2" that AboutActivity shows as its version.
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject, "1.2"));
        intent.setData(data);
        startActivity(intent);
    }
}
