/*
 * Drives the list from a SQLiteCursorLoader over App.db: each resume restarts loader 0, and
 * onLoadFinished swaps the new cursor into a CallLogCursorAdapter. Clearing the missed-call count
 * needs the page to be both resumed and user-visible, so onResume and setUserVisibleHint each
 * check the other condition before calling clearMissedCalls. A row tap runs a second, direct query
 * for that number's calls and shows the rows in an AlertDialog. When that dialog is dismissed, it
 * hands null to changeCursor on its details adapter.
 */
package com.zenvavan.communicatorgo.ui.phone;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.model.CallLogEntry;
import com.zenvavan.communicatorgo.model.CallLogEntryExtra;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.ui.ModuleActivity;
import com.zenvavan.communicatorgo.ui.phone.call.OngoingCallActivity;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;

/**
 * Recents page of the phone pager: the call log, one row per number, newest first. A row's call
 * button calls the number back, and tapping a row lists that number's single calls. While the page
 * is shown the missed-call count is cleared.
 */
public class RecentsFragment extends PhoneActivityFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, CallLogCursorAdapter.CallNumberListener, AdapterView.OnItemClickListener {
    public static final String TAG = RecentsFragment.class.getSimpleName();

    private ListView listView;
    private CallLogCursorAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_recents, container, false);
        listView = (ListView) view.findViewById(R.id.fragment_recents_list_view);
        // The empty view is shown instead of the list while the adapter has no rows, for example
        // before the first load or with an empty log.
        listView.setEmptyView(view.findViewById(R.id.empty_view));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment itself is passed as the CallNumberListener, so onCallClicked receives the
        // rows' call requests.
        adapter = new CallLogCursorAdapter(getActivity(), this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, so a call just made or missed is listed on return.
        getLoaderManager().restartLoader(0, null, this);
        // Clears only when this is also the page on screen; an off-screen resume leaves the count,
        // and setUserVisibleHint clears it once the page is shown.
        if (getUserVisibleHint()) clearMissedCalls();
    }

    /**
     * The pager calls this when the page becomes the shown one.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the fragment is resumed; in that case onResume does the
        // clearing instead.
        if (isVisibleToUser && isResumed()) clearMissedCalls();
    }

    private void clearMissedCalls() {
        Profile profile = Profile.getInstance(getActivity());
        // Writes and saves only when the count is above zero, so repeated resumes and page
        // switches do nothing once it is 0; only then is the drawer badge refreshed.
        if (profile.getMissedCallCount() > 0) {
            profile.setMissedCallCount(0).save();
            ((ModuleActivity) getActivity()).updateDrawerNotifications();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are not used: the single loader runs CallLogEntry's all-entries query on
        // App.db with no bind arguments.
        return new SQLiteCursorLoader(getActivity(), App.db, CallLogEntry.getAllQuery(), null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor leaves the old cursor open; the loader owns the cursors it delivers and
        // closes them itself.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader's cursor is about to be closed, so the adapter must let go of it here.
        adapter.swapCursor(null);
    }

    @Override
    public void onCallClicked(String number, String name) {
        // Both the rows' call buttons and the details dialog's call button end here.
        startActivity(OngoingCallActivity.makeCall(getActivity(), number, name));
    }

    /**
     * Shows the single calls with the row's number, with a button to call it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast relies on the adapter returning its cursor moved to position, so the column
        // reads below come from the tapped row.
        Cursor cursor = (Cursor) adapter.getItem(position);
        // Copied into finals now because the button listener needs them after the cursor has moved
        // on to other rows.
        final String number = cursor.getString(cursor.getColumnIndex(CallLogEntry.NUMBER));
        final String name = cursor.getString(cursor.getColumnIndex(CallLogEntry.NAME));

        final CallLogDetailsCursorAdapter details = new CallLogDetailsCursorAdapter(getActivity());
        // Runs on the main thread outside the loader, with the row's number as the only bind
        // argument.
        details.swapCursor(App.db.getReadableDatabase().rawQuery(CallLogEntryExtra.getForEntryNumber(), new String[]{number}));
        // The title is taken from the tapped row's name view, so it matches what the row shows;
        // setAdapter with a null listener makes the detail rows display-only.
        new AlertDialog.Builder(getActivity())
                .setTitle(((TextView) view.findViewById(R.id.list_call_log_item_name)).getText())
                .setAdapter(details, null)
                .setPositiveButton(R.string.menu_call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same path as a row's call button.
                        onCallClicked(number, name);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs however the dialog closes (either button or back), so the details
                        // cursor is released each time.
                        details.changeCursor(null);
                    }
                })
                .show();
    }
}
