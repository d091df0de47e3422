/*
 * Shows the user's phone extension directory as a list or a grid, filled by a SQLite cursor loader
 * whose SQL is rebuilt on every restart from the search text and the filter choices in
 * preferences. Right-drawer controls for department, presence, sort and view mode store each
 * change in a private preferences file and then reload or rebuild the view. Event bus messages
 * about loaded extensions, avatars, hints and phone numbers also restart the loader.
 * onActivityCreated sets the activity, app and preference fields that the loader and the drawer
 * use. A tap on a row either posts a call transfer target or opens the extension's detail screen,
 * depending on the flag passed to newInstance.
 */
package com.zenvavan.communicatorgo.ui.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.GetExtensionsEvent;
import com.zenvavan.communicatorgo.pw.model.Extension;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.ui.ModuleActivity;
import com.zenvavan.communicatorgo.ui.phone.call.transfer.CallTransferActivity;
import com.zenvavan.communicatorgo.ui.widgets.letterSectionsList.LetterSectionsListView;
import com.zenvavan.communicatorgo.utils.Logger;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainFragment extends MainActivityFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Used as the log tag and also as the screen name sent in onActivityCreated.
     */
    static String TAG = MainFragment.class.getSimpleName();

    /**
     * Name of the private preferences file that localPrefs reads; it holds this screen's filter,
     * sort and view choices.
     */
    public static final String PREFS_FILE = "glocomFragment";
    /**
     * The presence and department keys store the spinner text itself, such as "Online" or a
     * department name; the sort and view keys store booleans.
     */
    static final String PREFS_PRESENCE = "presence";
    static final String PREFS_DEPARTMENT = "department";
    static final String PREFS_SORT_ASC = "sortMode";
    static final String PREFS_GRID_ON = "viewMode";
    private static final boolean SORT_ASC_BY_DEFAULT = true;
    private static final boolean GRID_ON_BY_DEFAULT = true;
    /**
     * Argument key written by newInstance and read once in onActivityCreated.
     */
    private static final String EXTRA_FOR_CALL_TRANSFER = "EXTRA_FOR_CALL_TRANSFER";


    /**
     * The only loader id; the loader callbacks below act only on this id.
     */
    static final int EXTENSIONS_LOADER = 0;
    /**
     * Holds the loader most recently created by onCreateLoader.
     */
    private SQLiteCursorLoader loader = null;
    View extensionsHeader;
    View contactsHeader;
    /**
     * One empty view, reused by every list or grid that is built; onLoadFinished rewrites its
     * text.
     */
    TextView emptyTextLayout;
    /**
     * Default app preferences; the department set is read from here, while localPrefs holds this
     * screen's choices.
     */
    SharedPreferences prefs;
    SharedPreferences localPrefs;
    private ExtensionsAdapter extensionsAdapter;
    private MenuItem searchItem;
    /**
     * Registered only from onResume to onPause, so the onEventMainThread handlers run only while
     * the fragment is resumed.
     */
    EventBus mEventBus = EventBus.getDefault();
    private FrameLayout rootView;
    /**
     * Either a LetterSectionsListView or a GridView; it is replaced each time the view mode is
     * rebuilt.
     */
    private AbsListView absListView;
    /**
     * Sets only the starting state of the sort radio group; prepareExtensionsQuery reads the sort
     * choice from preferences.
     */
    private boolean mAscending;
    private boolean gridOn;
    /**
     * When true, the screen picks a call transfer target: it always uses a list, skips the right
     * drawer, and a tap posts an event.
     */
    private boolean forCallTransfer;

    /**
     * Wrapped as "%term%" for both LIKE parameters, so the empty default matches any non-null
     * extension or name.
     */
    private String mSearchTerm = "";


    /**
     * Stores the flag in the arguments bundle, which the framework keeps when it re-creates the
     * fragment.
     */
    public static MainFragment newInstance(boolean forCallTransfer) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_FOR_CALL_TRANSFER, forCallTransfer);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Sets each drawer control from the stored choices, then wires every change to store the new
     * value and refresh the view. It is called only outside transfer mode.
     */
    private void setupRightDrawer(ScrollView scrollView) {

        String allDeptsStr = getResources().getString(R.string.menu_departments_all);
        String onlineStr = getResources().getString(R.string.menu_presence_online);

        gridOn = localPrefs.getBoolean(PREFS_GRID_ON, GRID_ON_BY_DEFAULT);
        mAscending = localPrefs.getBoolean(PREFS_SORT_ASC, SORT_ASC_BY_DEFAULT);
        // Presence falls back to the localized online string, but the spinner items are fixed
        // words; if no item equals the stored text, the loop below keeps position 0.
        final String selectedPresenceStr = localPrefs.getString(PREFS_PRESENCE, onlineStr);
        final String selectedDeptStr = localPrefs.getString(PREFS_DEPARTMENT, allDeptsStr);

        final Spinner departmentsSpinner = (Spinner) scrollView.findViewById(R.id.glocom_right_drawer_departmentsSpinner);
        Spinner presenceSpinner = (Spinner) scrollView.findViewById(R.id.glocom_right_drawer_presenceSpinner);
        RadioGroup sortingRadioGroup = (RadioGroup) scrollView.findViewById(R.id.glocom_right_drawer_sortRadioGroup);
        RadioGroup viewRadioGroup = (RadioGroup) scrollView.findViewById(R.id.glocom_right_drawer_viewRadioGroup);

        sortingRadioGroup.check(mAscending ? R.id.glocom_right_drawer_sortAscending : R.id.glocom_right_drawer_sortDescending);
        viewRadioGroup.check(gridOn ? R.id.glocom_right_drawer_viewGrid : R.id.glocom_right_drawer_viewList);

        // Department names stored by other code; prepareExtensionsQuery reads the same set to
        // build its filter.
        final Set<String> allDepts = prefs.getStringSet("deparments", new HashSet<String>());

        // Stored entries equal to "All" in any letter case are dropped, the rest are sorted, and
        // one "All" is put first. For example {"Sales","all","Dev"} becomes [All, Dev, Sales], so
        // position 0 is always All.
        List<String> rawDepts = new ArrayList<>();
        for (String department : allDepts) {
            if (!department.equalsIgnoreCase("All"))
                rawDepts.add(department);
        }
        Collections.sort(rawDepts);

        final List<String> depts = new ArrayList<>();
        depts.add("All");
        depts.addAll(rawDepts);

        ArrayAdapter<String> departmentsSpinnerAdapter = new ArrayAdapter<>(mActivity, R.layout.simple_spinner_dropdown_item, depts);
        departmentsSpinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        final List<String> presences = Arrays.asList("All", "Online", "Offline");
        ArrayAdapter<String> presenceSpinnerAdapter = new ArrayAdapter<>(mActivity, R.layout.simple_spinner_dropdown_item, presences);
        presenceSpinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        departmentsSpinner.setAdapter(departmentsSpinnerAdapter);
        presenceSpinner.setAdapter(presenceSpinnerAdapter);

        // Finds the stored presence text among the items; with no match the selection stays at 0,
        // "All".
        int selectedPresencePosition = 0;
        for (int i = 0; i < presences.size(); i++) {
            if (selectedPresenceStr.equals(presences.get(i))) {
                selectedPresencePosition = i;
            }
        }

        presenceSpinner.setSelection(selectedPresencePosition);

        // Same lookup for the department; a stored department that is no longer in the set falls
        // back to "All".
        int selectedDeptPosition = 0;
        for (int i = 0; i < depts.size(); i++) {
            if (selectedDeptStr.equals(depts.get(i))) {
                selectedDeptPosition = i;
            }
        }

        departmentsSpinner.setSelection(selectedDeptPosition);

        departmentsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String department = (String) parent.getItemAtPosition(position);
                Logger.d(TAG, "departmentsSpinner onItemSelected presence=" + department);
                // The value is stored before the restart, because onCreateLoader rebuilds the
                // query from preferences.
                localPrefs.edit().putString(PREFS_DEPARTMENT, department).commit();
                getLoaderManager().restartLoader(EXTENSIONS_LOADER, null, MainFragment.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        presenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String presence = (String) parent.getItemAtPosition(position);
                Logger.d(TAG, "presenceSpinner onItemSelected presence=" + presence);
                localPrefs.edit().putString(PREFS_PRESENCE, presence).commit();
                getLoaderManager().restartLoader(EXTENSIONS_LOADER, null, MainFragment.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sortingRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the ascending button counts as descending.
                boolean ascending = checkedId == R.id.glocom_right_drawer_sortAscending;
                localPrefs.edit().putBoolean(PREFS_SORT_ASC, ascending).commit();
                // The reload runs prepareExtensionsQuery again, which picks up the new direction
                // from preferences.
                showContacts();
            }
        });

        viewRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // This local variable hides the field; prepareAbsListView reads the stored value
                // and sets the field.
                boolean gridOn = checkedId == R.id.glocom_right_drawer_viewGrid;
                localPrefs.edit().putBoolean(PREFS_GRID_ON, gridOn).commit();
                // Rebuilds the list or grid and its adapter, then reloads the data.
                prepareAbsListView();
            }
        });

        TextView closeButton = (TextView) scrollView.findViewById(R.id.glocom_right_drawer_closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((MainActivity) mActivity).toggleRightDrawer();
            }
        });

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView");

        // The empty view is inflated once here and re-added on every rebuild; its default text is
        // replaced after empty loads.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        rootView = (FrameLayout) view.findViewById(R.id.fragment_main_root);
        emptyTextLayout = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_empty, rootView, false);
        emptyTextLayout.setText(R.string.no_one_is_online);
        return view;
    }

    private void createAndAddListView() {
        // Removing every child first matters: a View can have only one parent, so adding
        // emptyTextLayout again while it is still attached would throw.
        rootView.removeAllViews();
        // The view_list layout must inflate a LetterSectionsListView, or this cast fails.
        absListView = (LetterSectionsListView) LayoutInflater.from(getContext()).inflate(R.layout.view_list, rootView, false);
        rootView.addView(emptyTextLayout);
        rootView.addView(absListView);
        // The AbsListView shows emptyTextLayout in its own place whenever the adapter has no
        // items.
        absListView.setEmptyView(emptyTextLayout);
        absListView.setOnItemClickListener(this);

    }

    /**
     * Same steps as createAndAddListView, but with the grid layout.
     */
    private void createAndAddGridView() {
        Log.d(TAG, "createAndAddGridView");
        rootView.removeAllViews();
        absListView = (GridView) LayoutInflater.from(getContext()).inflate(R.layout.view_grid, rootView, false);

        rootView.addView(emptyTextLayout);
        rootView.addView(absListView);
        absListView.setEmptyView(emptyTextLayout);
        absListView.setOnItemClickListener(this);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.glocom, menu);

        searchItem = menu.findItem(R.id.menu_glocom_search);

        // The search menu item must carry a support SearchView as its action view, or this cast
        // fails.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Logger.d(TAG, "onQueryTextSubmit query=" + query);

                // Both submit and each text change store the term and restart the loader, so the
                // results narrow as the user types.
                mSearchTerm = query;

                getLoaderManager().restartLoader(EXTENSIONS_LOADER, null, MainFragment.this);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                mSearchTerm = newText;

                getLoaderManager().restartLoader(EXTENSIONS_LOADER, null, MainFragment.this);

                return true;
            }
        });

        // Closing the search only reloads; the reload uses whatever value mSearchTerm holds at
        // that moment.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                showContacts();




                return true;
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Logger.d(TAG, "onPrepareoptionsMenu");

        // The options item toggles the drawer through a MainActivity cast, so it is hidden and
        // disabled under any other host activity.
        boolean showOptions = getActivity() instanceof MainActivity;

        MenuItem options = menu.findItem(R.id.menu_glocom_options);
        options.setEnabled(showOptions);
        options.setVisible(showOptions);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean success = true;

        switch (item.getItemId()) {
            case R.id.menu_glocom_options:
                ((MainActivity) mActivity).toggleRightDrawer();
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }

        return success;
    }


    /**
     * Makes a new adapter for the current view mode. Transfer mode forces list mode so that the
     * adapter matches the list that prepareAbsListView builds there.
     */
    private void createAndSetAdapter() {
        Log.d(TAG, "createAndSetAdapter");
        gridOn = localPrefs.getBoolean(PREFS_GRID_ON, GRID_ON_BY_DEFAULT);
        Log.d(TAG, "grid on: " + gridOn);
        if (forCallTransfer) {
            gridOn = false;
        }
        extensionsAdapter = new ExtensionsAdapter(mActivity, gridOn);
        absListView.setAdapter(extensionsAdapter);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.d(TAG, "onActivityCreated");

        // These fields are used by the loader, the adapter and the drawer, so they must be set
        // before prepareAbsListView runs below.
        mActivity = getActivity();
        mApp = (App) mActivity.getApplicationContext();

        localPrefs = mActivity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

        // Without arguments, forCallTransfer stays false and the screen acts as the normal
        // directory.
        if (getArguments() != null && getArguments().containsKey(EXTRA_FOR_CALL_TRANSFER)) {
            forCallTransfer = getArguments().getBoolean(EXTRA_FOR_CALL_TRANSFER);
        }

        extensionsHeader = LayoutInflater.from(mActivity).inflate(R.layout.view_favorites_header, null);
        ((TextView) extensionsHeader.findViewById(R.id.view_favorites_header_title)).setText(R.string.app_name);

        contactsHeader = LayoutInflater.from(mActivity).inflate(R.layout.view_favorites_header, null);
        ((TextView) contactsHeader.findViewById(R.id.view_favorites_header_title)).setText(R.string.label_contacts);

        prepareAbsListView();

        showContacts();

        // Drawer setup casts the host to MainActivity, so it is skipped in transfer mode.
        if (!forCallTransfer)
            setupRightDrawer(((MainActivity) mActivity).rightDrawerScrollView);

        setHasOptionsMenu(true);

        mApp.sendScreenView(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.d(TAG, "onResume");

        // Registering here and reloading right after picks up changes made while the fragment was
        // paused, when bus events were not delivered.
        mEventBus.register(this);

        showContacts();
    }

    @Override
    public void onPause() {
        mEventBus.unregister(this);

        super.onPause();
        Logger.d(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");

        super.onDestroy();
    }

    /**
     * Returns null when the profile is logged out or the id is unknown. Both bound arguments hold
     * the same pattern: with the term "10", "%10%" matches extension 2100 or a name containing
     * "10".
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SQLiteCursorLoader loader = null;

        if (!mApp.profile.isLoggedOut()) {
            if (id == EXTENSIONS_LOADER) {
                this.loader = new SQLiteCursorLoader(mActivity, App.db, prepareExtensionsQuery(), new String[]{"%" + mSearchTerm + "%", "%" + mSearchTerm + "%"});
                loader = this.loader;
            } else {
                Logger.e(TAG, "onCreateLoader - incorrect ID provided (" + id + ")");
            }
        }

        return loader;
    }

    String prepareExtensionsQuery() {
        // The key is spelled "deparments" here and in setupRightDrawer; both reads must use the
        // same spelling as the code that stores the set, or the filter and the spinner silently
        // fall back to an empty set.
        // A copy: the set the preferences return must not be changed.
        Set<String> departments = new HashSet<>(prefs.getStringSet("deparments", new HashSet<String>()));

        // An empty set gives one "" entry, so the department clause becomes departments LIKE '%%'
        // and never an empty pair of parentheses.
        if (departments.isEmpty()) {
            departments.add("");
        }

        String department = localPrefs.getString(PREFS_DEPARTMENT, "All");
        boolean asc = localPrefs.getBoolean(PREFS_SORT_ASC, SORT_ASC_BY_DEFAULT);
        String presence = localPrefs.getString(PREFS_PRESENCE, "Online");

        StringBuilder query = new StringBuilder();
        // Result shape: SELECT * FROM extensions WHERE (extension LIKE ? OR name LIKE ?) AND
        // (extension != '<own>') AND (<department>) AND (<presence>) ORDER BY name ASC|DESC. The
        // user's own extension is left out, and sqlEscapeString quotes it and doubles any quote
        // marks.
        query.append("SELECT * FROM ")
                .append("extensions")
                .append(" WHERE (").append("extension").append(" LIKE ? OR ").append("name").append(" LIKE ?")
                .append(") AND (").append("extension").append(" != " + DatabaseUtils.sqlEscapeString(String.valueOf(mApp.profile.getExtension())))
                .append(") AND (");

        // "All" joins one LIKE per known department with OR. For example {Sales, Dev} gives
        // departments LIKE '%Sales%' OR departments LIKE '%Dev%'. Set order does not matter for an
        // OR.
        if (department.equals("All")) {
            int appended = 0;
            for (String dep : departments) {
                if (appended == 0) {
                    query.append("departments").append(" LIKE ").append(DatabaseUtils.sqlEscapeString("%" + dep + "%"));
                } else {
                    query.append(" OR ").append("departments").append(" LIKE ").append(DatabaseUtils.sqlEscapeString("%" + dep + "%"));
                }
                appended++;
            }
        } else {
            // This is a substring match, so choosing "Dev" also matches a departments value that
            // contains "DevOps".
            query.append("departments").append(" LIKE ").append(DatabaseUtils.sqlEscapeString("%" + department + "%"));
        }

        query.append(") AND (");

        // Online keeps rows whose hint is neither -1 nor 4, and Offline keeps only those rows. The
        // OR stays inside the surrounding parentheses, so it does not escape the AND chain.
        if (presence.equals("Online")) {
            query.append("hint").append(" != -1 AND ").append("hint").append(" != 4");
        }

        if (presence.equals("Offline")) {
            query.append("hint").append(" = -1 OR ").append("hint").append(" = 4");
        }

        // For All, the only test is that hint differs from -111.
        if (presence.equals("All")) {
            query.append("hint").append(" != -111 ");
        }

        // Sorted by name only; the direction comes from the stored sort choice.
        query.append(") ORDER BY ").append("name");

        query.append(asc ? " ASC" : " DESC");

        return query.toString();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Logger.d(TAG, "onLoadFinished");
        if (loader.getId() == EXTENSIONS_LOADER) {
            Logger.d(TAG, "EXTENSIONS_LOADER data size: " + data.getCount());

            // The adapter takes the new cursor, and the favorite extensions are read from the
            // database again on every load.
            extensionsAdapter.swapCursor(data);
            extensionsAdapter.setFavoriteExtensions(Extension.getFavoriteExtensions(App.db.getReadableDatabase()));
            // The empty text is built from the stored presence, for example "Nobody is Offline";
            // "All" is shown as "Nobody is here".
            if (data.getCount() == 0) {
                String selectedPresence = localPrefs.getString(PREFS_PRESENCE, "Online");
                emptyTextLayout.setText("Nobody is " + selectedPresence);

                if (selectedPresence.equalsIgnoreCase("all")) {
                    emptyTextLayout.setText("Nobody is here");
                }
            } else {
                // Avatar downloads are requested only when rows exist; the AvatarsDownloaded
                // handler below reloads the list so the avatars appear.
                mEventBus.post(new PwEvents.DownloadAvatars());
            }


        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == EXTENSIONS_LOADER) {
            // Drops the adapter's cursor, because the loader is about to release it.
            extensionsAdapter.swapCursor(null);
        }
    }

    public void onEventMainThread(PwEvents.LoginSuccessful event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());

        // Asks for a fresh extension list; the ExtensionsLoaded handler below then reloads from
        // the database.
        mEventBus.post(new GetExtensionsEvent());
    }

    public void onEventMainThread(PwEvents.ExtensionsLoaded event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());

        getLoaderManager().restartLoader(EXTENSIONS_LOADER, null, this);
    }

    public void onEventMainThread(PwEvents.AvatarsDownloaded event) {
        Logger.d(TAG, "onEventMainThread " + event.getClass().getSimpleName());

        getLoaderManager().restartLoader(EXTENSIONS_LOADER, null, this);
    }

    /**
     * displays contacts depending on preferences
     */
    private void showContacts() {
        Logger.d(TAG, "showContacts");

        getLoaderManager().restartLoader(EXTENSIONS_LOADER, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick position=" + position);

        // The adapter items are Integer cursor positions; the position is turned into a row id,
        // and the Extension is read again from the database.
        Integer cursorPosition = (Integer) parent.getItemAtPosition(position);

        long idForPosition = extensionsAdapter.getIdForPosition(cursorPosition);
        Extension ext = Extension.getById(App.db.getReadableDatabase(), idForPosition);


        // If no row is found for the id, the tap does nothing.
        if (ext != null) {
            if (forCallTransfer) {
                // In transfer mode only the extension number is posted for the transfer screen; no
                // activity is started.
                EventBus.getDefault().post(new CallTransferActivity.CallTransferTargetSelectedEvent(ext.extension));
            } else {
                Intent contactInfoActivityIntent = new Intent(mActivity, ExtensionInfoActivity.class);
                contactInfoActivityIntent.putExtra(ExtensionInfoActivity.EXTRA_EXTENSION, ext);
                startActivity(contactInfoActivityIntent);
            }
        }
    }

    public void onEventMainThread(ModuleActivity.SearchButtonClickedEvent event) {
        Logger.d(TAG, "onEventMainThread SearchButtonClickedEvent");

        toggleSearchActionView();
    }

    public void onEventMainThread(PwEvents.PhoneNumbersChanged event) {
        Logger.d(TAG, "onEventMainThread PhoneNumbersChangedEvent");

        getLoaderManager().restartLoader(EXTENSIONS_LOADER, null, this);
    }

    public void onEventMainThread(PwEvents.ExtensionHint event) {
        Logger.d(TAG, "onEventMainThread ExtensionHint");
        getLoaderManager().restartLoader(EXTENSIONS_LOADER, null, this);
    }

    /**
     * searchItem is set in onCreateOptionsMenu, so this toggle works only after the menu has been
     * created.
     */
    public void toggleSearchActionView() {
        if (searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        } else {
            searchItem.expandActionView();
        }
    }


    /**
     * The order matters: the view is built first, then the adapter is attached to it, then the
     * data is reloaded into it.
     */
    private void prepareAbsListView() {
        gridOn = localPrefs.getBoolean(PREFS_GRID_ON, GRID_ON_BY_DEFAULT);

        if (gridOn && !forCallTransfer) {
            createAndAddGridView();
        } else {
            createAndAddListView();
        }

        createAndSetAdapter();

        showContacts();
    }

    /**
     * Uses the usual ViewHolder pattern: a new row is inflated only when no convertView is given,
     * and a recycled row keeps its looked-up child views in its tag. Resource id 0 goes to super
     * because getView inflates its own layout.
     */
    public static class RightDrawerAdapter extends ArrayAdapter<RightDrawerItem> {

        Context context;
        LayoutInflater inflater;

        public RightDrawerAdapter(Context context, List<RightDrawerItem> objects) {
            super(context, 0, objects);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_right_drawer_row, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each row shows its item's icon resource, title and currently selected value.
            holder.icon.setImageResource(getItem(position).iconResourceId);
            holder.title.setText(getItem(position).title);
            holder.selectedValue.setText(getItem(position).selectedValue);

            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView title;
            TextView selectedValue;

            public ViewHolder(View convertView) {
                icon = (ImageView) convertView.findViewById(R.id.view_right_drawer_row_icon);
                title = (TextView) convertView.findViewById(R.id.view_right_drawer_row_title);
                selectedValue = (TextView) convertView.findViewById(R.id.view_right_drawer_row_selectedValue);
            }
        }

    }

    /**
     * Plain data for one drawer row: an id, the title, the displayed selected value and an icon
     * resource id.
     */
    public static class RightDrawerItem {
        public int id;
        public String title;
        public String selectedValue;
        public int iconResourceId;

        public RightDrawerItem(int id, String title, String selectedValue, int iconResourceId) {
            this.id = id;
            this.title = title;
            this.selectedValue = selectedValue;
            this.iconResourceId = iconResourceId;

        }
    }
}
