/*
 * Shows the device's visible contacts that have a phone number in a letter-sectioned list, with
 * search and a tap that opens a detail dialog. onActivityCreated builds the ContactsAdapter and
 * wires up the list. onResume then loads favorite ids and restarts the loader, onCreateLoader
 * queries either all contacts or the filter URI for mSearchTerm, and onLoadFinished hands the
 * cursor to the adapter. Search text changes and EventBus reload events restart the same loader,
 * so every refresh goes through that one path. A call-transfer flag from the arguments is passed
 * on to the detail dialog and hides the view-switch menu item.
 */
package com.zenvavan.communicatorgo.ui.contacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.db.FavoriteContactDb;
import com.zenvavan.communicatorgo.ui.ModuleActivity;
import com.zenvavan.communicatorgo.ui.phone.FavoritesFragment;
import com.zenvavan.communicatorgo.ui.phone.PhoneContactDetailFragment;
import com.zenvavan.communicatorgo.ui.widgets.letterSectionsList.LetterSectionsListView;
import com.zenvavan.communicatorgo.utils.Logger;

import de.greenrobot.event.EventBus;

public class ContactsFragment extends ContactsActivityFragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {

    public static final String TAG = ContactsFragment.class.getSimpleName();

    /**
     * Key in a preferences file named after TAG; it stores whether contacts show as a grid.
     */
    private static String PREFS_GRID_ON = "PREFS_GRID_ON";
    private static final String EXTRA_FOR_CALL_TRANSFER = "EXTRA_FOR_CALL_TRANSFER";

    /**
     * Empty means an unfiltered query; any other value selects the filter URI.
     */
    private String mSearchTerm = "";

    private boolean forCallTransfer = false;
    private int sourceCallId=-1;

    private SharedPreferences prefs;

    private MenuItem searchItem;
    private App mApp;


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list item is the Integer cursor position from ContactsAdapter.getItem, so the shared
        // cursor is moved there to read the lookup key, while the id argument supplies the contact
        // id for the lookup URI.
        Integer cursorPosition= (Integer) parent.getItemAtPosition(position);
        contactsAdapter.getCursor().moveToPosition(cursorPosition);
        String lookupKey = contactsAdapter.getCursor().getString(ContactsFragment.ContactsQuery.LOOKUP_KEY);
        Uri contactUri = Contacts.getLookupUri(id, lookupKey);

        FragmentManager fm = getActivity().getSupportFragmentManager();

        // The call-transfer flag is passed on to the dialog unchanged.
        PhoneContactDetailFragment contactDetailFragment = PhoneContactDetailFragment.newInstance(contactUri,forCallTransfer);
        contactDetailFragment.show(fm, PhoneContactDetailFragment.TAG);
    }


    /**
     * The flag is stored in the arguments rather than a field so it survives fragment recreation;
     * onActivityCreated reads it back.
     */
    public static ContactsFragment newInstance(boolean forCallTransfer) {

        ContactsFragment fragment = new ContactsFragment();
        Bundle b = new Bundle();
        b.putBoolean(EXTRA_FOR_CALL_TRANSFER, forCallTransfer);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Empty or null queries are ignored, so this can set a term but never clear one. It does not
     * restart the loader, so the term takes effect on the next load, such as the one in onResume.
     */
    public void setSearchQuery(String query){
        if(!TextUtils.isEmpty(query)){
            mSearchTerm = query;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Favorites are read before the restart so rows bound from the new cursor use the current bold
     * set.
     */
    private void reloadContacts(){
        Logger.d(TAG, "reloadContacts");
        contactsAdapter.setFavContactIds(FavoriteContactDb.getAll(App.db.getReadableDatabase()));
        getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);
    }

    View mRootView;

    @Bind(R.id.fragment_contacts_empty_view)
    TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        mRootView = rootView.findViewById(R.id.fragment_contacts_root);
        letterSectionsListView = (LetterSectionsListView) rootView.findViewById(R.id.fragment_contacts_letter_sections_list_view);

        // Fills emptyView from the same root view through ContactsFragment$$ViewBinder.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    private ContactsAdapter contactsAdapter;
    private LetterSectionsListView letterSectionsListView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mApp = (App) getActivity().getApplicationContext();
        mApp.sendScreenView(TAG);

        prefs = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);

        if (getArguments() != null && getArguments().containsKey(EXTRA_FOR_CALL_TRANSFER))
            forCallTransfer = getArguments().getBoolean(EXTRA_FOR_CALL_TRANSFER);

        // Read from preferences, then forced off for call transfer.
        gridOn  = prefs.getBoolean(PREFS_GRID_ON, false);

        // do not show as grid when transfering call
        if(forCallTransfer){
            gridOn=false;
        }

        Logger.i(TAG, "gridOn: "+gridOn);

        // Created here because the list view from onCreateView must exist first; onResume and the
        // loader callbacks depend on it being set.
        contactsAdapter = new ContactsAdapter(getActivity());

        letterSectionsListView.setAdapter(contactsAdapter);
        letterSectionsListView.setFastScrollAlwaysVisible(true);
        letterSectionsListView.setFastScrollEnabled(true);
        letterSectionsListView.setOnItemClickListener(this);
        // The list shows this view itself when it has no rows, and onLoadFinished also toggles its
        // visibility.
        letterSectionsListView.setEmptyView(getView().findViewById(R.id.fragment_contacts_empty_view));

        setHasOptionsMenu(true);

        // The guard avoids a second registration if onActivityCreated runs again before onDestroy,
        // because EventBus rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    boolean gridOn;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contacts, menu);
        // Kept for toggleSearchActionView, which needs this menu to have been created first.
        searchItem = menu.findItem(R.id.menu_contacts_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Each keystroke reaches onQueryTextChange and restarts the loader.
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Reads the preference again into a local that shadows the field, so the call-transfer
        // override of the field does not apply here; the item is hidden in that mode anyway.
        boolean gridOn  = prefs.getBoolean(PREFS_GRID_ON, false);
        MenuItem switchView = menu.findItem(R.id.menu_contacts_switchView);

        if(forCallTransfer){
            switchView.setEnabled(false);
            switchView.setVisible(false);
        }else {
            // The title and icon name the mode the user would switch to.
            switchView.setTitle(gridOn ? "Show as list" : "Show as grid");
            switchView.setIcon(gridOn ? R.drawable.ic_list_white_24dp : R.drawable.ic_grid_on_white_24dp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_contacts_switchView:
                // Flips the stored mode, then rebuilds the menu so onPrepareOptionsMenu recomputes
                // the switch item.
                prefs.edit().putBoolean(PREFS_GRID_ON, !prefs.getBoolean(PREFS_GRID_ON, false)).commit();
                getActivity().invalidateOptionsMenu();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");

        // set favorite contacts
        contactsAdapter.setFavContactIds(FavoriteContactDb.getAll(App.db.getReadableDatabase()));
        getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onActivityCreated.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * The column indexes below must match the order of PROJECTION, since the adapter and
     * onItemClick read cursor columns only through them.
     */
    public interface ContactsQuery {

        String[] PROJECTION = {
                Contacts._ID,
                Contacts.LOOKUP_KEY,
                Contacts.DISPLAY_NAME,
                Contacts.PHOTO_THUMBNAIL_URI,
                Contacts.SORT_KEY_PRIMARY
        };

        /**
         * Loader id; onCreateLoader rejects any other id.
         */
        int QUERY_ID = 1;
        int ID = 0;
        int LOOKUP_KEY = 1;
        int DISPLAY_NAME = 2;
        int PHOTO_THUMBNAIL_DATA = 3;
        int SORT_KEY = 4;

        Uri CONTENT_URI = Contacts.CONTENT_URI;
        Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;

        /**
         * Keeps contacts that have a non-empty display name, belong to a visible group and have a
         * phone number; the non-empty name lets the adapter always take a first character.
         */
        String SELECTION = Contacts.DISPLAY_NAME + "<>''" + " AND " +
                Contacts.IN_VISIBLE_GROUP + "=1 AND " +
                Contacts.HAS_PHONE_NUMBER + "=1 ";
        /**
         * Sorting by the primary sort key keeps names with the same first letter next to each
         * other, so each section's rows arrive together.
         */
        String SORT_ORDER = Contacts.SORT_KEY_PRIMARY;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Uri contentUri;

        CursorLoader cursorLoader = null;

        if (id == ContactsQuery.QUERY_ID) {

            // An empty term queries every contact. Otherwise the term is URI-encoded and appended
            // to the filter URI, so Ann Lee becomes the path segment Ann%20Lee. The same selection
            // and sort order apply in both cases.
            if (mSearchTerm.isEmpty()) {
                contentUri = ContactsQuery.CONTENT_URI;
            } else {
                contentUri = Uri.withAppendedPath(ContactsQuery.FILTER_URI, Uri.encode(mSearchTerm));
            }
            // Next, calls the CursorLoader constructor and returns the result.
            cursorLoader = new CursorLoader(
                    getActivity(),
                    contentUri,
                    ContactsQuery.PROJECTION,
                    ContactsQuery.SELECTION,
                    null,
                    ContactsQuery.SORT_ORDER);


            return cursorLoader;
        } else {
            // An invalid id was passed in
            Logger.e(TAG, "onCreateLoader - incorrect ID provided (" + id + ")");
            // Only QUERY_ID is ever restarted in this class.
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The adapter regroups before the count check, so the empty view reflects the new cursor.
        contactsAdapter.swapCursor(cursor);
        if(contactsAdapter.getCount()==0){
            emptyView.setVisibility(View.VISIBLE);
        }else{
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the cursor so the adapter stops reading it, and mapPositions then leaves zero
        // sections.
        contactsAdapter.swapCursor(null);
    }

    // search
    @Override
    public boolean onQueryTextSubmit(String query) {
        mSearchTerm = query;
        getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every change restarts the loader, including clearing the box to an empty string, which
        // brings back the full list.
        mSearchTerm = newText;
        getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);

        return true;
    }

    /**
     * EventBus calls this on the main thread, where the menu item can be expanded or collapsed.
     */
    public void onEventMainThread(ModuleActivity.SearchButtonClickedEvent event){
        Logger.d(TAG, "onEventMainThread SearchButtonClickedEvent");
        toggleSearchActionView();
    }

    /**
     * Favorites changed elsewhere, so reloading refreshes which names are bold.
     */
    public void onEventMainThread(FavoritesFragment.ReloadFavoritesEvent event){
        Logger.d(TAG, "onEventMainThread FavoritesFragment.ReloadFavoritesEvent");
        reloadContacts();
    }


    /**
     * Requires searchItem from onCreateOptionsMenu; it flips the search view between expanded and
     * collapsed.
     */
    public void toggleSearchActionView(){
        if(searchItem.isActionViewExpanded()){
            searchItem.collapseActionView();
        }else {
            searchItem.expandActionView();
        }
    }


}
