/*
 * Dialog that lists one contact's phone numbers and acts on a tap. newInstance stores the contact
 * Uri and the call-transfer flag as arguments. onActivityCreated reads them and setContact starts
 * the detail loader. When the detail load finishes, it reads the name and id, checks the favorites
 * table, sets the dialog title and starts the numbers loader. That second load fills the list,
 * adding a favorites toggle row unless the dialog is for call transfer. A tap places a call, posts
 * a transfer target, or toggles the favorite, then dismisses the dialog.
 */
package com.zenvavan.communicatorgo.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.db.FavoriteContactDb;
import com.zenvavan.communicatorgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.communicatorgo.ui.phone.call.transfer.CallTransferActivity;
import com.zenvavan.communicatorgo.utils.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PhoneContactDetailFragment  extends DialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = PhoneContactDetailFragment.class.getSimpleName();

    public static final String EXTRA_CONTACT_URI =
            "EXTRA_CONTACT_URI";

    private static final String EXTRA_FOR_CALL_TRANSFER =
            "EXTRA_FOR_CALL_TRANSFER";

    /**
     * Source Uri for both loaders; the numbers query appends the data directory to it.
     */
    private Uri mContactUri;
    App app;

    ListView numbersList;

    /**
     * Stays empty until the detail query returns a row.
     */
    String contactId = "";
    /**
     * Chooses both the label of the toggle row and whether a tap on it removes or adds.
     */
    boolean alreadyFavorite = false;
    /**
     * Backing list for the adapter, filled when the numbers load finishes.
     */
    List<ContactPhoneNumber> numbers = new ArrayList<ContactPhoneNumber>();
    String contactName = "";

    private boolean forCallTransfer;

    /**
     * Arguments are used so the Uri and flag are read back in onActivityCreated.
     */
    public static PhoneContactDetailFragment newInstance(final Uri contactUri, boolean forCallTransfer) {
        PhoneContactDetailFragment f = new PhoneContactDetailFragment();

        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_CONTACT_URI, contactUri);
        args.putBoolean(EXTRA_FOR_CALL_TRANSFER, forCallTransfer);
        f.setArguments(args);

        return f;
    }

    /**
     * Set the contact to display given its {@link android.provider.ContactsContract.Contacts} Uri.
     */
    public void setContact(Uri contactLookupUri) {
        // With a null Uri no loader starts, so the dialog shows no numbers. restartLoader drops
        // any earlier detail load for this id.
        mContactUri = contactLookupUri;
        if(contactLookupUri != null) {
            getLoaderManager().restartLoader(ContactDetailQuery.QUERY_ID, null, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");
        // app is already set here because onAttach runs before onCreate.
        app.sendScreenView(TAG);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.d(TAG, "onAttach");
        app = (App) activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView");

        final View detailView = inflater.inflate(
                R.layout.contact_detail_fragment, container, false);
        numbersList = (ListView) detailView.findViewById(R.id.contact_details_fragment_list);

        return detailView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d(TAG, "onActivityCreated");

        // Without arguments, or without the key, forCallTransfer stays false.
        if(getArguments() != null) {
            if(this.getArguments().containsKey(EXTRA_FOR_CALL_TRANSFER)) {
                forCallTransfer = this.getArguments().getBoolean(EXTRA_FOR_CALL_TRANSFER);
            }
        }

        // Missing arguments lead to setContact(null), which starts no load.
        setContact(getArguments() != null
                ? (Uri) getArguments().getParcelable(EXTRA_CONTACT_URI)
                : null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader = null;

        // The loader id picks the query; an unknown id returns a null loader.
        switch (id) {
            case ContactDetailQuery.QUERY_ID:
                cursorLoader = new CursorLoader(getActivity(), mContactUri, ContactDetailQuery.PROJECTION, null,
                        null, null);
                break;
            case ContactPhoneNumbersQuery.QUERY_ID:
                // Appending Contacts.Data.CONTENT_DIRECTORY to the contact Uri gives that
                // contact's data rows. SELECTION then keeps only the phone-number rows.
                Uri phonesUri = Uri.withAppendedPath(mContactUri,
                        Contacts.Data.CONTENT_DIRECTORY);

                cursorLoader = new CursorLoader(getActivity(), phonesUri, ContactPhoneNumbersQuery.PROJECTION, ContactPhoneNumbersQuery.SELECTION,
                        null, null);
                break;
        }

        return cursorLoader;    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        if(mContactUri == null) {
            // Invalid contact
            return;
        }

        switch(cursorLoader.getId()) {
            case ContactDetailQuery.QUERY_ID:
                Logger.d(TAG, "ContactDetailQuery.QUERY_ID");
                // An empty cursor leaves the name and id unset and never starts the numbers
                // loader, so the list stays empty.
                if(data.moveToFirst()) {
                    contactName = data.getString(ContactDetailQuery.DISPLAY_NAME);
                    contactId = data.getString(ContactDetailQuery.ID);
                    Logger.i(TAG, "contactId=" + contactId);
                    List<Long> contactIds = FavoriteContactDb
                            .getAll(app.db.getReadableDatabase());
                    Logger.i(TAG, "favorite contactIds=" + contactIds);
                    // contactId holds Contacts._ID as text. It is parsed to a Long so contains
                    // compares it with the Long values that FavoriteContactDb.getAll returns.
                    alreadyFavorite = contactIds.contains(Long.parseLong(contactId));
                    Logger.i(TAG, "alreadyFavorite=" + alreadyFavorite);

                    getDialog().setTitle(contactName);

                    // Prepare the loader to query the phone numbers
                    getLoaderManager().restartLoader(
                            ContactPhoneNumbersQuery.QUERY_ID,
                            null, // query params
                            PhoneContactDetailFragment.this);
                }
                break;
            // Runs only after the detail load restarts it, so contactId and alreadyFavorite are
            // already set when the rows are built.
            case ContactPhoneNumbersQuery.QUERY_ID:
                Logger.d(TAG, "ContactPhoneNumbersQuery.QUERY_ID");
                // With no phone rows, no adapter is set and no favorites row appears.
                if(data.moveToFirst()) {
                    // A repeat delivery rebuilds the rows rather than adding to them.
                    numbers.clear();
                    do {
                        // The numeric type is turned into the platform's standard label resource,
                        // then into a string.
                        final int labelResId = Phone.getTypeLabelResource(data.getInt(ContactPhoneNumbersQuery.TYPE));
                        final String label = getActivity().getString(labelResId);
                        // contactId is stored in the lookupKey field.
                        numbers.add(new ContactPhoneNumber(contactId, data.getString(ContactPhoneNumbersQuery.NUMBER), label, R.drawable.ic_call_24dp));
                    } while (data.moveToNext());

                    // The toggle row goes last, with an empty number and the star icon; the click
                    // listener finds it by being in the last position.
                    if(!forCallTransfer) {
                        // TODO ADD new string resources
                        numbers.add(new ContactPhoneNumber("", "", alreadyFavorite
                                ? "Remove from favorites"
                                : "Add to favorites", R.drawable.ic_grade_24dp));
                    }

                    // Resource 0 is unused because getView inflates its own layout.
                    ContactPhoneNumbersAdapter adapter = new ContactPhoneNumbersAdapter(getActivity(), 0, numbers);
                    numbersList.setOnItemClickListener(new MyNumbersListClickListener());
                    numbersList.setAdapter(adapter);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    /**
     * ID, DISPLAY_NAME and LOOKUP_KEY are column indexes into PROJECTION and must keep its order.
     */
    public interface ContactDetailQuery {
        int QUERY_ID = 1;

        @SuppressLint("InlinedApi")
        final static String[] PROJECTION = {
                Contacts._ID,
                Contacts.DISPLAY_NAME,
                Contacts.LOOKUP_KEY
        };

        final static int ID = 0;
        final static int DISPLAY_NAME = 1;
        final static int LOOKUP_KEY = 2;
    }

    /**
     * TYPE, NUMBER and LABEL index into PROJECTION in the same way.
     */
    public interface ContactPhoneNumbersQuery {
        int QUERY_ID = 2;

        final static String[] PROJECTION = {
                Phone.TYPE,
                Phone.NUMBER,
                Phone.LABEL
        };

        final static String SELECTION =
                Contacts.Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'";

        final static int TYPE = 0;
        final static int NUMBER = 1;
        final static int LABEL = 2;
    }

    /**
     * One list row; the favorites toggle row uses the same type with empty strings.
     */
    static class ContactPhoneNumber {
        public String lookupKey;
        public String phoneNumber;
        public String phoneNumberType;
        public int iconResId;
        public ContactPhoneNumber(String lookupKey, String phoneNumber, String phoneNumberType, int iconResId){
            this.lookupKey = lookupKey;
            this.phoneNumber = phoneNumber;
            this.phoneNumberType = phoneNumberType;
            this.iconResId = iconResId;
        }
    }

    class MyNumbersListClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Logger.d(TAG, "onItemClick position=" + position + " contactId=" + contactId);

            Logger.i(TAG, "parent.getCount(): " + parent.getCount());
            // In normal mode the last row is the toggle. For example, two numbers plus the toggle
            // give a count of 3, and position 2 toggles.
            if(!forCallTransfer) {
                // The last item toggles the favorite state
                if (position == parent.getCount() - 1) {
                    FavoriteContactDb fav = new FavoriteContactDb(contactId);
                    // Removal when already a favorite, otherwise an add.
                    if (alreadyFavorite) {
                        FavoriteContactDb.remove(contactId, app.db.getReadableDatabase());
                    } else {
                        FavoriteContactDb.add(fav, app.db.getWritableDatabase());
                    }
                    // Posts a reload event so the favorites page refreshes, then dismisses and
                    // returns early.
                    EventBus.getDefault().post(new FavoritesFragment.ReloadFavoritesEvent());
                    getDialog().dismiss();
                    return;
                } else {
                    ContactPhoneNumber cpn = (ContactPhoneNumber) parent.getItemAtPosition(position);
                    // The call uses the tapped number and the contact's display name.
                    startActivity(OngoingCallActivity.makeCall(getActivity(), cpn.phoneNumber, contactName));
                }
            } else {
                // Transfer mode has no toggle row, so every position is a phone number.
                ContactPhoneNumber cpn = (ContactPhoneNumber) parent.getItemAtPosition(position);
                EventBus.getDefault().post(new CallTransferActivity.CallTransferTargetSelectedEvent(cpn.phoneNumber));
            }

            // Dismisses after a call or after a transfer target is posted.
            getDialog().dismiss();
        }
    }

    class ContactPhoneNumbersAdapter extends ArrayAdapter<ContactPhoneNumber> {
        LayoutInflater inflater;

        public ContactPhoneNumbersAdapter(Context context, int resource, List<ContactPhoneNumber> objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new view on every call and ignores convertView.
            View v = inflater.inflate(R.layout.contact_detail_item, parent, false);

            ImageView phoneNumberIcon = (ImageView) v.findViewById(R.id.contact_detail_item_icon);
            TextView phoneNumberText = (TextView) v.findViewById(R.id.contact_detail_item_number);

            phoneNumberIcon.setImageResource(getItem(position).iconResId);
            // Shows the number followed by its type label; the toggle row shows a space and then
            // its label.
            phoneNumberText.setText(getItem(position).phoneNumber + " " + getItem(position).phoneNumberType);

            return v;
        }
    }
}
