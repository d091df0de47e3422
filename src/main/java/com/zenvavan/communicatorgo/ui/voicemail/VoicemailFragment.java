/*
 * Shows the voicemails of one folder, new or archived, from a local database query, and lets the
 * user refresh, play, delete or archive them. onActivityCreated builds the list adapter and starts
 * loader 0, whose SQLiteCursorLoader runs Voicemail.getAllQuery(folderType) against App.db;
 * onLoadFinished swaps that cursor into the adapter and updates the empty view, subtitle and
 * notifications. User actions are posted as events on the default EventBus, and each
 * VoicemailListFetched event restarts the loader so the list is re-read from the database. The
 * fragment is subscribed only between onResume and onPause, and it must be created through
 * newInstance because onCreate reads its arguments unconditionally.
 */
package com.zenvavan.communicatorgo.ui.voicemail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.common.CommonNotificationsManager;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.pw.model.Voicemail;
import com.zenvavan.communicatorgo.ui.ModuleActivity;
import com.zenvavan.communicatorgo.utils.Logger;
import com.zenvavan.communicatorgo.utils.Utils;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class VoicemailFragment extends Fragment implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, VoicemailCursorAdapter.PlayClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = VoicemailFragment.class.getSimpleName();

    public static final int NEW = 0;
    public static final int OLD = 1;
    public static final String EXTRA_FOLDER = "EXTRA_FOLDER";
    public static final String EXTRA_LAUNCH_FROM_NOTIFICATION = "EXTRA_LAUNCH_FROM_NOTIFICATION";
    /**
     * Puts the folder and the notification flag into the arguments Bundle, so both survive
     * re-creation of the fragment; onCreate reads them back. Every folder check here compares with
     * NEW, so any value other than NEW behaves like OLD.
     */
    public static VoicemailFragment newInstance(int folder, boolean mLaunchFromNotification) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_FOLDER, folder);
        bundle.putBoolean(EXTRA_LAUNCH_FROM_NOTIFICATION, mLaunchFromNotification);
        VoicemailFragment fragment = new VoicemailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Leaves the notification flag out, so getBoolean in onCreate yields false. The listener lives
     * only in a field, not in the arguments: a fragment re-created by the system has none, and
     * item clicks then fall back to launching VoicemailPlayActivity.
     */
    public static VoicemailFragment newInstance(int folder, VoicemailActionsListener listener) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_FOLDER, folder);
        VoicemailFragment fragment = new VoicemailFragment();
        fragment.setArguments(bundle);
        fragment.setVoicemailActionsListener(listener);
        return fragment;
    }

    private void setVoicemailActionsListener(VoicemailActionsListener listener) {
        this.mVoicemailActionsListener = listener;
    }

    EventBus mEventBus = EventBus.getDefault();
    /**
     * Starts as NEW but is always overwritten from the arguments in onCreate.
     */
    int folderType = NEW;
    private boolean mLandscapeMode;
    private boolean mLaunchFromNotification;

    @Bind(R.id.fragment_voice_mail_list) ListView listView;
    @Bind(R.id.fragment_voice_mail_empty_view) TextView emptyView;

    @Bind(R.id.fragment_voicemail_swipeContainer) SwipeRefreshLayout swipeRefreshLayout;

    ProgressDialog mLoadingProgress;

    VoicemailCursorAdapter mCursorAdapter;
    ActionMode mActionMode;
    App mApp;
    /**
     * Toggle state for the select-all action; onDestroyActionMode resets it so each new action
     * mode starts unselected.
     */
    boolean allSelected;
    SQLiteCursorLoader cursorLoader;
    AppCompatActivity mActivity;

    VoicemailActionsListener mVoicemailActionsListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.i(TAG, "onAttach, activity: " + activity);
        // Throws ClassCastException if the host is not a VoicemailActivity; onEvent later also
        // casts the same object to ModuleActivity.
        this.mActivity = (VoicemailActivity) activity;
        mApp = (App) activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(TAG, "onCreate called. savedInstanceState == null: " + (savedInstanceState == null));
        // getArguments() is non-null only when the fragment was built by newInstance; otherwise
        // this line throws a NullPointerException.
        folderType = getArguments().getInt(EXTRA_FOLDER);
        mLaunchFromNotification = getArguments().getBoolean(EXTRA_LAUNCH_FROM_NOTIFICATION);
        Logger.i(TAG, "folderType=" + folderType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voice_mail, container, false);
        Logger.i(TAG, " onCreateVeiw called");
        // Fills listView, emptyView and swipeRefreshLayout through the generated ViewBinder, so
        // they exist by the time onActivityCreated uses them.
        ButterKnife.bind(this, view);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.i(TAG, "onActivityCreated savedInstanceState is null:" + (savedInstanceState == null));
        // In landscape the adapter gets no play listener and the subtitle is cleared after every
        // load.
        mLandscapeMode = getResources().getBoolean(R.bool.landscape);
        swipeRefreshLayout.setOnRefreshListener(this);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int totalVisibleItems, int totalItems) {
                // Pull-to-refresh is enabled only while the first visible row's top is at or below
                // the list's top edge. If the row is scrolled up to top -40, the gesture is off
                // and a downward drag scrolls the list. With no children the value is 0, so an
                // empty list can still be refreshed.
                int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ?
                        0 : listView.getChildAt(0).getTop();
                swipeRefreshLayout.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        // The adapter starts without a cursor; the loader supplies one in onLoadFinished.
        mCursorAdapter = new VoicemailCursorAdapter(mActivity, null, mLandscapeMode ? null : this);
        listView.setAdapter(mCursorAdapter);
        listView.setOnItemClickListener(this);
        // A long press starts the contextual action mode that the listener below drives.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                mode.setTitle(listView.getCheckedItemCount() + " selected");
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.fragment_voicemail_context_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                Logger.d(TAG, "onPrepareActionMode");
                MenuItem item = menu.findItem(R.id.menu_voicemail_archive);
                // Archiving is offered only in the NEW folder; for OLD the item is both hidden and
                // disabled.
                item.setVisible(folderType == NEW);
                item.setEnabled(folderType == NEW);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_voicemail_selectAll:
                        selectAllItems();
                        return true;

                    case R.id.menu_voicemail_delete:
                        deleteSelectedItems();
                        // Delete and archive end the action mode, which also resets allSelected;
                        // select-all keeps the mode open.
                        mode.finish();
                        return true;

                    case R.id.menu_voicemail_archive:
                        archiveSelectedItems();
                        mode.finish();
                        return true;
                }
                // Unknown items return false so they are not consumed.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                allSelected = false;
            }
        });

        emptyView.setText(folderType == NEW ? "No New Voicemail" : "No Archived Voicemail");
        // With id 0, an existing loader is reused across configuration changes; later reloads use
        // restartLoader with the same id.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        Logger.i(TAG, "mLaunchFromNotification=" + mLaunchFromNotification);
        if (folderType == NEW) {
            // NEW subscribes with priority 1 and OLD with priority 2, so a posted event reaches
            // the OLD fragment before the NEW one. NEW can therefore cancel delivery only for
            // subscribers ranked below it.
            mEventBus.register(this, 1);
        } else {
            mEventBus.register(this, 2);
        }

        boolean isPwRegistered = mApp.registrationStatus.isPwRegistered();

        // An automatic fetch happens only for the NEW folder, only when registration is active,
        // and not on the first resume after a launch from a notification. The spinner is shown
        // before the request is posted.
        if (folderType == NEW
                && !mLaunchFromNotification
                && isPwRegistered) {
            swipeRefreshLayout.setRefreshing(true);
            mEventBus.post(new PwEvents.GetVoicemailList());
            Logger.i(TAG, "posted GetVoicemailList event");
        }
        // Clearing the flag means later resumes, for example returning from playback, do fetch.
        mLaunchFromNotification = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i(TAG, "onPause called");
        // Stops events from reaching this fragment, and so from touching its views, while it is
        // paused.
        mEventBus.unregister(this);
    }

    /**
     * Restarting loader 0 re-runs the query, and onLoadFinished then refreshes the list. This
     * handler runs in the posting thread because EventBus permits cancelEventDelivery only there.
     * For NEW, cancelling keeps the event from reaching lower-priority subscribers.
     */
    public void onEvent(PwEvents.VoicemailListFetched event) {
        Logger.d(TAG, folderType + " onEvent VoicemailListEvent");
        swipeRefreshLayout.setRefreshing(false);
        dismissProgressDialog();
        getLoaderManager().restartLoader(0, null, this);
        if (folderType == NEW) {
            mEventBus.cancelEventDelivery(event);
            ((ModuleActivity) mActivity).updateDrawerNotifications();
        }
    }

    /**
     * Any VoicemailArchive event triggers a new list request, which leads back to
     * VoicemailListFetched and a reload.
     */
    public void onEventMainThread(PwEvents.VoicemailArchive event) {
        Logger.d(TAG, folderType + " onEventMainThread VoicemailArchiveEvent");
        mEventBus.post(new PwEvents.GetVoicemailList());
    }

    public void onEventMainThread(PwEvents.VoicemailDelete event) {
        Logger.d(TAG, folderType + " onEventMainThread " + event.getClass().getSimpleName());
        mEventBus.post(new PwEvents.GetVoicemailList());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (mActionMode != null) {
            listView.setItemChecked(position, true);
            mActionMode.invalidate();
        } else {
            // Collects the _id of every row, not just the tapped one, by moving the adapter's
            // cursor through each position. With 3 rows and a tap on row 1, the pager gets [id0,
            // id1, id2] and opens at index 1, so the neighbouring voicemails can be swiped to.
            Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
            long[] voicemailIds = new long[cursor.getCount()];
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                voicemailIds[i] = cursor.getLong(cursor.getColumnIndex("_id"));
            }
            if (mVoicemailActionsListener != null) {
                // The listener receives only the tapped row's id and the folder string, not the
                // whole id list.
                mVoicemailActionsListener.onVoicemailClicked(id, folderType == NEW ? "new" : "old");
            } else {
                startActivity(VoicemailPlayActivity.getLaunchIntent(mActivity, voicemailIds, position,
                        folderType == NEW ? "new" : "old"));
            }

        }
    }

    private void selectAllItems() {
        // This toggles the selection: the first call checks every row, the next call unchecks them
        // all. allSelected is reset when the action mode ends.
        allSelected = !allSelected;

        // Each setItemChecked call fires onItemCheckedStateChanged, which keeps the action-mode
        // title count in step.
        for (int i = 0; i < mCursorAdapter.getCount(); i++) {
            listView.setItemChecked(i, allSelected);
        }
    }

    private void deleteSelectedItems() {
        Logger.d(TAG, "deleteSelectedItems");
        // The dialog stays up until VoicemailListFetched or onLoadFinished dismisses it.
        showProgressDialog("Deleting...");
        // Files are identified by the vm_file_name column of each checked row, and the folder is
        // sent as "new" or "old".
        mEventBus.post(new PwEvents.DeleteVoicemail(getCheckedItemsFileNames(),
                folderType == NEW ? "new" : "old"));
    }

    private void archiveSelectedItems() {
        Logger.d(TAG, "archiveSelectedItems");
        showProgressDialog("Archiving...");
        mEventBus.post(new PwEvents.ArchiveVoicemail(getCheckedItemsFileNames(),
                folderType == NEW ? "new" : "old"));
    }

    @Override
    public void onRefresh() {
        // The refresh gesture has already shown the spinner; it is hidden again on
        // VoicemailListFetched or onLoadFinished.
        mEventBus.post(new PwEvents.GetVoicemailList());
    }

    @Override
    public void onPlayClicked(long voicemailId) {
        Logger.d(TAG, "onPlayClicked voicemailId=" + voicemailId);
        startActivity(VoicemailPopupPlayActivity.getLaunchIntent(mActivity, voicemailId,
                folderType == NEW ? "new" : "old"));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Logger.d(TAG, folderType + " onCreateLoader");
        // Passes no selection arguments; the folder is baked into the query text returned for
        // folderType.
        cursorLoader = new SQLiteCursorLoader(mActivity, App.db, Voicemail.getAllQuery(folderType), null);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> objectLoader, Cursor cursor) {
        cursorLoader = (SQLiteCursorLoader) objectLoader;
        Logger.d(TAG, folderType + " onLoadFinished cursor rows: " + cursor.getCount());
        // changeCursor closes the previous cursor, so older cursors must not be used after this
        // call.
        mCursorAdapter.changeCursor(cursor);
        swipeRefreshLayout.setRefreshing(false);
        dismissProgressDialog();
        // INVISIBLE, unlike GONE, keeps the empty view's layout space.
        emptyView.setVisibility(mCursorAdapter.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
        if (folderType == NEW) {
            // The subtitle is set first and then removed in landscape or when the list is empty.
            // With 3 rows in portrait it reads "3 new"; with 0 rows it is cleared and the
            // voicemail notifications are cancelled.
            mActivity.getSupportActionBar().setSubtitle(Utils.colorSubtitle(mCursorAdapter.getCount() + " new"));
            if (mLandscapeMode || mCursorAdapter.getCount() == 0) {
                mActivity.getSupportActionBar().setSubtitle(null);
            }
            if (mCursorAdapter.getCount() == 0) {
                CommonNotificationsManager.getInstance(App.app).cancelVoicemails();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> objectLoader) {
    }

    /**
     * Creates the dialog once, reuses it afterwards, and replaces the message on each call.
     */
    private void showProgressDialog(String message) {
        if (mLoadingProgress == null) {
            mLoadingProgress = new ProgressDialog(mActivity);
        }
        mLoadingProgress.setMessage(message);
        mLoadingProgress.show();
    }

    /**
     * Does nothing if the dialog was never created or is already hidden, so load and event
     * handlers can call it freely.
     */
    private void dismissProgressDialog() {
        if (mLoadingProgress != null && mLoadingProgress.isShowing()) {
            mLoadingProgress.dismiss();
        }
    }

    /**
     * Adapter positions match cursor rows one to one, so checked position i reads cursor row i.
     * The result is an empty list if nothing is checked.
     */
    private List<String> getCheckedItemsFileNames() {
        List<String> fileNames = new ArrayList<>();
        for (int i = 0; i < mCursorAdapter.getCount(); i++) {
            if (listView.isItemChecked(i)) {
                mCursorAdapter.getCursor().moveToPosition(i);
                String vmRef = mCursorAdapter.getCursor().getString(mCursorAdapter.getCursor()
                        .getColumnIndex("vm_file_name"));
                fileNames.add(vmRef);
            }
        }
        Logger.i(TAG, "fileNames=" + fileNames);
        return fileNames;
    }

    /**
     * Implementations receive the tapped row's id and the folder as "new" or "old".
     */
    public interface VoicemailActionsListener {
        void onVoicemailClicked(long id, String folderType);
    }
}
