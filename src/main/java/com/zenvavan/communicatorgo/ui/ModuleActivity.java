/*
 * Base activity for the module screens. It builds the navigation drawer (a header with avatar and
 * name, fixed rows plus one row per active SIP call), fills a status banner in mNotifContainer,
 * and answers PW and SIP events from the default EventBus with dialogs, drawer rebuilds and banner
 * refreshes. A drawer tap only stores a Runnable in pendingRunnable and closes the drawer;
 * onDrawerClosed posts it, so the next screen opens after the drawer is shut. Changing the avatar
 * runs popup, camera or gallery, crop and resize, then posts PwEvents.ChangeAvatar and waits for
 * AvatarChangeResponse. Quitting, signing out and fatal login errors post StopAllServicesEvent,
 * which this class answers by finishing.
 */
package com.zenvavan.communicatorgo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.model.RegistrationStatus;
import com.zenvavan.communicatorgo.pw.PwApi;
import com.zenvavan.communicatorgo.pw.PwConnection;
import com.zenvavan.communicatorgo.pw.PwService;
import com.zenvavan.communicatorgo.pw.model.PbxwareConfig;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.sip.api.SipCallSession;
import com.zenvavan.communicatorgo.sip.events.Events;
import com.zenvavan.communicatorgo.sip.events.SipEvents;
import com.zenvavan.communicatorgo.sip.events.StopAllServicesEvent;
import com.zenvavan.communicatorgo.sip.service.SipService;
import com.zenvavan.communicatorgo.ui.drawer.DrawerMenuAdapter;
import com.zenvavan.communicatorgo.ui.drawer.SimpleDrawerItem;
import com.zenvavan.communicatorgo.ui.main.MainActivity;
import com.zenvavan.communicatorgo.ui.phone.PhoneActivity;
import com.zenvavan.communicatorgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.communicatorgo.ui.settings.CountryAndPhoneActivity;
import com.zenvavan.communicatorgo.ui.settings.SettingsActivity;
import com.zenvavan.communicatorgo.ui.voicemail.VoicemailActivity;
import com.zenvavan.communicatorgo.ui.wizard.WizardActivity;
import com.zenvavan.communicatorgo.utils.ImagesUtils;
import com.zenvavan.communicatorgo.utils.Logger;
import com.zenvavan.communicatorgo.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.soundcloud.android.crop.Crop;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the drawer, list item and click listener interfaces itself, so that prepareDrawer can
 * hand this activity to the drawer layout, the drawer list and the quit row.
 */
public class ModuleActivity extends AppCompatActivity implements DrawerLayout.DrawerListener,
        AdapterView.OnItemClickListener, View.OnClickListener {

    //----------------------------------------------------------------------------------------------------
    //  ATTRIBUTES
    //----------------------------------------------------------------------------------------------------

    // Mandatory for CalligraphyConfig lib
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    static public final String TAG = ModuleActivity.class.getSimpleName();

    /**
     * Application object read for registration status, profile and connectivity; the drawer and
     * banner methods dereference it without a check, so it must be non-null before any of them
     * runs.
     */
    protected App app;
    /**
     * Ids of the fixed drawer rows; prepareDrawer finds the selected row by comparing these with
     * each item's id, and onItemClick switches on them to pick the screen to open.
     */
    public static final String MENU_GLOCOM = "MENU_GLOCOM";
    public static final String MENU_PHONE = "MENU_PHONE";
    public static final String MENU_VOICEMAIL = "MENU_VOICEMAIL";
    public static final String MENU_SETTINGS = "MENU_SETTINGS";

    /**
     * Default shared preferences, assigned in prepareDrawer; finishIfLoggedOut, the banner and
     * several dialog handlers read it, so prepareDrawer has to run before them.
     */
    protected SharedPreferences prefs;

    private View mDrawerHeader;
    /**
     * Id of the row to show as selected, kept so that refreshes such as updateDrawerNotifications
     * rebuild the drawer with the same selection; call state changes replace it with the call's
     * remote contact.
     */
    private String mCurrentActive = "";

    protected int currentNetworkType = -1;

    // UI components
    protected DrawerLayout mDrawerLayout;
    /**
     * Drawer panel toggled by the Menu key and the home button; like the layout, the list and the
     * banner container, it is supplied by the subclass's layout.
     */
    protected FrameLayout mMainDrawer;
    protected ListView mDrawerList;
    /**
     * Holds the single status banner; while null, updateConnectionStatusNotification only logs and
     * returns.
     */
    protected FrameLayout mNotifContainer;
    /**
     * Built in initDrawer; prepareDrawer later makes this activity the drawer listener in its
     * place.
     */
    protected ActionBarDrawerToggle mDrawerToggle;
    /**
     * Default bus used to post requests such as ChangeAvatar, RetryLogin and RestartStack.
     */
    protected EventBus mEventBus = EventBus.getDefault();

    /**
     * Created on the first prepareDrawer call over menuItems; later calls only notify it of
     * changes.
     */
    private DrawerMenuAdapter mDrawerAdapter;
    /**
     * Rows shown in the drawer, cleared and refilled in place on each prepareDrawer call rather
     * than replaced.
     */
    private ArrayList<SimpleDrawerItem> menuItems = new ArrayList<>();
    /**
     * Navigation chosen in the drawer, waiting for the drawer to finish closing; a second tap
     * before the close replaces it, and onDrawerClosed clears it after posting.
     */
    Runnable pendingRunnable;
    /**
     * One shared progress dialog for uploads and settings changes, reused by showProgressDialog
     * and closed by dismissProgressDialog and several event handlers.
     */
    ProgressDialog mProgressDialog;
    /**
     * Path of the file the camera writes to, read back in onActivityResult to start the crop.
     */
    private String mCameraPhotoPath;
    /**
     * Destination of the crop, created in cropImage and passed to resizeImage when the crop
     * returns; null if no crop was started in this instance.
     */
    private Uri mCroppedImageUri;
    private CircleImageView avatar;
    /**
     * Builder of the callback failure dialog now up, or null when none is;
     * showCallbackFailedDialog uses it to avoid stacking dialogs, and its OK button resets it.
     */
    private AlertDialog.Builder callbackErrorDialog;

    //Error handled in this activity
    protected boolean callbackErrorReceived;

    /**
     * Request codes for the camera and gallery results; onActivityResult tests them with separate
     * ifs alongside Crop.REQUEST_CROP, so the three must stay distinct.
     */
    private static final int REQUEST_TAKE_PHOTO = 111;
    private static final int REQUEST_PICK_PHOTO = 112;


    //----------------------------------------------------------------------------------------------------
    //  METHODS
    //----------------------------------------------------------------------------------------------------



    /**
     * Sets all drawer elements (header, menu items), currentItem will appear selected
     * @param currentItem MODULE to select
     */
    protected void prepareDrawer(String currentItem) {
        // Rebuilds the header and the whole row list on each call, so repeated calls replace rows
        // instead of appending them. Row order is app, phone, one row per active call, voicemail,
        // then settings. The phone row carries the missed call count and the voicemail row the
        // voicemail count, both reread from the profile.
        Logger.d(TAG, "prepareDrawer currentActive=" + currentItem);

        mCurrentActive = currentItem;

        prepareDrawerHeader();

        menuItems.clear();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.getString("presence", "Online");

        // The flag passed for the app and phone rows is the negated registration state, so it is
        // true while PW or SIP is not registered.
        menuItems.add( new SimpleDrawerItem(MENU_GLOCOM, getString(R.string.app_name_menu), R.drawable.ic_drawer_app, !app.registrationStatus.isPwRegistered()));
        menuItems.add( new SimpleDrawerItem(MENU_PHONE, "Phone", R.drawable.ic_drawer_phone, !app.registrationStatus.isSipRegistered(), Profile.getInstance(this).getMissedCallCount()));
        Logger.i(TAG, "sip registered: " + app.registrationStatus.isSipRegistered());

        // Active calls go between phone and voicemail; with two calls, voicemail sits at index 4
        // and settings at index 5.
        if (!SipService.getActiveCalls().isEmpty()){
            for (SipCallSession call : SipService.getActiveCalls()) {
                String title = call.getNormalizedRemoteContact();
                    menuItems.add( new SimpleDrawerItem(title, call));
            }
        }

        menuItems.add( new SimpleDrawerItem(MENU_VOICEMAIL, "Voicemail", R.drawable.ic_drawer_voicemail, Profile.getInstance(this).getVoicemailCount()));
        menuItems.add( new SimpleDrawerItem(MENU_SETTINGS, "Settings", R.drawable.ic_drawer_settings));

        if (mDrawerAdapter == null) {
            // First time, just set adapter
            mDrawerAdapter = new DrawerMenuAdapter(this, menuItems);
            mDrawerList.setAdapter(mDrawerAdapter);
        } else {
            mDrawerAdapter.notifyDataSetChanged();
        }
        // Finds the index of the row whose id equals currentItem; if none matches, index 0 (the
        // app row) stays selected. Example: MENU_VOICEMAIL with one active call gives index 3, so
        // list position 4 is checked once the header offset is added.
        int currentItemPosition = 0;
        for (int i = 0 ; i < menuItems.size() ; i++) {
            SimpleDrawerItem item = menuItems.get(i);
            if(item.getId().equals(currentItem)) {
                currentItemPosition = i;
                break;
            }
        }
        // offset by one for the header view
        mDrawerList.setItemChecked(1 + currentItemPosition, true);
        mDrawerList.setOnItemClickListener(this);
        // The drawer layout keeps one listener, so this replaces the toggle installed by
        // initDrawer; from here on, this activity's onDrawerClosed and onDrawerOpened receive the
        // callbacks that run pendingRunnable and refresh the header.
        mDrawerLayout.setDrawerListener(this);
        // The quit row lies outside the list; its clicks come to onClick, which checks for active
        // calls first.
        View quit = findViewById(R.id.view_main_drawer_quit);
        quit.setOnClickListener(this);

    }

    /**
     * This method sets up the drawer header
     */
    private void prepareDrawerHeader() {
        // Adds the header only once, guarded by the header count, but reloads avatar and name on
        // every call; that reload is how onDrawerOpened and a successful avatar change refresh it.
        // The avatar field is set only inside the guard, so it exists once the first call has run.
        Logger.d(TAG, "prepareDrawerHeader");

        if( mDrawerList.getHeaderViewsCount() == 0) {
            // Inflated against the list so it gets list layout parameters, but not attached by the
            // inflater; addHeaderView attaches it.
            mDrawerHeader =  LayoutInflater.from(this).inflate(R.layout.view_drawer_header, mDrawerList, false);
            // Not selectable: only the avatar in it responds, and the list has no item for it.
            mDrawerList.addHeaderView(mDrawerHeader, null, false);

            // clicking the drawer photo lets the user pick a new avatar
            avatar = (CircleImageView) mDrawerHeader.findViewById(R.id.view_drawer_header_avatar);
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAvatarSourcePopup(avatar);
                }
            });
            Logger.i(TAG, "avatar uri: " +app.profile.getAvatarUri());

        }

        // Loads the avatar from the URL built from the profile's avatar file name, with the
        // contact picture as placeholder while loading.
        Glide.with(this).load(Utils.getAvatarGlideUrl(app.profile.getAvatarFileName()))
                .placeholder(R.drawable.ic_contact_picture)
                .listener(new RequestListener<GlideUrl, GlideDrawable>() {

            @Override
            public boolean onException(Exception e, GlideUrl model, com.bumptech.glide.request.target.Target<GlideDrawable> target, boolean isFirstResource) {
                // Returning false leaves failure handling to Glide's default behaviour.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, GlideUrl model, com.bumptech.glide.request.target.Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    Log.d(TAG, "onResourceReady");
                    avatar.setImageDrawable(resource);
                    // Returning true tells Glide the listener has handled the result itself, so
                    // the drawable set on the line above is what appears.
                    return true;
            }
        }).into(avatar);
        avatar.setBorderColor(Color.WHITE);

        TextView name = (TextView) mDrawerHeader.findViewById(R.id.view_drawer_header_name);
        // Shows the name followed by the extension in parentheses; for example, name X and
        // extension 201 give "X (201)".
        name.setText(app.profile.getName() + " (" + app.profile.getExtension()+")");

    }



    /**
     * Offers camera or gallery; either choice starts an activity whose result comes back in
     * onActivityResult under the matching request code.
     */
    private void showAvatarSourcePopup(View v) {
        Logger.d(TAG, "showAvatarSourcePopup");

        PopupMenu popup = new PopupMenu(this, v);
        popup.inflate(R.menu.popup_avatar_sources);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.popup_avatar_sources_camera:
                        takePictureUsingCamera();
                        break;

                    case R.id.popup_avatar_sources_gallery:
                        chosePictureFromGallery();
                        break;

                    default:
                        break;
                }
                // Returns true for every item, so the popup treats any click as handled, even
                // unknown ones that do nothing.
                return true;
            }
        });
        popup.show();
    }

    /**
     * Takes a picture using built in camera app
     */
    private void takePictureUsingCamera() {
        // Stops with a toast when the device has no camera; otherwise an app that answers the
        // capture intent is still needed, and without one nothing happens at all.
        if (!App.app.deviceHasCamera()) {
            Toast.makeText(this, R.string.no_camera, Toast.LENGTH_SHORT).show();
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = ImagesUtils.createImageFile();
                    // Remembered so the photo can be cropped once the camera returns
                    mCameraPhotoPath = photoFile.getAbsolutePath();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Toast.makeText(this, R.string.error_processing_image, Toast.LENGTH_SHORT).show();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The camera writes the full photo to this file rather than returning it in
                    // the result intent, which is why onActivityResult reads mCameraPhotoPath
                    // instead of data.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    Logger.i(TAG, "requestCode =" + REQUEST_TAKE_PHOTO);

                }
            }
        }
    }

    private void chosePictureFromGallery() {
        // Asks any app that serves image content to return one; the chosen content Uri arrives in
        // onActivityResult under REQUEST_PICK_PHOTO and is copied to a temp file before cropping.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK_PHOTO);
    }

    public void updateDrawerNotifications() {
        Logger.d(TAG, "updateDrawerNotifications");
        // Rebuilds the drawer with the current selection, so the missed call and voicemail counts
        // are reread from the profile.
        prepareDrawer(mCurrentActive);
    }

    @SuppressLint("InlinedApi")
    protected void setTranslucentFlags() {
        // Translucent status and navigation bars exist only from KitKat on; on older devices the
        // bars are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    protected void finishIfLoggedOut() {
        // Finishes when the profile says logged out or a quit has been stored; appQuit is written
        // by the quit, authentication-failure quit and incompatible-versions dialogs. It reads
        // prefs, so prefs must already be assigned.
        if (Profile.getInstance(this).isLoggedOut() || prefs.getBoolean("appQuit", false)) {
            Logger.d(TAG, "finishIfLoggedOut finishing");
            this.finish();
        }
    }

    protected void initDrawer() {

        // Colours the status bar area behind the drawer and lets the list draw under its padding.
        mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.primary));
        mDrawerList.setClipToPadding(false);
        // The two zero arguments are the open and close description resources. The overrides
        // invalidate the options menu, so it is rebuilt each time the drawer opens or closes.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {
            @Override
            public void onDrawerClosed(View view) {
                Logger.d(TAG, "onDrawerClosed");
                super.onDrawerClosed(view);
                supportInvalidateOptionsMenu();
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                Logger.d(TAG, "onDrawerOpened");
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        // Order matters: whichever of this call and prepareDrawer sets the drawer listener last
        // receives the drawer callbacks, and only the activity's own onDrawerClosed runs pending
        // navigation.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
    }

    protected void startPwService() {
        // Calling this while PwService already runs delivers another start request to the same
        // service rather than creating a second instance.
        Intent serviceIntent = new Intent(this, PwService.class);
        startService(serviceIntent);
    }


    protected void dismissConnectingProgressDialog() {
        // Called by login response and both registration events, so a retry's dialog closes when
        // any of them arrives; it does nothing when no dialog is showing.
        if(connectingProgressDialog != null && connectingProgressDialog.isShowing()) {
            connectingProgressDialog.dismiss();
        }
    }

    /**
     * Dialog shown while a retry or SIP restart is pending; each show creates a new dialog and
     * overwrites this field, so only the newest one can be dismissed from here.
     */
    ProgressDialog connectingProgressDialog;
    protected void showConnectingProgressDialog() {

        connectingProgressDialog = new ProgressDialog(ModuleActivity.this);
        connectingProgressDialog.setMessage("Connecting...");
        connectingProgressDialog.setCancelable(false);
        // Cancel has an empty handler, so pressing it only closes the dialog.
        connectingProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        connectingProgressDialog.show();
    }

    protected void showCallbackTipDialog() {
        // Tip offering to open country and phone settings; More shows the explanation, whose OK
        // returns here, so the two dialogs can alternate until the user picks settings or Later.
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.callback_tip)
                .setMessage(R.string.callback_tip_message)
                .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startActivity(new Intent(ModuleActivity.this, CountryAndPhoneActivity.class));
                    }
                })
                .setNegativeButton(R.string.later, null)
                .setNeutralButton(R.string.more, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showAboutCallbackDialog();
                    }
                })
                .show();
        // Recorded as shown as soon as the dialog appears, whatever button is pressed, and
        // recorded again each time More and OK bring it back; it uses the application's prefs
        // rather than the activity field.
        app.prefs.edit().putBoolean("CALLBACK_TIP_SHOWN", true).commit();
    }

    private void showAboutCallbackDialog() {
        // Its only button leads back to the tip dialog rather than simply closing.
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.callback)
                .setMessage(R.string.about_callback)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // return to the tip dialog
                        showCallbackTipDialog();
                    }
                })
                .show();
    }

    //----------------------------------------------------------------------------------------------------
    //  INTERFACE DrawerLayout.DrawerListener METHODS
    //----------------------------------------------------------------------------------------------------
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) { /* stub */ }
    @Override
    public void onDrawerStateChanged(int newState) { /* stub */ }
    @Override
    public void onDrawerClosed(View view) {
        // Posts the stored navigation onto the drawer's message queue and then clears it, so the
        // new screen starts after the close finishes, and a plain close with nothing chosen starts
        // nothing.
        if(pendingRunnable != null) {
            mDrawerLayout.post(pendingRunnable);
            pendingRunnable = null;
        }
    }
    @Override
    public void onDrawerOpened(View drawerView) {
        Logger.d(TAG, "onDrawerOpened");
        // Refreshes avatar and name each time the drawer opens, picking up profile changes made
        // elsewhere.
        prepareDrawerHeader();
    }

    //----------------------------------------------------------------------------------------------------
    //  OVERRIDES
    //----------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only a second press leaves the screen.
        if(mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    //----------------------------------------------------------------------------------------------------
    //  EVENT BUS METHODS
    //----------------------------------------------------------------------------------------------------
    public void onEventMainThread (PwEvents.LoginFailed event) {
        // EventBus calls methods named onEventMainThread on the main thread for registered
        // subscribers, so these handlers touch views directly. A failed login closes any progress
        // dialog and shows a dialog whose only button is Exit.
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
        dismissProgressDialog();
        showLoginFailedDialog();
    }

    public void onEventMainThread (PwEvents.LoginSuccessful event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
        // A successful login closes the progress dialog and redraws the banner to match the new PW
        // status.
        dismissProgressDialog();
        updateConnectionStatusNotification();
    }


    public void onEventMainThread (PwEvents.VoicemailListFetched event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
        Logger.i(TAG, "new vm count: " + Profile.getInstance(this).getVoicemailCount());
        // Rebuilding the drawer rereads the voicemail count from the profile for its row.
        prepareDrawer(mCurrentActive);
    }

    public void onEventMainThread (PwEvents.MaxConnectionsReached event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
        showMaxConnectionsReachedDialog(this, event.message);
    }

    public void onEventMainThread (PwConnection.LoginResponse event) {
        Logger.d(TAG, "onEventMainThread " + event);
        // The connecting dialog closes on any response; a successful response needs nothing more
        // here.
        dismissConnectingProgressDialog();
        if(!event.loginSuccessful) {
            // Incompatible versions end the app through their dialog, failed authentication offers
            // new credentials, max connections reached is shown as such, a user on another device
            // shows nothing and waits to retry, any other code shows the error text.
            switch (event.errorCode) {
                case PwApi.Errors.INCOMPATIBLE_VERSIONS:
                    showIncompatibleVersionsDialog(this, event.message);
                    break;

                case PwApi.Errors.AUTH_FAILED:
                    showAuthenticationFailedDialog();
                    break;

                case PwApi.Errors.MAX_CONNECTIONS_REACHED:
                    showMaxConnectionsReachedDialog(this, event.message);
                    break;

                case PwApi.Errors.USER_USES_OTHER_DEVICE:
                    Logger.w(TAG, "waiting for login timeout to expire to try again...");
                    break;

                default:
                    showPwConnectionErrorDialog(this, event.message);
                    break;
            }

            // After any failure the drawer and banner are redrawn, so the registration flags and
            // the error banner match the new status.
            prepareDrawer(mCurrentActive);
            updateConnectionStatusNotification();
        }
    }

    public void onEventMainThread(Events.CallStateChangedEvent event) {
        Logger.d(TAG, "onEvent Events.CallStateChangedEvent");
            // The session's contact becomes mCurrentActive through prepareDrawer, so later
            // refreshes keep that call row selected; once the call ends and its row is gone,
            // refreshes fall back to the first row.
            int callState = event.getSession().getCallState();

        // Only the calling and disconnected states rebuild the drawer, selecting the row of that call.
        switch (callState) {
            case SipCallSession.InvState.CALLING:
            case SipCallSession.InvState.DISCONNECTED:
                prepareDrawer(event.getSession().getNormalizedRemoteContact());
                break;
            default:
                break;
        }
    }

    public void onEventMainThread (PwEvents.RegistrationUpdated event) {
        Logger.d(TAG, "onEventMainThread " + event);
        // PW registration changes close any retry dialog and redraw the banner.
        dismissConnectingProgressDialog();
        updateConnectionStatusNotification();
    }

    public void onEventMainThread (SipEvents.RegistrationUpdated event) {
        Logger.d(TAG, "onEventMainThread " + event);
        // SIP changes also rebuild the drawer, because the phone row's flag comes from the SIP
        // registration state.
        prepareDrawer(mCurrentActive);
        dismissConnectingProgressDialog();
        updateConnectionStatusNotification();
    }

    public void onEventMainThread (PwEvents.AvatarChangeResponse event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
        dismissProgressDialog();
        // On success the header is reloaded so the new avatar shows; on failure the server's
        // message is inserted into the toast text.
        if(event.success) {
            Toast.makeText(this, R.string.toast_avatar_changed, Toast.LENGTH_SHORT).show();
            prepareDrawerHeader();
        } else {
            Toast.makeText(this, getString(R.string.toast_avatar_change_failed, event.message), Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread (StopAllServicesEvent event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
        // Posted by quit, sign-out and fatal errors; a subscribed screen of this class finishes on
        // it, including the one that posted it.
        dismissProgressDialog();
        this.finish();
    }

    public void onEventMainThread(SipEvents.MissedCall event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
        // Missed calls change the phone row's count.
        updateDrawerNotifications();
    }

    public void onEventMainThread(PwEvents.CallbackFailed event) {
        Logger.d(TAG, "[onEventMainThread PwEvents.CallbackFailed: " + event + " ]");
        // Flag for subclasses recording that this activity has already reported a callback
        // failure.
        callbackErrorReceived = true;
        showCallbackFailedDialog(event);
    }

    public void onEventMainThread(PwEvents.CallerIdSettingsUpdated event) {
        Logger.d(TAG, "[onEventMainThread PwEvents.CallerIdSettingsUpdated]");
        // Closes the progress dialog opened by the caller ID dialog and redraws the banner from
        // the updated settings.
        dismissProgressDialog();
        updateConnectionStatusNotification();
    }



    public void onEventMainThread(PwEvents.CallForwardingSettingsUpdated event) {
        Logger.d(TAG, "[onEventMainThread PwEvents.CallForwardingSettingsUpdated]");
        // Closes the progress dialog opened by the call forwarding dialog and redraws the banner
        // from the updated settings.
        dismissProgressDialog();
        updateConnectionStatusNotification();
    }

    public void onEventMainThread(PwEvents.EnhancedServicesUpdated event) {
        Logger.d(TAG, "[onEventMainThread PwEvents.EnhancedServicesUpdated]");
        // Enhanced services decide whether the caller ID and forwarding banners can appear at all,
        // so the banner is redrawn.
        updateConnectionStatusNotification();
    }

    protected void showCallbackFailedDialog(PwEvents.CallbackFailed event) {
        // While a callback failure dialog is up, later failures only update its builder's message,
        // and a reason of "failure" in any case leaves the earlier message; OK drops the builder,
        // so the next failure shows a dialog again.
        if(callbackErrorDialog != null) {
            // When callbackResponse is present, its reason replaces event.message as the text.
            String message = event.message;
            if (event.callbackResponse != null) message = event.callbackResponse.getReason();
            if (!message.equalsIgnoreCase("failure")) {
                callbackErrorDialog.setMessage(message);
            }
        } else {
            callbackErrorDialog = new AlertDialog.Builder(this, R.style.AlertDialog);
            callbackErrorDialog.setTitle(getString(R.string.callback_failed));
            callbackErrorDialog.setIcon(R.drawable.ic_report_24dp);
            callbackErrorDialog.setCancelable(false);

            String message = event.message;
            if (event.callbackResponse != null)      message = event.callbackResponse.getReason();
            callbackErrorDialog.setMessage(message);

            callbackErrorDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    callbackErrorDialog = null;
                    // Only the ongoing call screen closes itself on OK; other screens stay open.
                    if ( ModuleActivity.this instanceof OngoingCallActivity) {
                        ModuleActivity.this.finish();
                    }
                }});
            callbackErrorDialog.show();
        }
    }


    public void showAuthenticationFailedDialog() {
        // Not cancelable, so one of the two buttons must be chosen; the message is the current PW
        // status message.
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialog);
        alert.setTitle(getString(R.string.couldnt_connect_to_server, "server"));
        alert.setCancelable(false);
        alert.setMessage(app.registrationStatus.getPwStatusMessage());
        alert.setPositiveButton(R.string.change_credentials, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // logout finishes this activity, so the wizard is launched half a second later
                // from a Runnable posted on the header view; mDrawerHeader must exist, which means
                // prepareDrawerHeader has already run.
                ModuleActivity.logout(ModuleActivity.this);
                mDrawerHeader.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(ModuleActivity.this, WizardActivity.class);
                        startActivity(i);
                    }
                }, 500);
            }
        });
        alert.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Storing appQuit makes finishIfLoggedOut close screens later; the event finishes
                // the subscribed screens.
                prefs.edit().putBoolean("appQuit", true).commit();
                mEventBus.post(new StopAllServicesEvent());
                finish();
            }
        });
        alert.show();
    }
    public void showPwConnectionStatusDetailsDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialog);
        alert.setTitle(getString(R.string.couldnt_connect_to_server, "server"));
        alert.setCancelable(false);
        alert.setMessage(app.registrationStatus.getPwStatusMessage());
        // Invalid credentials offer changing them; any other code offers retry, which shows the
        // connecting dialog until a login or registration event dismisses it.
        if(app.registrationStatus.getPwStatusCode() == RegistrationStatus.PwStatus.INVALID_CREDENTIALS) {
            alert.setPositiveButton(R.string.change_credentials, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ModuleActivity.logout(ModuleActivity.this);
                    mDrawerHeader.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(ModuleActivity.this, WizardActivity.class);
                            startActivity(i);
                        }
                    }, 500);
                }
            });
        } else {
            alert.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Posts RetryLogin and shows the connecting dialog, which stays up until a
                    // login response or registration event dismisses it, or until Cancel closes
                    // it.
                    ModuleActivity.this.mEventBus.post(new PwEvents.RetryLogin());
                    showConnectingProgressDialog();
                }
            });
        }
        alert.setNegativeButton(R.string.cancel, null);
        alert.show();
    }

    public void showSipConnectionStatusDetailsDialog() {
        // Both branches below set the message again, so this first value is replaced either way.
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialog);
        alert.setTitle(R.string.softphone_not_registered);
        alert.setCancelable(false);
        alert.setMessage(app.registrationStatus.getSipStatusMessage());
        // SIP forbidden on mobile data shows a checkbox to allow it; OK restarts the SIP stack only
        // when that preference is true (true if never set).
        if(app.registrationStatus.getSipStatusCode() == RegistrationStatus.SipStatus.UNREGISTERED_FORBIDDEN_ON_MOBILE) {
            alert.setMessage(R.string.sip_disabled_on_mobile);

            LayoutInflater inflater = LayoutInflater.from(this);
            View dialog = inflater.inflate(R.layout.view_sip_status_dialog, null);

            final CheckBox dontShowAgain = (CheckBox) dialog.findViewById(R.id.view_sip_status_dont_show_again);
            dontShowAgain.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stores the checkbox state under the key that decides whether
                    // updateConnectionStatusNotification shows the SIP not registered banner.
                    prefs.edit().putBoolean("SHOW_SIP_OVER_MOBILE_WARNING", dontShowAgain.isChecked()).commit();
                }
            });
            dontShowAgain.setVisibility(View.GONE);

            final CheckBox enable = (CheckBox) dialog.findViewById(R.id.view_sip_status_enable);
            enable.setVisibility(View.GONE);
            enable.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The enable checkbox stores sipOverMobile, which the OK button reads next.
                    prefs.edit().putBoolean("sipOverMobile", enable.isChecked()).commit();
                }
            });
            enable.setVisibility(View.VISIBLE);

            alert.setView(dialog);
            alert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Defaults to true, so with no stored value OK still restarts the stack;
                    // unchecking the box stores false, and OK then does nothing.
                    boolean sipOverMobile = prefs.getBoolean("sipOverMobile", true);
                    if(sipOverMobile) {
                        mEventBus.post(new SipEvents.RestartStack());
                        showConnectingProgressDialog();
                    }
                }
            });
        } else {
            alert.setMessage(app.registrationStatus.getSipStatusMessage());
            alert.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ModuleActivity.this.mEventBus.post(new SipEvents.RestartStack());
                    // Retry restarts the SIP stack as OK does in the mobile branch, but without
                    // the preference check.
                    showConnectingProgressDialog();
                }
            });
            alert.setNegativeButton(R.string.cancel, null);
        }
        alert.show();
    }

    private void showCallerIdBlockedDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.caller_id_blocked)
                .setMessage(R.string.caller_id_blocked)
                .setPositiveButton(R.string.disable_caller_id_blocking, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The progress dialog stays until CallerIdSettingsUpdated closes it. The
                        // preference is cleared at once, before any answer, so the banner stops
                        // counting caller ID as blocked.
                        showProgressDialog(getString(R.string.updating_caller_id_settings));
                        prefs.edit().putBoolean("BLOCK_CALLER_ID", false).commit();
                        EventBus.getDefault().post(new PwEvents.BlockCallerId(false, false));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showCallerIdBlockedAndCallForwardingEnabledDialog() {
        // Information only: neither setting is changed from this dialog.
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.caller_id_blocked_call_forwarding_enabled)
                .setMessage(R.string.caller_id_blocked_and_call_forwarding_enabled)
                .setNeutralButton(R.string.ok, null)
                .show();
    }

    private void showCallForwardingEnabledDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.caller_id_blocked)
                .setMessage(R.string.call_forwarding_enabled)
                .setPositiveButton(R.string.disable_call_forwarding, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The progress dialog stays until CallForwardingSettingsUpdated closes it;
                        // the preference is cleared at once, so the banner stops counting
                        // forwarding as enabled.
                        showProgressDialog(getString(R.string.updating_call_forwarding_settings));
                        prefs.edit().putBoolean("CALL_FORWARDING_ENABLED", false).commit();
                        EventBus.getDefault().post(new PwEvents.SetCallForwardingEnabled(false));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    void showLoginFailedDialog() {

        // Not cancelable; Exit marks the profile logged out, stops services and finishes. The
        // static overload with a message builds a different dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialog);
        alert.setTitle("Login Failed");
        alert.setCancelable(false);
        alert.setIcon(R.drawable.ic_warning_amber_24dp);
        alert.setMessage("Your credentials have changed. Open settings?");
        alert.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Profile.getInstance(ModuleActivity.this).setLoggedOut(true).save();
                mEventBus.post(new StopAllServicesEvent());
                finish();
            }
        });
        alert.show();
    }

    public void showProgressDialog(String text) {

        // Reuses one dialog: an open one is closed and shown again with the new text, so
        // back-to-back calls never leave two dialogs up.
        if(mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        if(mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        mProgressDialog.setMessage(text);
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        // Does nothing when no dialog was ever created or it is already closed, so event handlers
        // can call it without checks.
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    //----------------------------------------------------------------------------------------------------
    //  INTERFACE AdapterView.OnItemClickListener METHODS
    //----------------------------------------------------------------------------------------------------
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition goes through the list's adapter, which accounts for the header; the
        // header is not selectable, so clicks land on row items.
        final SimpleDrawerItem item = (SimpleDrawerItem) parent.getItemAtPosition(position);
        switch (item.getId()) {
            case MENU_GLOCOM:
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        startActivity(MainActivity.getLaunchIntent(ModuleActivity.this));
                    }};
                break;
            case MENU_PHONE:
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        startActivity(PhoneActivity.getLaunchIntent(ModuleActivity.this));
                    }
                };
                break;

            case MENU_SETTINGS:
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        startActivity(SettingsActivity.getLaunchIntent(ModuleActivity.this));
                    }
                };
                break;
            case MENU_VOICEMAIL:
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        startActivity(VoicemailActivity.getLaunchIntent(ModuleActivity.this));
                    }
                };
                break;
            default:
                // any other item is an active call session
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "clicked call session " + item.getCallSession().getCallId());
                        startActivity(OngoingCallActivity.showOngoingCall(ModuleActivity.this, item.getCallSession()));
                    }
                };
                break;

        }

        // Closing the drawer leads to onDrawerClosed, which posts the Runnable chosen above; if
        // this activity is not the drawer listener at that point, nothing starts.
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    public static void showQuitDialog(final Activity activity) {
        Logger.d(TAG, "showQuitDialog");
        // Static so any activity can show it. Quit stores appQuit, posts StopAllServicesEvent and
        // finishes the given activity; Sign out calls logout; Cancel only closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.AlertDialog);
        alert.setTitle(R.string.dialog_title_quit);
        alert.setCancelable(false);
        alert.setMessage(R.string.dialog_message_quit);

        alert.setPositiveButton(R.string.dialog_button_quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.d(TAG, "*** Quitting application ***");

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                prefs.edit().putBoolean("appQuit", true).commit();

                EventBus.getDefault().post(new StopAllServicesEvent());
                activity.finish();
            }
        });

        alert.setNeutralButton(R.string.dialog_button_sign_out, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.d(TAG, "*** Signing out ***");
                logout(activity);
            }
        });

        alert.setNegativeButton(R.string.dialog_button_cancel, null);
        alert.show();
    }

    private static void logout(Activity activity) {
        // Marks the profile logged out and saves it, so finishIfLoggedOut closes screens
        // afterward.
        Profile.getInstance(activity).setLoggedOut(true).save();
        PackageManager pm = activity.getApplicationContext().getPackageManager();
        ComponentName externalCallIntentHandlerActivity = new ComponentName("com.zenvavan.communicatorgo", "com.zenvavan.communicatorgo.ui.phone.call.ExternalCallIntentHandlerActivity");
        // Disables the two components named here without killing the process, so they stay off
        // until something enables them again; the package and class names are literal strings and
        // must match the manifest.
        pm.setComponentEnabledSetting(externalCallIntentHandlerActivity, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        ComponentName outgoingCallReceiver = new ComponentName("com.zenvavan.communicatorgo", "com.zenvavan.communicatorgo.receiver.OutgoingCallReceiver");
        pm.setComponentEnabledSetting(outgoingCallReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        // Stops services and closes the activity; unlike Quit, no appQuit flag is stored.
        EventBus.getDefault().post(new StopAllServicesEvent());
        activity.finish();
    }

    public static void showQuitDisabledDialog(final Context context) {
        Logger.d(TAG, "showQuitDisabledDialog");

        // Shown instead of the quit dialog while calls are active; it only informs, with a single
        // OK.
        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.AlertDialog);
        alert.setTitle(R.string.dialog_title_quit);
        alert.setCancelable(false);
        alert.setMessage(R.string.dialog_message_quit_defered);
        alert.setNeutralButton(R.string.dialog_button_ok, null);
        alert.show();
    }

    public static void showMaxConnectionsReachedDialog(final Context context, String message) {
        Logger.d(TAG, "showMaxConnectionsReachedDialog");

        // Title and icon mark a login error; the server's message is shown as given.
        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.AlertDialog);
        alert.setTitle(R.string.login_error);
        alert.setIcon(R.drawable.ic_error_24dp);
        alert.setCancelable(false);
        alert.setMessage(message);
        alert.setNeutralButton(R.string.ok, null);
        alert.show();
    }

    public static void showLoginFailedDialog(final Context context, String message) {
        Logger.d(TAG, "showLoginFailedDialog");

        // Builds the same dialog as showMaxConnectionsReachedDialog apart from the log tag; this
        // static overload takes the message, unlike the instance showLoginFailedDialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.AlertDialog);
        alert.setTitle(R.string.login_error);
        alert.setIcon(R.drawable.ic_error_24dp);
        alert.setCancelable(false);
        alert.setMessage(message);
        alert.setNeutralButton(R.string.ok, null);
        alert.show();
    }

    public static void showIncompatibleVersionsDialog(final Activity activity, String message) {
        Logger.d(TAG, "showIncompatibleVersionsDialog");

        AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.AlertDialog);
        alert.setTitle(R.string.dialog_title_login_error);
        alert.setIcon(R.drawable.ic_error_24dp);
        alert.setCancelable(false);
        alert.setMessage(message);
        // OK is the only way out, and it quits the app as the Quit dialog does, storing appQuit
        // and posting StopAllServicesEvent.
        alert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                prefs.edit().putBoolean("appQuit", true).commit();

                EventBus.getDefault().post(new StopAllServicesEvent());
                activity.finish();
            }
        });
        alert.show();
    }

    public static void showPwConnectionErrorDialog(final Context context, String message) {
        Logger.d(TAG, "showPwConnectionErrorDialog");

        // The title is the connection error string filled with the word server.
        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.AlertDialog);
        alert.setTitle(context.getString(R.string.pw_connection_error, "server"));
        alert.setIcon(R.drawable.ic_error_24dp);
        alert.setCancelable(false);
        alert.setMessage(message);
        alert.setNeutralButton(R.string.ok, null);
        alert.show();
    }

    private void toogleMenu() {
        // Same toggle as the home button in onOptionsItemSelected, driven here by the hardware
        // Menu key.
        if(mDrawerLayout.isDrawerOpen(mMainDrawer))
            mDrawerLayout.closeDrawer(mMainDrawer);
        else
            mDrawerLayout.openDrawer(mMainDrawer);
    }

    /**
     * Marker event with no fields, posted when the hardware Search key is released.
     */
    public static class SearchButtonClickedEvent {

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        // Menu and Search are consumed here and return true; other keys go to the default
        // handling.
        if(keyCode == KeyEvent.KEYCODE_MENU ) {
            toogleMenu();
        } else if(keyCode == KeyEvent.KEYCODE_SEARCH) {
            mEventBus.post(new SearchButtonClickedEvent());
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    //----------------------------------------------------------------------------------------------------
    //  INTERFACE View.OnClickListener METHODS
    //----------------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_main_drawer_quit:
                // Quitting is refused while calls are active: the disabled dialog explains this
                // instead of offering quit or sign out.
                if(!SipService.getActiveCalls().isEmpty()){
                    showQuitDisabledDialog(this);
                }else showQuitDialog(this);
                break;
        }
    }

    protected void changeActionBarColor(int color) {
        // Wraps the colour in a one-layer LayerDrawable before setting it as the action bar
        // background; title display is switched off and back on, which leaves the title shown.
        Drawable colorDrawable = new ColorDrawable(color);
        LayerDrawable ld = new LayerDrawable(new Drawable[] { colorDrawable });
        getSupportActionBar().setBackgroundDrawable(ld);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    protected void updateConnectionStatusNotification() {
        Logger.d(TAG, "--- updateConnectionStatusNotification ---");
        // Rebuilds the banner from scratch: removing all views first means repeated calls never
        // stack banners, and at most one is added.
        if(mNotifContainer == null) {
            Logger.w(TAG, "not updating notif area, null");
            return;
        }
        mNotifContainer.removeAllViews();
        View statusInfo = null;
        // When the app reports no connection, a waiting view is shown whatever the status codes
        // say.
        if(!app.isConnected()) {
            statusInfo = LayoutInflater.from(this).inflate(R.layout.view_waiting, mNotifContainer, false);

        } else {
            int pwStatusCode = app.registrationStatus.getPwStatusCode();
            int sipStatusCode = app.registrationStatus.getSipStatusCode();
            // Missing preferences default to showing the SIP warning, with caller ID not blocked
            // and forwarding off.
            boolean showSipOverMobileWarning = prefs.getBoolean("SHOW_SIP_OVER_MOBILE_WARNING", true);
            boolean callerIdBlockingEsEnabled = PbxwareConfig.getInstance(this).isEnhancedServiceEnabled("callerid");
            boolean callForwardingEsEnabled = PbxwareConfig.getInstance(this).isEnhancedServiceEnabled("call_forward");
            // A stored setting counts only when its enhanced service is enabled; for example,
            // BLOCK_CALLER_ID true with the callerid service disabled leaves callerIdBlocked
            // false.
            boolean callerIdBlocked = callerIdBlockingEsEnabled && prefs.getBoolean("BLOCK_CALLER_ID", false);
            boolean callForwardingEnabled = callForwardingEsEnabled && prefs.getBoolean("CALL_FORWARDING_ENABLED", false);

            Logger.i(TAG, "pw status code: " + pwStatusCode + " msg: " + app.registrationStatus.getPwStatusMessage());
            Logger.i(TAG, "sip status code: " + sipStatusCode + " msg: " + app.registrationStatus.getSipStatusMessage());

            // First match wins, in this order: PW registering, PW not registered, SIP registering,
            // SIP not registered with the warning on, caller ID blocked with forwarding, caller ID
            // blocked alone, forwarding alone; if none match, no banner is shown. Example: both
            // registered, BLOCK_CALLER_ID true with its service enabled, forwarding off gives the
            // caller ID blocked banner. With SIP unregistered but SHOW_SIP_OVER_MOBILE_WARNING
            // false, the SIP branch is skipped and the settings checks decide.
            if (pwStatusCode == RegistrationStatus.PwStatus.REGISTERING) {
                Logger.i(TAG, "Showing pw registering...");

                statusInfo = LayoutInflater.from(this).inflate(R.layout.view_waiting, mNotifContainer, false);
                TextView message = (TextView) statusInfo.findViewById(R.id.view_waiting_message);
                message.setText(getString(R.string.pw_registering, "server"));

            } else if (pwStatusCode != RegistrationStatus.PwStatus.REGISTERED) {
                Logger.i(TAG, "Showing pw not registered");

                statusInfo = LayoutInflater.from(this).inflate(R.layout.view_error_with_message, mNotifContainer, false);
                TextView message = (TextView) statusInfo.findViewById(R.id.view_error_with_message_message);
                TextView action = (TextView) statusInfo.findViewById(R.id.view_error_with_message_action);
                message.setText(getString(R.string.couldnt_connect_to_server, "server"));
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPwConnectionStatusDetailsDialog();
                    }
                });

            } else if (sipStatusCode == 100 || sipStatusCode == RegistrationStatus.SipStatus.REGISTERING) {
                Logger.i(TAG, "Showing sip registering...");

                statusInfo = LayoutInflater.from(this).inflate(R.layout.view_waiting, mNotifContainer, false);
                ((TextView)statusInfo.findViewById(R.id.view_waiting_message)).setText(R.string.sip_registering);

            } else if (sipStatusCode != RegistrationStatus.SipStatus.REGISTERED && showSipOverMobileWarning) {
                Logger.i(TAG, "Showing sip not registered");

                statusInfo = LayoutInflater.from(this).inflate(R.layout.view_error_with_message, mNotifContainer, false);
                TextView message = (TextView) statusInfo.findViewById(R.id.view_error_with_message_message);
                TextView action = (TextView) statusInfo.findViewById(R.id.view_error_with_message_action);
                message.setText(R.string.softphone_not_registered);
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSipConnectionStatusDetailsDialog();
                    }
                });

            } else if (callerIdBlocked && callForwardingEnabled) {
                Logger.i(TAG, "Showing caller ID blocked and call forwarding enabled");

                statusInfo = LayoutInflater.from(this).inflate(R.layout.view_error_with_message, mNotifContainer, false);
                TextView message = (TextView) statusInfo.findViewById(R.id.view_error_with_message_message);
                TextView action = (TextView) statusInfo.findViewById(R.id.view_error_with_message_action);
                message.setText(R.string.caller_id_blocked_call_forwarding_enabled);
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCallerIdBlockedAndCallForwardingEnabledDialog();
                    }
                });

            } else if (callerIdBlocked) {
                Logger.i(TAG, "Showing caller ID blocked");

                statusInfo = LayoutInflater.from(this).inflate(R.layout.view_error_with_message, mNotifContainer, false);
                TextView message = (TextView) statusInfo.findViewById(R.id.view_error_with_message_message);
                TextView action = (TextView) statusInfo.findViewById(R.id.view_error_with_message_action);
                message.setText(R.string.caller_id_blocked);
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCallerIdBlockedDialog();
                    }
                });

            } else if (callForwardingEnabled) {
                Logger.i(TAG, "Showing call forwarding enabled");

                statusInfo = LayoutInflater.from(this).inflate(R.layout.view_error_with_message, mNotifContainer, false);
                TextView message = (TextView) statusInfo.findViewById(R.id.view_error_with_message_message);
                TextView action = (TextView) statusInfo.findViewById(R.id.view_error_with_message_action);
                message.setText(R.string.call_forwarding_enabled);
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCallForwardingEnabledDialog();
                    }
                });

            }

            }
            // statusInfo stays null only when no branch matched.
            if (statusInfo != null) mNotifContainer.addView(statusInfo);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items; the drawer toggle's invalidations rebuild the menu through here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Logger.d(TAG, "onOptionsItemSelected");
        boolean result;

        switch (item.getItemId())
        {
            case android.R.id.home:

                Logger.i(TAG, "android.R.id.home");
                // The home button toggles the drawer the same way the Menu key does; other items
                // go to the default handling.
                if(mDrawerLayout.isDrawerOpen(mMainDrawer))
                    mDrawerLayout.closeDrawer(mMainDrawer);
                else
                    mDrawerLayout.openDrawer(mMainDrawer);


                result = true;
                break;


            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

        // Cancelled or failed results are ignored for all three requests, and super runs in every
        // case.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_TAKE_PHOTO) {

                Logger.i(TAG, "REQUEST_TAKE_PHOTO mCurrentPhotoPath=" + mCameraPhotoPath);

                // The camera wrote to mCameraPhotoPath, so a file Uri is built from that path
                // instead of reading data.
                cropImage(Uri.parse("file://" + mCameraPhotoPath));
            }
            if (requestCode == REQUEST_PICK_PHOTO) {
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setCancelable(false);
                progress.setMessage("Processing image...");
                progress.show();

                // The picked content Uri is copied into a temp file first and the copy is cropped;
                // the progress dialog stays up until the copy ends, whether it succeeds or fails.
                ImagesUtils.copyImageToTempDir(this, data.getData(), new ImagesUtils.CopyImageListener() {
                    @Override
                    public void onDone(Uri destinationFileUri) {
                        progress.cancel();
                        cropImage(destinationFileUri);
                    }

                    @Override
                    public void onError(String message) {
                        progress.dismiss();
                        Toast.makeText(app, R.string.error_processing_image, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // The crop wrote to mCroppedImageUri, which was set when cropImage started it.
            if (requestCode == Crop.REQUEST_CROP) {
                resizeImage(mCroppedImageUri);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void resizeImage(Uri imageUri) {
        // A null Uri, meaning no crop was started in this activity instance, shows a toast instead
        // of resizing.
        if (imageUri == null) {
            Toast.makeText(this, R.string.cant_use_selected_image, Toast.LENGTH_SHORT).show();
        } else {
            Logger.d(TAG, "resizeImage imageUri=" + imageUri.toString());

            final ProgressDialog progress = new ProgressDialog(this);
            progress.setCancelable(false);
            progress.setMessage("Resizing image...");
            progress.show();
            ImagesUtils.resizeImage(this, imageUri, new ImagesUtils.ResizeImageListener() {
                @Override
                public void onDone(Uri destinationFileUri) {
                    progress.dismiss();
                    // The resized file's Uri, as a string, is what setNewAvatar sends for upload.
                    setNewAvatar(destinationFileUri.toString());
                }

                @Override
                public void onError(String message) {
                    progress.dismiss();
                    Toast.makeText(app, R.string.error_processing_image, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void setNewAvatar(String uriStr) {
        // The progress dialog stays open until AvatarChangeResponse arrives and dismisses it; the
        // upload itself is left to whatever handles ChangeAvatar on the bus.
        showProgressDialog(getString(R.string.uploading_new_avatar));
        mEventBus.post(new PwEvents.ChangeAvatar(uriStr));
    }

    private void cropImage(Uri inputUri) {
        Logger.d(TAG, "cropImage inputUri=" + inputUri);

        // The name starts with the current time to the second followed by _cropped_, and
        // createTempFile appends its own unique part and .jpg, so two crops in the same second
        // still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_cropped_";
        File storageDir = new File(ModuleActivity.this.getFilesDir() + "/my_avatars");
        // Result ignored; if the folder can't be created createTempFile throws, no crop starts and
        // the user is told.
        storageDir.mkdirs();
        try {
            File image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
            // Stored in the field so that onActivityResult can find the output once
            // Crop.REQUEST_CROP returns.
            mCroppedImageUri = Uri.parse("file://" + image.getAbsolutePath());
            // asSquare fixes a 1:1 crop area, and the crop activity reports back to this
            // activity's onActivityResult.
            Crop.of(inputUri, mCroppedImageUri).asSquare().start(ModuleActivity.this);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_processing_image, Toast.LENGTH_SHORT).show();
        }
    }
}
