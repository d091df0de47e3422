/*
 * Shows the signed-in user's profile from the App's shared profile: server address, email,
 * department, extension, name, avatar and one row per phone number. onCreate fills the views.
 * onResume registers on EventBus, adds the activity's TAG to App.foregroundActivities and posts
 * GetMobilePhones; the reply, GotMobilePhones, rebuilds the phone rows from the profile. onPause
 * undoes the registration and the foreground entry, so events are handled only while the activity
 * is resumed.
 */
package com.zenvavan.communicatorgo.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.ui.wizard.ui.CountryAndPhoneFragment;
import com.zenvavan.communicatorgo.utils.Logger;
import com.zenvavan.communicatorgo.utils.Utils;
import com.bumptech.glide.Glide;

import de.greenrobot.event.EventBus;

public class ProfileActivity extends AppCompatActivity
{
    public static final String TAG = ProfileActivity.class.getSimpleName();
    
    private App mApp;
    
    @Bind(R.id.activity_profile_serverAddress)
    TextView serverAddress;

    @Bind(R.id.activity_profile_username)
    TextView username;

    public static Intent getLaunchIntent(Context context)
    {
        Intent intent = new Intent(context,
                ProfileActivity.class);
        // REORDER_TO_FRONT brings an existing instance of this activity forward instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_profile);

        mApp = (App) getApplication();

        Toolbar mToolbar = (Toolbar) findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(mToolbar);

        // Must run after setContentView, because it looks up serverAddress and username in the
        // content view; both fields stay null before this call and are used just below.
        ButterKnife.bind(this);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        serverAddress.setText(mApp.profile.getServerAddress());
        username.setText(mApp.profile.getEmail());

        TextView department = (TextView) findViewById(R.id.activity_profile_department);
        department.setText(mApp.profile.getDepartments());

        TextView extension = (TextView) findViewById(R.id.activity_profile_extension);
        extension.setText(mApp.profile.getExtension());

        TextView name = (TextView) findViewById(R.id.activity_profile_name);
        name.setText(mApp.profile.getName());
        ImageView avatar = (ImageView) findViewById(R.id.activity_profile_avatar);
        // The contact placeholder is shown while the avatar loads.
        Glide.with(this).load(Utils.getAvatarGlideUrl(mApp.profile.getAvatarFileName())).placeholder(R.drawable.ic_contact_picture).into(avatar);

        // Add a row for each of user's phone numbers
        showPhoneNumbers();
    }

    private void showPhoneNumbers()
    {
        LinearLayout numbersWrapper = (LinearLayout) findViewById(R.id.activity_profile_numbersWrapper);
        // Clearing first means each call replaces the rows instead of appending to them. For
        // example, two numbers shown in onCreate and rebuilt after GotMobilePhones still give two
        // rows.
        numbersWrapper.removeAllViews();

        for (CountryAndPhoneFragment.PhoneNumber phoneNumber : mApp.profile.getPhoneNumbers())
        {
            // Inflated without attaching so the row takes layout params from numbersWrapper; it is
            // then added explicitly.
            View row = LayoutInflater.from(ProfileActivity.this).inflate(R.layout.view_detail_row, numbersWrapper, false);
            TextView rowTitle = (TextView) row.findViewById(R.id.view_detail_row_title);
            TextView rowValue = (TextView) row.findViewById(R.id.view_detail_row_value);
            rowTitle.setText(phoneNumber.label);
            rowValue.setText(phoneNumber.phoneNumber);
            numbersWrapper.addView(row);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        EventBus.getDefault().register(this);
        // Added here and removed in onPause, so the entry marks only the resumed period.
        mApp.foregroundActivities.add(TAG);
        // Get user mobile phones
        EventBus.getDefault().post(new PwEvents.GetMobilePhones());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        EventBus.getDefault().unregister(this);
        mApp.foregroundActivities.remove(TAG);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The home/up button finishes this activity rather than starting a parent.
            case android.R.id.home:
                ProfileActivity.this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onEventMainThread(PwEvents.GotMobilePhones event)
    {
        // Runs on the main thread, so it can rebuild views; it rereads the phone numbers from the
        // profile.
        Logger.d(TAG, "[onEventMainThread GotMobilePhones]");
        showPhoneNumbers();
    }
}
