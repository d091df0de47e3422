/*
 * Lets the user pick a transfer target from three tabbed pages: favorites, main and contacts, each
 * created in transfer mode. While the screen is resumed it listens for
 * CallTransferTargetSelectedEvent. It then blind-transfers the active call or starts a supervised
 * transfer from sourceCallId, and closes. Tab taps and pager swipes are kept in step by the two
 * listeners set up in prepareViewPager.
 */
package com.zenvavan.communicatorgo.ui.phone.call.transfer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.sip.events.Events;
import com.zenvavan.communicatorgo.ui.contacts.ContactsFragment;
import com.zenvavan.communicatorgo.ui.main.MainFragment;
import com.zenvavan.communicatorgo.ui.phone.FavoritesFragment;
import com.zenvavan.communicatorgo.ui.widgets.CustomViewPager;
import com.zenvavan.communicatorgo.utils.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CallTransferActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = CallTransferActivity.class.getSimpleName();
    private static final String EXTRA_SOURCE_CALL_ID = "EXTRA_SOURCE_CALL_ID";

    @Bind(R.id.activity_call_transfer_viewPager)
    public CustomViewPager mViewPager;
    PagerAdapter mPagerAdapter;

    @Bind(R.id.activity_call_transfer_cancel)
    TextView cancelBtn;

    TabLayout tabLayout;

    boolean isPaused = false;

    /**
     * Stays -1 when the launching intent carries no id; a chosen number is then blind-transferred.
     */
    private int sourceCallId = -1;

    public CallTransferActivity() {
    }

    /**
     * REORDER_TO_FRONT brings an existing instance forward. That instance keeps its earlier
     * sourceCallId, because only onCreate reads the extra.
     */
    public static Intent launch(Context context, int sourceCallId) {
        Intent intent = new Intent(context, CallTransferActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(EXTRA_SOURCE_CALL_ID, sourceCallId);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the picker show over the lock screen and keeps the display on while it is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);


        sourceCallId = getIntent().getIntExtra(EXTRA_SOURCE_CALL_ID, -1);

        setContentView(R.layout.activity_call_transfer);

        tabLayout = (TabLayout) findViewById(R.id.activity_call_transfer_tabs);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_call_transfer_toolbar);
        setSupportActionBar(toolbar);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Must come after setContentView and before prepareViewPager and the cancel listener,
        // which use the bound fields.
        ButterKnife.bind(this);


        prepareViewPager();

        cancelBtn.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        // Registered only while resumed, so a selection event reaches this screen only while it is
        // in front.
        EventBus.getDefault().register(this);
        App.app.foregroundActivities.add(TAG);
        isPaused = false;
    }

    @Override
    public void onPause() {
        Logger.d(TAG, "onPause");
        App.app.foregroundActivities.remove(TAG);
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow closes the picker without any transfer.
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    @Override
    protected void onStart() {
        super.onStart();
        Logger.d(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        Logger.d(TAG, "onDestroy");
        super.onDestroy();
    }


    void prepareViewPager() {
        // List order is tab order: page 0 is favorites, 1 is main and 2 is contacts, each created
        // with true for the transfer use.
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(FavoritesFragment.newInstance(true));
        fragments.add(MainFragment.newInstance(true));
        fragments.add(ContactsFragment.newInstance(true));

        mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(mPagerAdapter);

        // Clears all tabs so exactly three are present, in the same order as the pages.
        tabLayout.removeAllTabs();

        TabLayout.Tab homeTab = tabLayout.newTab();
        homeTab.setCustomView(LayoutInflater.from(this).inflate(R.layout.favorites_tab, tabLayout, false));
        // The first tab starts selected, matching the pager's initial page 0.
        tabLayout.addTab(homeTab, true);

        homeTab = tabLayout.newTab();
        homeTab.setCustomView(LayoutInflater.from(this).inflate(R.layout.home_tab, tabLayout, false));
        tabLayout.addTab(homeTab);

        homeTab = tabLayout.newTab();
        homeTab.setCustomView(LayoutInflater.from(this).inflate(R.layout.contacts_tab, tabLayout, false));
        tabLayout.addTab(homeTab);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tab tap moves the pager to the same index; reselecting the tab also returns to
                // its page.
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }
        });
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Slides the tab indicator along with a swipe, for example halfway between tabs 0
                // and 1 at offset 0.5.
                tabLayout.setScrollPosition(position, positionOffset, false);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void showTransferConfirmationDialog(String number) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Transfer confirmation");
        dialog.setMessage("Are you sure you want to transfer this call to " + number + "?");
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        // Cancel closes the picker without any transfer.
        if (v.getId() == R.id.activity_call_transfer_cancel) {
            finish();
        }
    }

    /**
     * Carries the chosen target; phoneNumber is package-visible and read by the handler below.
     */
    public static class CallTransferTargetSelectedEvent {
        String phoneNumber;

        public CallTransferTargetSelectedEvent(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
    }

    /**
     * Delivered on the main thread and split on -1 the same way as the number dialog. It does a
     * blind transfer of the active call, or a supervised transfer from sourceCallId with an empty
     * last argument; the picker closes either way.
     */
    public void onEventMainThread(CallTransferTargetSelectedEvent event) {
        Logger.d(TAG, "onEventMainThread CallTransferTargetSelectedEvent");
        Logger.i(TAG, "number=" + event.phoneNumber);
        Logger.i(TAG, "sourceCallId=" + sourceCallId);
        if (sourceCallId == -1) {
            EventBus.getDefault().post(new Events.TransferActiveCall(event.phoneNumber));
        } else {
            startActivity(SupervisedCallTransferActivity.makeCall(this, sourceCallId, event.phoneNumber, ""));
        }
        finish();
    }


}
