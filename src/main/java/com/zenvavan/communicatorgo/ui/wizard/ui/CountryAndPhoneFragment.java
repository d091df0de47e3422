/*
 * Collects the user's country and phone numbers, either as a setup-wizard step or as a standalone
 * settings screen, and saves them to the app profile and to the server. Being created with or
 * without arguments picks the mode: wizard mode shows the title and Prev/Finish buttons, while
 * standalone mode uses an options-menu Save item that is enabled by the needsValidation flag. The
 * country comes from a picker activity or from reverse-geocoding the last known location once the
 * location client connects. Extra numbers live in a shared list shown by a swipe- and drag-enabled
 * RecyclerView. Saving posts SetPhoneNumbers on the EventBus, and only a successful
 * SetPhoneNumbersResponse leads to saveSettings, which writes the profile and then shows a toast
 * or finishes the wizard.
 */
package com.zenvavan.communicatorgo.ui.wizard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.ui.wizard.CountriesActivity;
import com.zenvavan.communicatorgo.ui.wizard.WizardActivity;
import com.zenvavan.communicatorgo.ui.wizard.WizardFragment;
import com.zenvavan.communicatorgo.utils.LocationUtils;
import com.zenvavan.communicatorgo.utils.Logger;
import com.zenvavan.communicatorgo.utils.PhoneNumberUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click listener, location-client callback target, list item click listener and
 * drag starter for the phone list adapter, so all these paths share the fields below.
 */
public class CountryAndPhoneFragment extends WizardFragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        AdapterView.OnItemClickListener, OnStartDragListener {

    public static final String TAG = CountryAndPhoneFragment.class.getSimpleName();

    /**
     * Request code handed to startResolutionForResult when the location client connection fails
     * with a resolution available.
     */
    private final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    private ProgressDialog mProgressDialog;

    protected GoogleApiClient mGoogleApiClient;

    private EditText mSimPhone;
    /**
     * The profile's phone number as loaded in onActivityCreated; the text watcher compares the
     * field against it to tell whether the Save item should be enabled.
     */
    private String mSimPhoneNumber;

    private TextView mTitle;
    private TextView mCounry;
    private TextView mAddNumberBtn;

    TextView mDetectCountryBtn;

    private View mBottomNavButtons;

    private RecyclerView recyclerView;
    private PhoneNumbersAdapter mAdapter;

    private App mApp;
    private ItemTouchHelper itemTouchHelper;

    /**
     * Stays true unless onCreate finds arguments; it hides the title and bottom buttons, turns on
     * the options menu and picks toast versus finishSetup in saveSettings.
     */
    private boolean mStandAlone = true;
    int prevLength = 0;

    /**
     * Country code currently in use, first read from the profile and then replaced by the picker
     * or by detection; used to format, validate and save the SIM number.
     */
    private String mSimCountryCode;

    /**
     * Request code that routes the CountriesActivity result in onActivityResult.
     */
    private static final int PICK_COUNTRY = 3733;
    /**
     * Backing list for the phone list; it is passed to the adapter and modified in place by the
     * event handlers, which then notify the adapter.
     */
    private List<PhoneNumber> mPhoneNumbers = new ArrayList<>();

    private View mInfoButton;
    static final String EXTRA_PREVIOUS_FRAGMENT = TAG + ".EXTRA_PREVIOUS_FRAGMENT";
    /**
     * Simple class name of the wizard step to return to; the Prev button prefixes it with this
     * package to rebuild that fragment.
     */
    String previousFragment;
    /**
     * Enables the Save menu item in onPrepareOptionsMenu; set when the number, country or list
     * changes and cleared after a successful server save.
     */
    boolean needsValidation;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Copies the tapped list entry's number into the SIM field, refreshes the Finish button
        // and marks the change for saving.
        Logger.d(TAG, "[onItemClick position=" + position + "]");
        PhoneNumber phoneNumber = (PhoneNumber) parent.getItemAtPosition(position);
        mSimPhone.setText(phoneNumber.phoneNumber);
        setFinishButtonEnabled(isCompleted());
        needsValidation = true;
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter from a drag handle; because long-press drag is disabled this is
        // the way a drag starts, and a possible reorder is treated as a change to save.
        itemTouchHelper.startDrag(viewHolder);
        updateOptionsMenu(true);
    }

    /**
     * Number-and-label pair that can travel in a Parcel; writeToParcel and the Parcel constructor
     * must handle the two strings in the same order.
     */
    public static class PhoneNumber implements Parcelable {

        public String phoneNumber;
        public String label;

        public PhoneNumber(String phoneNumber, String label) {
            this.phoneNumber = phoneNumber;
            this.label = label;
        }

        /**
         * Reads phoneNumber and then label, matching the write order in writeToParcel.
         */
        public PhoneNumber(Parcel in) {
            phoneNumber = in.readString();
            label = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(phoneNumber);
            dest.writeString(label);
        }

        /**
         * Required by the Parcelable contract so the framework can rebuild single items and
         * arrays.
         */
        @SuppressWarnings("unused")
        public static final Parcelable.Creator<PhoneNumber> CREATOR = new Parcelable.Creator<PhoneNumber>() {
            @Override
            public PhoneNumber createFromParcel(Parcel in) {
                return new PhoneNumber(in);
            }

            @Override
            public PhoneNumber[] newArray(int size) {
                return new PhoneNumber[size];
            }
        };

        @Override
        public String toString() {
            return "PhoneNumber [phoneNumber=" + phoneNumber + ", label=" + label + "]";
        }

    }

    /**
     * DialogFragment that displays a supplied error dialog.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        /**
         * onCreateDialog returns this field unchanged, so setDialog must be called before the
         * fragment is shown.
         */
        private Dialog mDialog = null;

        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return mDialog;
        }
    }

    protected synchronized void buildGoogleApiClient() {
        // Built in onActivityCreated and connected in onStart; this fragment receives both the
        // connection and the failure callbacks.
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    /**
     * Factory for creating {@link CountryAndPhoneFragment} instance.
     *
     * @return A new instance of fragment {@link CountryAndPhoneFragment}.
     */
    public static Fragment newInstance(String previousFragment) {
        // Always sets arguments, so fragments from this factory run in wizard mode even when
        // previousFragment is null.
        Logger.d(TAG, "newInstance previousFragment=" + previousFragment);
        Bundle args = new Bundle();
        args.putString(EXTRA_PREVIOUS_FRAGMENT, previousFragment);

        Fragment fragment = new CountryAndPhoneFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");
        // Any arguments bundle, even one without the key, switches the fragment to wizard mode.
        if (getArguments() != null) {
            previousFragment = getArguments().getString(EXTRA_PREVIOUS_FRAGMENT);
            mStandAlone = false;
        }

        mActivity = getActivity();
        // Only wizard mode casts the host to WizardActivity, which the Prev button and finishSetup
        // rely on.
        if (!mStandAlone) {
            activity = (WizardActivity) mActivity;
        }
        Logger.d(TAG, "mStandAlone=" + mStandAlone);
        // The Save menu exists only in standalone mode; wizard mode saves through the Finish
        // button.
        setHasOptionsMenu(mStandAlone);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_country_and_phone, container, false);

        mTitle = (TextView) rootView.findViewById(android.R.id.title);
        mCounry = (TextView) rootView.findViewById(R.id.fragment_country_and_phone_country);

        mDetectCountryBtn = (TextView) rootView.findViewById(R.id.fragment_country_and_phone_detectCountryBtn);

        // phone widgets
        recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_country_and_phone_phone_recycler_view);
        mAddNumberBtn = (TextView) rootView.findViewById(R.id.fragment_country_and_phone_phone_addNumberButton);

        mBottomNavButtons = rootView.findViewById(R.id.bottom_nav_buttons);

        mInfoButton = rootView.findViewById(R.id.fragment_country_and_phone_phone_info);
        mSimPhone = (EditText) rootView.findViewById(R.id.fragment_country_and_phone_sim_number);
        prevButton = (Button) rootView.findViewById(R.id.prev_button);

        nextButton = ((Button) rootView.findViewById(R.id.next_button));
        // Finish starts disabled; onResume and the change handlers enable it through
        // setFinishButtonEnabled once isCompleted holds.
        nextButton.setText(R.string.finish);
        nextButton.setEnabled(false);

        // Standalone mode has no wizard title or Prev/Finish navigation.
        if (mStandAlone) {
            mTitle.setVisibility(View.GONE);
            mBottomNavButtons.setVisibility(View.GONE);
        }

        View locationInfo = rootView.findViewById(R.id.fragment_country_and_phone_location_info);
        View simInfo = rootView.findViewById(R.id.fragment_country_and_phone_sim_info);

        locationInfo.setOnClickListener(this);
        simInfo.setOnClickListener(this);
        return rootView;
    }

    /**
     * Called when the fragment becomes visible.
     */
    @Override
    public void onStart() {
        // onActivityCreated has already built the client by now; the result arrives in onConnected
        // or onConnectionFailed.
        super.onStart();
        // Connect to the location services client
        mGoogleApiClient.connect();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        // Recomputes the Finish state when returning, for example after the country picker closes.
        setFinishButtonEnabled(isCompleted());
    }

    /**
     * Called when the fragment is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Disconnecting the client invalidates it.
        if (mGoogleApiClient.isConnected()) {
            // Disconnects only a connected client; onStart connects it again.
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        // Pairs with the register call in onActivityCreated so events stop reaching a destroyed
        // fragment; the progress dialog is dismissed so it does not outlive the fragment.
        EventBus.getDefault().unregister(this);
        dismissProgressDialogg();
        super.onDestroy();
    }

    // ==================================================================================================
    // Options menu related start
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.country_and_phone, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs after each supportInvalidateOptionsMenu or invalidateOptionsMenu call, so the Save
        // item mirrors needsValidation.
        MenuItem save = menu.findItem(R.id.menu_country_and_phone_save);
        save.setEnabled(needsValidation);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_country_and_phone_save:
                // Nothing happens unless there is an unsaved change and the input passes
                // preValidate.
                if (needsValidation) {
                    if (preValidate()) {
                        // save settings
                        showProgressDialog(getString(R.string.updating_phone_numbers));
                        // The server reply arrives as SetPhoneNumbersResponse, which cancels the
                        // dialog and on success calls saveSettings and clears needsValidation.
                        EventBus.getDefault().post(new PwEvents.SetPhoneNumbers(mPhoneNumbers));
                        // Writes number and formatted number now; the country code is stored only
                        // later by saveSettings.
                        mApp.profile.setPhoneNumber(mSimPhone.getText().toString())
                                .setFormattedPhoneNumber(PhoneNumberUtils.formatNumber(mSimPhone.getText().toString(),
                                        mSimCountryCode)).save();

                        Logger.i(TAG, "mSimPhone: " + mSimPhone.getText().toString());
                        Logger.i(TAG, "mSimPhone profile: " + mApp.profile.getPhoneNumber());
                    }
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * updates options menu validation status
     *
     * @param needsValidation true if save should be enabled, false otherwise
     */
    private void updateOptionsMenu(boolean needsValidation) {
        // Sets the flag and asks the host to rebuild its menu so the Save item changes state.
        this.needsValidation = needsValidation;
        getActivity().supportInvalidateOptionsMenu();
    }

    // Options menu related end
    // ==================================================================================================

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d(TAG, "onActivityCreated");
        // The App instance holds the profile, prefs and registration status read below;
        // registering on the EventBus here is undone in onDestroy.
        mApp = (App) getActivity().getApplication();

        // register for EventBus
        EventBus.getDefault().register(this);

        // Prev stays disabled here; in this file nothing enables it again.
        prevButton.setEnabled(false);

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        mDetectCountryBtn.setOnClickListener(this);
        mAddNumberBtn.setOnClickListener(this);
        mCounry.setOnClickListener(this);

        mInfoButton.setOnClickListener(this);
        // The raw profile number is shown unless the useE164Formatting preference is set, in which
        // case the stored formatted number replaces it.
        mSimPhone.setText(mApp.profile.getPhoneNumber());
        if (mApp.prefs.getBoolean("useE164Formatting", false)) {
            mSimPhone.setText(mApp.profile.getFormattedNumber());
        }

        mSimCountryCode = mApp.profile.getCountryCode();
        mSimPhoneNumber = mApp.profile.getPhoneNumber();
        Logger.i(TAG, "number: " + mApp.profile.getPhoneNumber());
        Logger.i(TAG, "formatted number: " + mApp.profile.getFormattedNumber());
        Logger.i(TAG, "country code: " + mApp.profile.getCountryCode());

        // Typing re-evaluates completeness in wizard mode and compares the text with the number
        // loaded above to decide whether Save is enabled.
        mSimPhone.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mStandAlone) {
                    setFinishButtonEnabled(isCompleted());
                }

                // Restoring the original text, for example after typing and deleting a digit,
                // turns the Save item off again.
                needsValidation = !mSimPhoneNumber.equals(s.toString());
                mActivity.invalidateOptionsMenu();
            }
        });

        // Shows the stored country as display name plus code, for example "FR" becomes "France
        // (FR)" under an English default locale; an empty code leaves the label as laid out.
        if (!mSimCountryCode.isEmpty()) {
            mCounry.setText(new Locale("", mSimCountryCode).getDisplayCountry() + " (" + mSimCountryCode + ")");
        }

        // Must come before onStart, which connects this client.
        buildGoogleApiClient();

        initRecyclerView();

        Logger.i(TAG, "pw registered: " + mApp.registrationStatus.isPwRegistered());
        // Asks for the server's numbers only for a registered user; the list is filled in the
        // GotMobilePhones handler.
        if (mApp.registrationStatus.isPwRegistered()) {
            EventBus.getDefault().post(new PwEvents.GetMobilePhones());
        }

        // Without a phone radio the SIM field is hidden, and isCompleted and preValidate skip the
        // number checks.
        if (!mApp.hasPhoneRadio()) {
            getView().findViewById(R.id.fragment_country_and_phone_simNumberWrapper).setVisibility(View.GONE);
        }
    }

    private void initRecyclerView() {
        Logger.d(TAG, "initRecyclerView");
        // The adapter receives the shared list and this fragment as its drag-start listener.
        mAdapter = new PhoneNumbersAdapter(mActivity, mPhoneNumbers, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        // Allows vertical drags to reorder and right swipes to remove; other directions are
        // ignored.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                        ItemTouchHelper.RIGHT) {

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        Log.d(TAG, "onMove");
                        // Passes the from and to positions to the adapter, which moves the item in
                        // the list; returning true accepts the move.
                        mAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                        return true;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                        int position = viewHolder.getAdapterPosition();
                        Log.d(TAG, "onSwiped position: " + position);

                        // Removes the swiped entry through the adapter and marks the list as
                        // changed for Save.
                        mAdapter.onItemDismiss(position);
                        updateOptionsMenu(true);
                    }

                    @Override
                    public boolean isLongPressDragEnabled() {
                        return false;
                    }

                    @Override
                    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                        // Lets the view holder highlight itself while it is being dragged or
                        // swiped; idle states are skipped.
                        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                                ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                                itemViewHolder.onItemSelected();
                            }
                        }

                        super.onSelectedChanged(viewHolder, actionState);
                    }

                    @Override
                    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        // Called when the drag or swipe ends, so the holder can undo the highlight
                        // set in onSelectedChanged.
                        super.clearView(recyclerView, viewHolder);
                        if (viewHolder instanceof ItemTouchHelperViewHolder) {
                            ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                            itemViewHolder.onItemClear();
                        }
                    }
                };

        itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(mAdapter);
    }

    void setFinishButtonEnabled(boolean enabled) {
        // Does nothing until onCreateView has assigned nextButton; enabled uses the finish look,
        // disabled falls back to a plain background and the theme's medium text appearance.
        if (nextButton != null) {
            if (enabled) {
                nextButton.setBackgroundResource(R.drawable.finish_background);
                nextButton.setTextAppearance(mActivity, R.style.TextAppearanceFinish);
            } else {
                nextButton.setBackgroundResource(R.drawable.selectable_item_background);
                TypedValue typedValue = new TypedValue();
                // Resolves the theme attribute to its style resource, since setTextAppearance
                // needs a resource id.
                mActivity.getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, typedValue, true);
                nextButton.setTextAppearance(mActivity, typedValue.resourceId);
            }

            nextButton.setEnabled(enabled);
        }
    }

    /**
     * Returns the index of the first entry containing "(CODE)" with the code upper-cased, minus
     * one when that index is above zero; with a list of "Select Country...", "Albania (AL)",
     * "Austria (AT)" and code "at", the match is at index 2 and the result is 1. A null code or no
     * match gives 0.
     */
    int getCountryPosition(String countryCode, List<String> countriesList) {
        int position = 0;
        if (countryCode != null) {
            boolean found = false;
            for (int i = 0; i < countriesList.size(); i++) {
                if (countriesList.get(i).contains("(" + countryCode.toUpperCase() + ")")) {
                    Logger.i(TAG, countriesList.get(i) + " contains (" + countryCode.toUpperCase() + ")");
                    position = i;
                    found = true;
                    break;
                }
            }

            if (found && position != 0) {
                position--;
            }
        }

        return position;
    }

    @Override
    public void showProgressDialog(String message) {
        Logger.d(TAG, "showProgressDialog message: " + message);
        // Dismisses any earlier dialog first so only one progress dialog is held at a time; it
        // cannot be cancelled by the user.
        dismissProgressDialogg();
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void cancelProgressDialog() {
        Logger.d(TAG, "cancelProgressDialog");
        // Uses cancel instead of dismiss, so it is safe to call even when the dialog is not
        // showing.
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            Logger.i(TAG, "mProgressDialog canceled");
        }
    }

    @Override
    public boolean isCompleted() {
        // The country counts as chosen while its label differs from "Select Country..."; with a
        // phone radio the SIM field must also be non-empty. Without a radio the country alone
        // decides.
        boolean complete = true;

        boolean country = !mCounry.getText().toString().equalsIgnoreCase("Select Country...");
        if (country) {
            if (mApp.hasPhoneRadio()) {
                country = complete && !mSimPhone.getText().toString().isEmpty();

            }

        }

        return country;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(TAG, "[onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + "]");
        switch (requestCode) {
            // Handles the CountriesActivity result; a cancelled picker changes nothing.
            case (PICK_COUNTRY): {
                if (resultCode == Activity.RESULT_OK) {
                    String countryCode = data.getStringExtra("COUNTRY_CODE");
                    String countryName = data.getStringExtra("COUNTRY_NAME");
                    Logger.d(TAG, "countryCode: " + countryCode);

                    // The picker supplies the full label, so its text is shown as returned.
                    mCounry.setText(countryName);

                    // Marks the change for saving only when the picked code differs from the one
                    // App reports for the SIM.
                    needsValidation = !countryCode.equals(mApp.getSimCountryCode());
                    mActivity.invalidateOptionsMenu();

                    mSimCountryCode = countryCode;
                    // Enables Finish without restyling; in wizard mode setFinishButtonEnabled then
                    // sets both look and state from isCompleted.
                    nextButton.setEnabled(true);

                    if (!mStandAlone) {
                        setFinishButtonEnabled(isCompleted());
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Three info views share one dialog path; the rest open the picker, detect the country,
        // add a number or move between wizard steps.
        switch (v.getId()) {
            case R.id.fragment_country_and_phone_location_info:
            case R.id.fragment_country_and_phone_sim_info:
            case R.id.fragment_country_and_phone_phone_info:
                showInfoDialog(v.getId());
                break;
            case R.id.fragment_country_and_phone_country:
                Intent i = new Intent(mActivity, CountriesActivity.class);
                i.putExtra("COUNTRY_CODE", mSimCountryCode);
                startActivityForResult(i, PICK_COUNTRY);
                break;
            case R.id.fragment_country_and_phone_detectCountryBtn:
                getAddress();
                break;
            case R.id.fragment_country_and_phone_phone_addNumberButton:
                showAddNumberDialog();
                break;
            case R.id.prev_button:
                // Replaces the wizard content with a new instance of the previous step, built from
                // its simple class name.
                activity.getSupportFragmentManager().beginTransaction().replace(R.id.activity_wizard_content,
                        Fragment.instantiate(activity, "com.zenvavan.communicatorgo.ui.wizard.ui." + previousFragment)).commit();
                break;
            case R.id.next_button:
                // Saves the profile number right away and posts the list; the reply in
                // SetPhoneNumbersResponse calls saveSettings, which finishes the wizard.
                if (preValidate()) {
                    showProgressDialog(getString(R.string.configuring_app));
                    mApp.profile.setPhoneNumber(mSimPhone.getText().toString())
                            .setFormattedPhoneNumber(PhoneNumberUtils.formatNumber(mSimPhone.getText().toString(), mSimCountryCode)).save();
                    EventBus.getDefault().post(new PwEvents.SetPhoneNumbers(mPhoneNumbers));
                }
                break;
        }
    }

    private void showInfoDialog(int viewId) {
        // The view id picks a title and message pair; both stay 0 for any other id.
        int title = 0, message = 0;
        switch (viewId) {
            case R.id.fragment_country_and_phone_location_info:
                title = R.string.location;
                message = R.string.location_explanation;
                break;
            case R.id.fragment_country_and_phone_sim_info:
                title = R.string.sim;
                message = R.string.sim_explanation;
                break;
            case R.id.fragment_country_and_phone_phone_info:
                title = R.string.phone_numbers;
                message = R.string.label_phone_number_explanation;
                break;

            default:
                break;
        }

        new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message).setNeutralButton(R.string.ok, null).show();
    }

    private void showAddNumberDialog() {
        Logger.d(TAG, "showAddNumberDialog");
        // The entered number comes back as a NumberAddedEvent on the EventBus, not through a
        // callback.
        DialogFragment df = new AddNumberDialogFragment();
        df.show(getChildFragmentManager(), AddNumberDialogFragment.TAG);
    }

    // ===================================
    // Google Location API implementations

    @Override
    public void onConnected(Bundle args) {
        // Auto-detection runs on connect only when no country code has been stored yet, so a saved
        // country is not overwritten.
        Logger.d(TAG, "onConnected ");

        Logger.i(TAG, "mSimCountryCode=" + mSimCountryCode);
        if (mSimCountryCode.isEmpty()) {
            getAddress();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only a failure that has a resolution starts it, with the result coming back under
        // CONNECTION_FAILURE_RESOLUTION_REQUEST; other failures are just logged.
        Logger.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(mActivity, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Asks the client to connect again after a suspension.
        Logger.i(TAG, "Connection suspended");
        mGoogleApiClient.connect();
    }

    /**
     * Get the address of the current location, using reverse geocoding. This only works if a geocoding service is available.
     */
    private void getAddress() {
        // Check that a geocoder is available
        if (!Geocoder.isPresent()) {
            // Without a geocoder, detection stops with a toast and no progress dialog is shown.
            Toast.makeText(mActivity, R.string.no_geocoder_available, Toast.LENGTH_LONG).show(); return;
        }

        // Checks that Google Play services is available before reading the fused provider's last
        // known location.
        if (servicesConnected()) {
            showProgressDialog("Getting your country...");
            // Getting the current location
            final Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            // Reverse-geocodes that location in a background task; both outcomes cancel the
            // progress dialog shown above.
            new LocationUtils.GetAddressTask(mActivity, new LocationUtils.GetAddressTask.GetAddressListener(){
                @Override
                public void onGotAddress(String countryCode, String countryName) {
                    // Another country than the one shown is a change to save.
                    if (!countryCode.equals(mSimCountryCode)) {
                        // A detected country different from the shown one is a change to save.
                        needsValidation = true;
                        mActivity.invalidateOptionsMenu();
                    }
                    mSimCountryCode = countryCode;
                    // Uses the same "Name (CODE)" label format as onActivityCreated.
                    mCounry.setText(countryName + " (" + mSimCountryCode + ")");
                    setFinishButtonEnabled(isCompleted());
                    cancelProgressDialog();
                }

                @Override
                public void onErrorGettingAddress() {
                    Toast.makeText(mActivity, R.string.toast_location_autodetect_failed, Toast.LENGTH_SHORT).show();
                    cancelProgressDialog();
                }
            }).execute(currentLocation);
        }
    }

    private void dismissProgressDialogg() {
        // Dismisses only a showing dialog; a cancelled or missing one is left alone.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private boolean servicesConnected() {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            Logger.i(TAG, "Google Play services is available.");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean preValidate() {
        // Checks in order: a chosen country, then, with a phone radio, a non-empty number that is
        // valid for mSimCountryCode; each failure gives its own toast or field error and returns
        // false.
        boolean valid = false;
        boolean countryNotSelected = mCounry.getText().toString().equalsIgnoreCase("Select Country...");
        if (countryNotSelected) {
            Toast.makeText(mActivity, R.string.toast_select_country, Toast.LENGTH_SHORT).show();
        } else if (!mApp.hasPhoneRadio()) {
            valid = true;
        } else if (mSimPhone.getText().toString().isEmpty()) {
            Toast.makeText(mActivity, R.string.toast_add_phone_number, Toast.LENGTH_SHORT).show();
        } else if (!PhoneNumberUtils.isValidNumberForCountry(mSimPhone.getText().toString(), mSimCountryCode)) {
            mSimPhone.setError("Not valid number for " + mSimCountryCode);

        } else {
            valid = true;
        }


        return valid;
    }

    private void saveSettings() {
        // Reached from a successful SetPhoneNumbersResponse; unlike the earlier profile writes it
        // also stores the country code before the toast or finishSetup.
        Logger.d(TAG, "saveSettings");
        if (preValidate()) {
            mApp.profile.setPhoneNumber(mSimPhone.getText().toString())
                    .setFormattedPhoneNumber(PhoneNumberUtils.formatNumber(mSimPhone.getText().toString(), mSimCountryCode))
                    .setCountryCode(mSimCountryCode).save();
            if (mStandAlone) {
                Toast.makeText(mActivity, R.string.toast_country_phone_settings_updated, Toast.LENGTH_SHORT).show();
            } else {
                ((WizardActivity)mActivity).finishSetup();
            }
        }
    }

    /**
     * pw events
     */

    public void onEventMainThread(AddNumberDialogFragment.NumberAddedEvent event) {
        // Delivered on the main thread; appends the new entry, refreshes the list, re-evaluates
        // Finish and enables Save.
        Logger.d(TAG, "onEventMainThread " + "NumberAddedEvent");
        mPhoneNumbers.add(new PhoneNumber(event.phoneNumber, event.label));
        mAdapter.notifyDataSetChanged();

        setFinishButtonEnabled(isCompleted());
        updateOptionsMenu(true);
    }

    /**
     * Replaces the list, so receiving this event twice (for example, after a login as well as at
     * startup) shows the server's numbers once.
     */
    public void onEventMainThread(PwEvents.GotMobilePhones event) {
        Logger.d(TAG, "onEventMainThread " + event);
        // The request from onActivityCreated or LoginSuccessful is complete, so any pending
        // progress dialog is cancelled.
        cancelProgressDialog();

        mPhoneNumbers.clear();
        mPhoneNumbers.addAll(event.phoneNumbers);
        mAdapter.notifyDataSetChanged();
        setFinishButtonEnabled(isCompleted());
    }

    public void onEventMainThread(PwEvents.SetPhoneNumbersResponse event) {
        // The Save item and Finish both end here; on success the profile is written and Save is
        // disabled, on failure the server message is shown.
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
        cancelProgressDialog();
        if (event.success) {
            // saveSettings
            saveSettings();
            updateOptionsMenu(false);
        } else {
            Toast.makeText(mActivity, event.message, Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread(PwEvents.LoginSuccessful event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());
        // Fetches the numbers again after a login; the GotMobilePhones handler replaces the list,
        // so a repeated reply causes no duplicates.
        EventBus.getDefault().post(new PwEvents.GetMobilePhones());
    }

}
