/*
 * Shows the details of one Extension passed in as a Parcelable extra: number, departments,
 * location, email, avatar and a list of actions. The list holds one row per phone number, followed
 * by voicemail, favorites and email rows. Tapping a row or the call button starts a call through
 * OngoingCallActivity and closes this screen, except for the email and favorites rows. While
 * resumed, the activity is registered with EventBus and listed in the application's
 * foregroundActivities, and it shows or hides an on-call warning when a hint event for the same
 * extension arrives.
 */
package com.zenvavan.communicatorgo.ui.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.Extension;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.ui.phone.FavoritesFragment;
import com.zenvavan.communicatorgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.communicatorgo.ui.wizard.ui.CountryAndPhoneFragment;
import com.zenvavan.communicatorgo.utils.Logger;
import com.zenvavan.communicatorgo.utils.Utils;
import com.bumptech.glide.Glide;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@SuppressWarnings("ConstantConditions")
public class ExtensionInfoActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
	/**
	 * Intent extra key under which getLaunchIntent stores the Extension and onCreate reads it
	 * back.
	 */
	public static final String EXTRA_EXTENSION = "ContactInfoActivity.EXTRA_EXTENSION";
	public static final String TAG = ExtensionInfoActivity.class.getSimpleName();

	@Bind(R.id.activity_extension_info_extension)
	TextView extensionView;
	@Bind(R.id.activity_extension_info_department)
	TextView department;
	@Bind(R.id.activity_extension_info_email)
	TextView email;
	@Bind(R.id.activity_extension_info_location)
	TextView location;
	@Bind(R.id.activity_extension_info_list)
	ListView list;
	@Bind(R.id.activity_extension_info_avatar)
	ImageView avatar;

	private View onCallWarning;
	private TextView onCallWarningText;

	Extension ext;

	private App mApp;

	public static Intent getLaunchIntent(Context context, Extension extension) {
		Intent intent = new Intent(context, ExtensionInfoActivity.class);
		intent.putExtra(EXTRA_EXTENSION, extension);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before ButterKnife.bind and the findViewById calls below, or they
		// find no views.
		setContentView(R.layout.activity_extension_info);
		Toolbar toolbar = (Toolbar)findViewById(R.id.activity_module_toolbar);
		setSupportActionBar(toolbar);
		mApp = (App) getApplication();
		ButterKnife.bind(this);

		onCallWarning = findViewById(R.id.activity_extension_info_on_call);
		onCallWarningText = (TextView) onCallWarning.findViewById(R.id.activity_extension_info_on_call_text);
		// Stays hidden until showInfo checks the extension's hint.
		onCallWarning.setVisibility(View.GONE);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// showInfo dereferences ext, so the activity needs an intent built by getLaunchIntent or
		// carrying the same extra.
		ext = getIntent().getParcelableExtra(EXTRA_EXTENSION);
		showInfo();
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Wraps the base context with Calligraphy so its font settings apply to views inflated by
		// this activity.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registration here and removal in onPause are paired, so events are delivered, and TAG
		// stays in foregroundActivities, only while the screen is in front.
		mApp.foregroundActivities.add(TAG);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause()
	{
		mApp.foregroundActivities.remove(TAG);
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	@SuppressLint("InlinedApi")
	protected void setTranslucentFlags() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
			);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean ret;
		switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow closes the screen, running any shared-element return
                // transition.
                supportFinishAfterTransition();
                return true;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
		}

		return ret;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		// Dials the extension itself, with the contact's name as the display label.
		switch (v.getId())
		{
			case R.id.activity_extension_info_call:
				Intent intent = OngoingCallActivity.makeCall(this, ext.extension, ext.name);
				startActivity(intent);
				finish();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// NumberGridItem must be tested first: it extends GridItem with id CALL, so the generic
		// branch would otherwise dial the extension instead of the chosen phone number.
		if (parent.getItemAtPosition(position) instanceof NumberGridItem)
		{
			NumberGridItem ngi = (NumberGridItem) parent.getItemAtPosition(position);

			// The display label combines the name and the number label, e.g. name "Sales" and
			// label "Mobile" give "Sales (Mobile)".
			startActivity(OngoingCallActivity.makeCall(this, ngi.phoneNumber, ext.name + " (" + ngi.numberLabel + ")"));
			finish();
		}
		else
		{
			GridItem item = (GridItem) parent.getItemAtPosition(position);

			switch (item.getId())
			{
				case GridItem.CALL:
					startActivity(OngoingCallActivity.makeCall(this, ext.extension, ext.name));
					finish();
					break;
				case GridItem.VOICEMAIL:
					// Dials the extension prefixed with "*125", e.g. extension "204" becomes
					// "*125204".
					startActivity(OngoingCallActivity.makeCall(this, "*125" + ext.extension, ext.name));
					finish();
					break;
				case GridItem.EMAIL:
					if (ext.email.isEmpty())
					{
						Toast.makeText(this, "No email address specified", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", ext.email, null));
						// resolveActivity returns null when no installed app handles mailto, so
						// the chooser is shown only if something can take the intent.
						if (emailIntent.resolveActivity(getPackageManager()) != null)
						{
							startActivity(Intent.createChooser(emailIntent, "Send email..."));
						}
						else
						{
							Toast.makeText(this, "No email client found", Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case GridItem.FAVORITES:
					// Toggles the flag and stores it, then rebuilds the list so the row's label
					// flips between "Add to favorites" and "Remove from favorites", and posts an
					// event so the favorites screen reloads.
					ext.favorite = !ext.favorite;
					Extension.setFavorite(App.db.getWritableDatabase(), ext.extension, ext.favorite);
					prepareAndSetAdapter();

					EventBus.getDefault().post(new FavoritesFragment.ReloadFavoritesEvent());
					break;
			}
		}
	}

	void showInfo()
	{
		getSupportActionBar().setTitle(ext.name);
		extensionView.setText(ext.extension);
		department.setText(ext.getDepartmentsAsString());
		// An empty or null location shows "N/A".
		location.setText(TextUtils.isEmpty(ext.location) ? "N/A" : ext.location);
		email.setText(ext.email);

		onCallWarningText.setText(getString(R.string.user_is_on_call, ext.name));
		onCallWarning.setVisibility(Extension.isOnCall(ext.hint) ? View.VISIBLE : View.GONE);

		// The placeholder is shown while the avatar loads or if no image arrives.
		Glide.with(this)
			 .load(Utils.getAvatarGlideUrl(ext.getAvatarFileName()))
			 .placeholder(R.drawable.ic_contact_picture)
			 .into(avatar);

		prepareAndSetAdapter();

		list.setOnItemClickListener(this);

		// The call button is a separate view outside the list, handled by onClick.
		View call = findViewById(R.id.activity_extension_info_call);
		call.setOnClickListener(this);
	}

	/**
	 * Builds a fresh adapter each time, in a fixed order: one NumberGridItem per phone number,
	 * then voicemail, favorites and email. With two numbers, positions 0 and 1 call them and
	 * position 2 is voicemail.
	 */
	private void prepareAndSetAdapter()
	{
		ArrayList<GridItem> griditems = new ArrayList<>();
		for (CountryAndPhoneFragment.PhoneNumber number : ext.phoneNumbers)
		{
			String phoneNumber = number.phoneNumber;
			String label = number.label;

			griditems.add(new NumberGridItem(GridItem.CALL, R.drawable.ic_call_24dp, "Call", phoneNumber, label));
		}

		griditems.add(new GridItem(GridItem.VOICEMAIL, R.drawable.ic_voicemail_24dp, "Call Voicemail"));

		String favoriteLabel = ext.favorite ? "Remove from favorites" : "Add to favorites";
		griditems.add(new GridItem(GridItem.FAVORITES, R.drawable.ic_grade_24dp, favoriteLabel));
		griditems.add(new GridItem(GridItem.EMAIL, R.drawable.ic_email_24dp, "Send email"));

		GridAdapter gridAdapter = new GridAdapter(this, griditems);
		list.setAdapter(gridAdapter);
	}

	/**
	 * EventBus delivers this on the main thread because of the method's name, so views can be
	 * touched directly; hints for other extensions are ignored.
	 */
	public void onEventMainThread(PwEvents.ExtensionHint event) {
		Logger.d(TAG, "onEventMainThread ExtensionHint "+event);
		if(event.extension.equals(ext.extension)) {
			Logger.i(TAG, "updating on call warning, on call: " + Extension.isOnCall(event.hint));
			onCallWarning.setVisibility(Extension.isOnCall(event.hint) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Renders GridItem rows for the action list.
	 */
	class GridAdapter extends BaseAdapter
	{
		ArrayList<GridItem> griditems;
		LayoutInflater inflater;

		public GridAdapter(Context context, ArrayList<GridItem> items)
		{
			griditems = items;

			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return griditems.size();
		}

		@Override
		public GridItem getItem(int position)
		{
			return griditems.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call rather than reusing convertView, so a row never
			// carries state, such as a hidden second line, from an earlier item.
			View view = inflater.inflate(R.layout.grid_item_extension_info, parent, false);

			ImageView icon = (ImageView) view.findViewById(R.id.grid_item_extension_info_icon);
			AutofitTextView line1 = (AutofitTextView) view.findViewById(R.id.grid_item_line1);
			TextView line2 = (TextView) view.findViewById(R.id.grid_item_line2);

			icon.setImageResource(getItem(position).getIconResId());

			// Number rows show the number and its label; other rows show the title and hide the
			// second line.
			if (getItem(position) instanceof NumberGridItem)
			{
				NumberGridItem ngi = (NumberGridItem) getItem(position);

				line1.setText(ngi.phoneNumber);
				line2.setText(ngi.numberLabel);
			}
			else
			{
				line1.setText(getItem(position).getTitle());

				line2.setVisibility(View.GONE);
			}

			return view;
		}
	}

	/**
	 * One action row: the id picks the behaviour in onItemClick, alongside an icon resource and a
	 * title.
	 */
	class GridItem
	{
		int id;
		int iconResId;
		String title;

		public GridItem(int id, int iconResId, String title)
		{
			this.id = id;
			this.iconResId = iconResId;
			this.title = title;
		}

		public int getId()
		{
			return id;
		}

		public void setId(int id)
		{
			this.id = id;
		}

		public int getIconResId()
		{
			return iconResId;
		}

		public void setIconResId(int iconResId)
		{
			this.iconResId = iconResId;
		}

		public String getTitle()
		{
			return title;
		}

		public void setTitle(String title)
		{
			this.title = title;
		}

		/**
		 * Action ids compared in onItemClick.
		 */
		public static final int CALL = 0;
		public static final int VOICEMAIL = 1;
		public static final int EMAIL = 2;
		public static final int FAVORITES = 3;
		public static final int CHAT = 4;
	}

	/**
	 * A call row for one specific phone number; its title is not displayed, since GridAdapter
	 * shows the number and label instead.
	 */
	class NumberGridItem extends GridItem
	{
		String phoneNumber;
		String numberLabel;

		public NumberGridItem(int id, int iconResId, String title, String phoneNumber, String numberLabel)
		{
			super(id, iconResId, title);

			this.phoneNumber = phoneNumber;
			this.numberLabel = numberLabel;
		}
	}
}
