/*
 * Hosts a VoicemailPlayFragment as the whole content of a standalone activity that starts playback
 * as soon as the message loads. The launch intent carries the voicemail id and folder. onCreate
 * adds the fragment only on a fresh start, since the fragment manager restores it when the
 * activity is recreated; onNewIntent swaps in a fresh fragment for the new message. While the
 * activity is resumed, its TAG sits in the application's foregroundActivities collection.
 */
package com.zenvavan.communicatorgo.ui.voicemail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zenvavan.communicatorgo.App;

public class VoicemailPopupPlayActivity extends FragmentActivity {


    public static final String TAG = VoicemailPopupPlayActivity.class.getSimpleName();

    /**
     * These keys hold the same strings as the fragment's extras but are private to this class,
     * which reads them back from its own intent.
     */
    private static final String EXTRA_VOICEMAIL_ID = "EXTRA_VOICEMAIL_ID";
    private static final String EXTRA_FOLDER = "EXTRA_FOLDER";

    private App mApp;

    public static Intent getLaunchIntent(Context context, long voicemailId, String folder) {
        Intent intent = new Intent(context, VoicemailPopupPlayActivity.class);
        // Brings an existing instance to the front rather than stacking a new one. In that case
        // onCreate does not run again: onNewIntent puts in a player for the new extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(EXTRA_VOICEMAIL_ID, voicemailId);
        intent.putExtra(EXTRA_FOLDER, folder);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = (App) getApplication();

        // A missing id extra reads as 0.
        long vmId = getIntent().getLongExtra(EXTRA_VOICEMAIL_ID, 0l);
        String folder = getIntent().getStringExtra(EXTRA_FOLDER);

        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, VoicemailPlayFragment.newInstance(vmId, folder, true))
                    .commit();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see the newest message rather than
        // the first one.
        setIntent(intent);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, VoicemailPlayFragment.newInstance(
                        intent.getLongExtra(EXTRA_VOICEMAIL_ID, 0l), intent.getStringExtra(EXTRA_FOLDER), true))
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added on resume and removed on pause, so the entry is present only while this activity
        // is in the foreground.
        mApp.foregroundActivities.add(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        mApp.foregroundActivities.remove(TAG);
    }
}
