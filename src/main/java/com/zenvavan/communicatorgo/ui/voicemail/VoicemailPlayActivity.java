/*
 * Plays a set of voicemails as swipeable pages, one VoicemailPlayFragment per id, opening at a
 * chosen position. Callers build the intent with getLaunchIntent. onCreate and onNewIntent both
 * read the same three extras and hand them to prepareViewPager, which replaces the pager adapter
 * each time. While the activity is resumed, its TAG is kept in the App's foregroundActivities
 * collection.
 */
package com.zenvavan.communicatorgo.ui.voicemail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.utils.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class VoicemailPlayActivity extends AppCompatActivity {

    private static final String TAG = VoicemailPlayActivity.class.getSimpleName();
    private static final String EXTRA_CURRENT_POSITION = "EXTRA_CURRENT_POSITION";
    private static final String EXTRA_VOICEMAIL_IDS = "EXTRA_VOICEMAIL_IDS";
    private static final String EXTRA_FOLDER = "EXTRA_FOLDER";

    @Bind(R.id.activity_voicemail_play_viewPager) ViewPager mViewPager;

    VoicemailPlayPagerAdapter mPagerAdapter;
    private App mApp;

    /**
     * voicemailIds must be non-null because onCreate iterates it. currentPosition is an index into
     * that array, and folder is passed unchanged to every page.
     */
    public static Intent getLaunchIntent(Context context, long[] voicemailIds,
                                         int currentPosition, String folder) {
        Intent intent = new Intent(context, VoicemailPlayActivity.class);
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking another. In
        // that case onCreate does not run again: onNewIntent applies the new extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(EXTRA_VOICEMAIL_IDS, voicemailIds);
        intent.putExtra(EXTRA_CURRENT_POSITION, currentPosition);
        intent.putExtra(EXTRA_FOLDER, folder);
        return intent;
    }

    EventBus mEventBus = EventBus.getDefault();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voicemail_play);
        mApp = ((App) getApplication());
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        // Must follow setContentView so the pager view exists to be bound.
        ButterKnife.bind(this);

        // The up arrow is handled in onOptionsItemSelected, which simply finishes.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        long[] voicemailIds = getIntent().getLongArrayExtra(EXTRA_VOICEMAIL_IDS);
        for (int i = 0; i < voicemailIds.length; i++) {
            Logger.i(TAG, "voicemailIds[" + i + "]=" + voicemailIds[i]);
        }
        // Opens at the first page when no position was supplied.
        int currentPosition = getIntent().getIntExtra(EXTRA_CURRENT_POSITION, 0);
        String folder = getIntent().getStringExtra(EXTRA_FOLDER);
        prepareViewPager(voicemailIds, currentPosition, folder);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest extras instead of the ones from
        // the first launch.
        setIntent(intent);
        prepareViewPager(intent.getLongArrayExtra(EXTRA_VOICEMAIL_IDS),
                intent.getIntExtra(EXTRA_CURRENT_POSITION, 0), intent.getStringExtra(EXTRA_FOLDER));
    }

    @Override
    public void onResume() {
        super.onResume();
        mApp.foregroundActivities.add(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        mApp.foregroundActivities.remove(TAG);
    }

    /**
     * Builds a fresh fragment for each id, in array order, and installs a new adapter. For ids [7,
     * 9, 4] and position 2, the pager opens on the page for id 4; ViewPager limits an out-of-range
     * position to the available pages.
     */
    void prepareViewPager(long[] voicemailIds, int currentPosition, String folder) {
        List<VoicemailPlayFragment> fragments = new ArrayList<>();
        for (long id : voicemailIds) {
            fragments.add(VoicemailPlayFragment.newInstance(id, folder));
        }

        mPagerAdapter = new VoicemailPlayPagerAdapter(getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(currentPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing returns to whatever screen launched this one rather than navigating to
                // a fixed parent.
                finish();
                returnVal = true;
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }
        return returnVal;
    }
}
