/*
 * Shows favorite extensions and favorite device contacts in one list, and opens details or picks a
 * call-transfer target when a row is tapped. On each resume it registers with the EventBus and
 * restarts two loaders. Loader 0 reads favorite extensions from the app database, and loader 1
 * queries the contacts provider for the contact ids stored as favorites. Each finished cursor is
 * swapped into the matching wrapped adapter of a FavoritesAdapter, which rebuilds its position
 * map. While registered, between onResume and onPause, extension-hint and ReloadFavoritesEvent
 * events restart both loaders.
 */
package com.zenvavan.communicatorgo.ui.phone;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.db.FavoriteContactDb;
import com.zenvavan.communicatorgo.pw.model.Extension;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.ui.contacts.ContactsAdapter;
import com.zenvavan.communicatorgo.ui.contacts.ContactsFragment;
import com.zenvavan.communicatorgo.ui.main.ExtensionInfoActivity;
import com.zenvavan.communicatorgo.ui.main.ExtensionsAdapter;
import com.zenvavan.communicatorgo.ui.phone.call.transfer.CallTransferActivity;
import com.zenvavan.communicatorgo.utils.Logger;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;

import de.greenrobot.event.EventBus;

import java.util.List;

public class FavoritesFragment extends PhoneActivityFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
  public static String TAG = FavoritesFragment.class.getSimpleName();
  private static final String EXTRA_FOR_CALL_TRANSFER = "EXTRA_FOR_CALL_TRANSFER";

  /**
   * The contacts loader uses the literal 1 in onCreateLoader, onLoadFinished, onLoaderReset and
   * reloadFavorites, so those four places must agree.
   */
  static final int EXTENSIONS_LOADER = 0;

  private ListView listView;


  private FavoritesAdapter favoritesAdapter;
  private boolean forCallTransfer;

  public FavoritesFragment() {
  }

  /**
   * The flag goes into the fragment arguments, which the framework restores on recreation;
   * onActivityCreated reads it back.
   */
  public static FavoritesFragment newInstance(boolean forCallTransfer) {
    FavoritesFragment fragment = new FavoritesFragment();

    Bundle args = new Bundle();
    args.putBoolean(EXTRA_FOR_CALL_TRANSFER, forCallTransfer);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // This is the FavoritesAdapter marker, so header rows match neither branch and taps on them do
    // nothing.
    Object object = parent.getItemAtPosition(position);

    if (object instanceof FavoritesAdapter.ContactType) {
      FavoritesAdapter.ContactType contactType = (FavoritesAdapter.ContactType) object;

      // The wrapped adapter's getItem at the stored row index is cast to Integer and used as a
      // cursor position. Column 0 is then read as the contact id and column 1 as the lookup key,
      // so the contacts projection must keep that order.
      favoritesAdapter.getContactsAdapter().getCursor().moveToPosition((Integer) favoritesAdapter.getContactsAdapter().getItem(contactType.adapterPosition));
      long contactId = favoritesAdapter.getContactsAdapter().getCursor().getLong(0);
      String lookupKey = favoritesAdapter.getContactsAdapter().getCursor().getString(1);
      Uri uri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);

      FragmentManager fm = getActivity().getSupportFragmentManager();
      PhoneContactDetailFragment phoneContactDetailFragment = PhoneContactDetailFragment.newInstance(
          uri, forCallTransfer
      );
      phoneContactDetailFragment.show(fm, PhoneContactDetailFragment.TAG);
    }
    else if (object instanceof FavoritesAdapter.ExtensionType) {
      FavoritesAdapter.ExtensionType extensionType = (FavoritesAdapter.ExtensionType) object;

      Cursor cursor = favoritesAdapter.getExtensionsAdapter().getCursor();
      // Same indirection as for contacts, but the id column is found by its name "_id" rather than
      // by position.
      cursor.moveToPosition((Integer) favoritesAdapter.getExtensionsAdapter().getItem(extensionType.adapterPosition));

      long extensionId = cursor.getLong(cursor.getColumnIndex("_id"));
      // The extension is read again from the app database; if no row matches, the tap has no
      // effect.
      Extension ext = Extension.getById(App.db.getReadableDatabase(), extensionId);

      if (ext != null) {
        // In transfer mode the extension is posted as the chosen target instead of opening its
        // info screen.
        if (forCallTransfer) {
          EventBus.getDefault().post(new CallTransferActivity.CallTransferTargetSelectedEvent(ext.extension));
        }
        else {
          Intent actionIntent = new Intent(getActivity(), ExtensionInfoActivity.class);
          actionIntent.putExtra("ContactInfoActivity.EXTRA_EXTENSION", ext);
          startActivity(actionIntent);
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.d(TAG, "onCreate");
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Logger.d(TAG, "onCreateView");
    View contentView = inflater.inflate(R.layout.fragment_favorites, container, false);
    listView = (ListView) contentView.findViewById(R.id.fragment_favorites_list_view);

    TextView emptyView = (TextView) contentView.findViewById(R.id.empty_view);
    emptyView.setText(R.string.no_favorites);
    listView.setEmptyView(emptyView);

    return contentView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Logger.d(TAG, "onViewCreated");
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Logger.d(TAG, "onActivityCreated");

    // forCallTransfer stays false when the argument is absent.
    if (getArguments() != null && getArguments().containsKey(EXTRA_FOR_CALL_TRANSFER)) {
      forCallTransfer = getArguments().getBoolean(EXTRA_FOR_CALL_TRANSFER);
    }

    App.app.sendScreenView(FavoritesFragment.TAG);

    // Both wrapped adapters are attached here, before onResume starts the loaders, because
    // onLoadFinished swaps cursors into them.
    favoritesAdapter = new FavoritesAdapter(getActivity());
    favoritesAdapter.setExtensionsAdapter(new ExtensionsAdapter(getActivity(), false));
    favoritesAdapter.setContactsAdapter(new ContactsAdapter(getActivity()));

    listView.setAdapter(favoritesAdapter);
    listView.setOnItemClickListener(this);

    setHasOptionsMenu(true);
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    Logger.d(TAG, "onViewStateRestored");
  }

  @Override
  public void onStart() {
    super.onStart();
    Logger.d(TAG, "onStart");
  }

  @Override
  public void onResume() {
    super.onResume();
    Logger.d(TAG, "onResume");
    // Registration is paired with unregister in onPause. Reloading on every resume picks up
    // favorites that changed while the fragment was hidden.
    EventBus.getDefault().register(this);
    reloadFavorites();
  }

  private SQLiteCursorLoader loader = null;
  @Override
  public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
    Loader<Cursor> cursorLoader = null;
    // While logged out, no loader is created for either id, and null is returned.
    if (!App.app.profile.isLoggedOut()) {
      if (i == EXTENSIONS_LOADER) {

        loader = new SQLiteCursorLoader(getActivity(), App.db, Extension.getFavoritesQuery(), null);
        cursorLoader = loader;
      }
      else if (i == 1) { //contacts

        // Example: stored ids [12, 40] give params {"12","40"}; the loop appends "?,?,", the
        // substring drops the last comma, and the clause ends "_id IN ( ?,?) ". With no ids, the
        // substring drops the space after "(", leaving "_id IN () ".
        List<Long> contactIds = FavoriteContactDb.getAll(App.db.getReadableDatabase());
        String[] params = new String[contactIds.size()];
        for (int ii = 0; ii < params.length; ii++) {
          params[ii] = "" + contactIds.get(ii);
        }

        // Besides being a favorite, a contact must have a non-empty display name, be in a visible
        // group and have a phone number.
        String selection = "display_name<>'' AND in_visible_group=1 AND has_phone_number=1  AND _id IN ( ";
        for (int ii = 0; ii < params.length; ii++) {
          selection += "?,";
        }
        selection = selection.substring(0, selection.length() - 1);
        selection += ") ";
        Logger.i(TAG, "selection=" + selection);

        // Returns a new CursorLoader for querying the Contacts table, restricted to the favorite contact IDs,
        // which are passed as selection arguments.
        cursorLoader = new CursorLoader(
            getActivity(),
            // Uri
            ContactsFragment.ContactsQuery.CONTENT_URI,
            ContactsFragment.ContactsQuery.PROJECTION,
            selection,
            params, // Selection args (favorite contact IDs).
            ContactsContract.Contacts.SORT_KEY_PRIMARY
        );

      }
      else {
        Logger.e(TAG, "onCreateLoader - incorrect ID provided (" + i + ")");
      }
    }

    return cursorLoader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    Logger.d(TAG, "onLoadFinished");
    // Cursors are routed by loader id, and each swap rebuilds the merged position map and
    // refreshes the list.
    if (loader.getId() == EXTENSIONS_LOADER) {
      Logger.d(TAG, "EXTENSIONS_LOADER data size: " + cursor.getCount());
      favoritesAdapter.swapExtensionsAdapterCursor(cursor);
    }
    if (loader.getId() == 1) {
      Logger.d(TAG, "onLoadFinished data.getCount()=" + cursor.getCount());
      favoritesAdapter.swapContactsAdapterCursor(cursor);
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Passing null cursors makes each wrapped adapter release the old cursor, and the map is
    // rebuilt without that group.
    if (loader.getId() == EXTENSIONS_LOADER) {
      favoritesAdapter.swapExtensionsAdapterCursor(null);
    }
    if (loader.getId() == 1) {
      Logger.d(TAG, "onLoaderReset");
      favoritesAdapter.swapContactsAdapterCursor(null);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInsanceState) {
    super.onSaveInstanceState(savedInsanceState);
    Logger.d(TAG, "onSaveInstanceState");
  }

  @Override
  public void onPause() {
    Logger.d(TAG, "onPause");
    // Unregistering here stops events from restarting loaders while the fragment is paused.
    EventBus.getDefault().unregister(this);
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
    Logger.d(TAG, "onStop");
  }

  @Override
  public void onDetach() {
    super.onDetach();
    Logger.d(TAG, "onDetach");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Logger.d(TAG, "onDestroy");
  }

  @Override
  public int getTabIconResId() {
    return R.drawable.ic_grade_24dp;
  }

  private void reloadFavorites() {
    // restartLoader calls onCreateLoader again, so the favorite contact ids are read fresh from
    // FavoriteContactDb on every reload.
    getLoaderManager().restartLoader(1, null, this);
    getLoaderManager().restartLoader(EXTENSIONS_LOADER, null, this);
  }

  /**
   * Carries no data; posting it while the fragment is resumed restarts both loaders.
   */
  public static class ReloadFavoritesEvent {
  }

  /**
   * With EventBus, onEventMainThread methods are delivered on the main thread, so restarting
   * loaders from here is run on that thread.
   */
  public void onEventMainThread(PwEvents.ExtensionHint event) {
    Logger.d(TAG, "onEventMainThread " + event);
    reloadFavorites();
  }

  public void onEventMainThread(ReloadFavoritesEvent event) {
    Logger.d(TAG, "onEventMainThread ReloadFavoritesEvent");
    reloadFavorites();
  }

}
