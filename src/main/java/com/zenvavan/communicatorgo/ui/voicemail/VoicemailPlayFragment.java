/*
 * Shows one stored voicemail and plays it through MediaPlayer, with a seek bar, a speaker or
 * earpiece choice, and menu actions to delete, archive or call back. The voicemail id and folder
 * come from the fragment arguments. A cursor loader then reads the row, fills the views and arms
 * the play button, and it starts playback at once when autoplay is set or a position was saved. A
 * tap on play pauses or resumes an existing player, plays the local file under the app's files
 * directory, or posts a fetch request and taps play again when the file event arrives. Delete,
 * archive and fetch all post events and react to result events, which this fragment only receives
 * while registered, from onResume to onPause; onStop releases the player.
 */
package com.zenvavan.communicatorgo.ui.voicemail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.pw.model.Voicemail;
import com.zenvavan.communicatorgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.communicatorgo.utils.FormattingUtils;
import com.zenvavan.communicatorgo.utils.Logger;
import com.zenvavan.communicatorgo.utils.Utils;
import com.bumptech.glide.Glide;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for the seek bar, the play button, player completion and the cursor
 * loader, so all these callbacks share the fields below.
 */
public class VoicemailPlayFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener,
        MediaPlayer.OnCompletionListener, LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = VoicemailPlayFragment.class.getSimpleName();

    public static final String EXTRA_VOICEMAIL_ID = "EXTRA_VOICEMAIL_ID";

    public static final String EXTRA_AUTO_PLAY = "EXTRA_AUTO_PLAY";

    public static final String EXTRA_FOLDER = "EXTRA_FOLDER";

    private static final String SAVED_PROGRESS = "SAVED_PROGRESS";

    /**
     * The popup activity calls this with autoPlay true, which makes onLoadFinished click play as
     * soon as the row is loaded.
     */
    public static Fragment newInstance(long voicemailId, String folder, boolean autoPlay) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_VOICEMAIL_ID, voicemailId);
        args.putBoolean(EXTRA_AUTO_PLAY, autoPlay);
        args.putString(EXTRA_FOLDER, folder);
        VoicemailPlayFragment f = new VoicemailPlayFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Leaves EXTRA_AUTO_PLAY out of the arguments; onActivityCreated checks containsKey, so
     * autoPlay keeps its default of false.
     */
    public static VoicemailPlayFragment newInstance(long voicemailId, String folder) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_VOICEMAIL_ID, voicemailId);
        args.putString(EXTRA_FOLDER, folder);
        VoicemailPlayFragment f = new VoicemailPlayFragment();
        f.setArguments(args);
        return f;
    }

    @Bind(R.id.fragment_voicemail_play_avatar)
    ImageView avatar;
    @Bind(R.id.fragment_voicemail_play_name)
    TextView name;
    @Bind(R.id.fragment_voicemail_play_details)
    TextView details;
    @Bind(R.id.fragment_voicemail_play_playBtn)
    ImageView playPause;
    @Bind(R.id.fragment_voicemail_play_seekBar)
    SeekBar seekBar;
    @Bind(R.id.fragment_voicemail_play_duration)
    TextView duration;
    @Bind(R.id.fragment_voicemail_play_output)
    Spinner outputSpinner;

    /**
     * Set in onAttach and used for dialogs, toasts, the files directory and finishing after a
     * delete.
     */
    FragmentActivity mActivity;

    /**
     * Serves as the context for the player's data source and supplies the avatar hashes for the
     * contact picture.
     */
    App mApp;

    /**
     * Read from a boolean resource; it decides whether a successful delete removes only this
     * fragment or finishes the whole activity.
     */
    private boolean mLandscapeMode;

    /**
     * Holds the delete progress dialog. showProgressDialog replaces it, and the delete or archive
     * result events cancel it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Stream type for the next player that playFile builds: spinner position 0 maps to
     * STREAM_MUSIC and position 1 to STREAM_VOICE_CALL.
     */
    private int output = AudioManager.STREAM_MUSIC;

    EventBus mEventBus = EventBus.getDefault();

    /**
     * Null before the first play, after completion, after onStop and after a failed prepare; most
     * methods branch on this null check.
     */
    MediaPlayer mediaPlayer;

    SQLiteCursorLoader mCursorLoader;

    /**
     * Bound as the only argument of the single-voicemail query in onCreateLoader.
     */
    long mVoicemailId;

    /**
     * Filled from the cursor in onLoadFinished together with mName and mExtension; all three are
     * null until then.
     */
    String mFileName;

    String mName;

    String mExtension;

    /**
     * Names a subfolder under files/voicemail and is sent with every delete, archive and fetch
     * event; when it equals "old", the archive menu item is hidden.
     */
    String mFolder;

    /**
     * Bound to the looper of the thread that constructs the fragment; the seek bar updater is
     * posted through it.
     */
    Handler mHandler = new Handler();

    Runnable mSeekBarUpdater = new SeekBarUpdater();

    /**
     * Playback position in milliseconds restored from SAVED_PROGRESS. A nonzero value makes
     * onLoadFinished start playback, and onClick applies it once and then resets it to 0.
     */
    int savedProgress;

    /**
     * Download dialog that back or an outside touch cannot dismiss; only its Cancel button or the
     * arrival of the file event closes it.
     */
    ProgressDialog mDownloadProgress;

    boolean autoPlay;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.i(TAG, "onAttach, activity: " + activity);
        // Cast to FragmentActivity because a successful delete in landscape mode uses its support
        // fragment manager.
        mActivity = (FragmentActivity) activity;
        mApp = (App) activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(TAG, "onCreate called. savedInstanceState == null: " + (savedInstanceState == null));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_voicemail_play, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // setHasOptionsMenu is called in onActivityCreated only after mFolder is read, so mFolder
        // is set by the time this runs. For messages already in "old", archive is both hidden and
        // disabled.
        if (mFolder.equals("old")) {
            menu.findItem(R.id.menu_voicemail_archive).setVisible(false);
            menu.findItem(R.id.menu_voicemail_archive).setEnabled(false);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so that each of the three handled items reports the selection as
        // consumed; any other id takes the superclass result.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_voicemail_delete:
                deleteVoicemail();
                break;
            case R.id.menu_voicemail_archive:
                archiveVoicemail();
                break;
            case R.id.menu_voicemail_call:
                callContact();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void callContact() {
        // Uses the extension and name read from the loaded row; both are null until onLoadFinished
        // fills them.
        startActivity(OngoingCallActivity.makeCall(mActivity, mExtension, mName));
    }

    private void deleteVoicemail() {
        Logger.d(TAG, "deleteVoicemail mFileName=" + mFileName);
        List<String> fileNames = new ArrayList<>();
        fileNames.add(mFileName);
        // Posts a delete request with a one-element file list and the current folder. The dialog
        // shown next stays up until the VoicemailDelete result handler cancels it.
        mEventBus.post(new PwEvents.DeleteVoicemail(fileNames, mFolder));
        showProgressDialog("Deleting voicemail...");
    }

    private void showProgressDialog(String message) {
        Logger.d(TAG, "showProgressDialog " + message);
        // Cancels a dialog that is still showing before creating the next one, so at most one
        // delete dialog is visible and the field points to it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    private void archiveVoicemail() {
        Logger.d(TAG, "archiveVoicemail mFileName=" + mFileName);
        List<String> fileNames = new ArrayList<>();
        fileNames.add(mFileName);
        mEventBus.post(new PwEvents.ArchiveVoicemail(fileNames, mFolder));
        // This toast appears as soon as the request is posted, before any result arrives. The
        // VoicemailArchive handler later shows a second toast on success, or the error message on
        // failure.
        Toast.makeText(mActivity, "Message archived", Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voicemail_play, container, false);
        Logger.i(TAG, "onCreateVeiw called");
        // Fills the @Bind fields through the generated view binder; code that touches those views
        // must run after this call.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.i(TAG, "onActivityCreated savedInstanceState is null:" + (savedInstanceState == null));
        mLandscapeMode = getResources().getBoolean(R.bool.landscape);
        // Every later step, including the loader query, the file path and the menu, depends on
        // mVoicemailId and mFolder being set here.
        mVoicemailId = getArguments().getLong(EXTRA_VOICEMAIL_ID);
        mFolder = getArguments().getString(EXTRA_FOLDER);
        Logger.d(TAG, "mVoicemailId=" + mVoicemailId);
        Logger.d(TAG, "mFolder=" + mFolder);
        if (getArguments().containsKey(EXTRA_AUTO_PLAY)) {
            autoPlay = getArguments().getBoolean(EXTRA_AUTO_PLAY);
        }

        // SAVED_PROGRESS is only written when a player existed at save time. Otherwise getInt
        // returns 0, which means no automatic start and playback from the beginning.
        if (savedInstanceState != null) {
            savedProgress = savedInstanceState.getInt(SAVED_PROGRESS);
        }

        LinearLayout root = (LinearLayout) getView().findViewById(R.id.fragment_voicemail_play_root);
        // Lets the root's children draw into its padding area.
        root.setClipToPadding(false);

        // Starts the only loader, id 0, with this fragment as its callbacks; onLoadFinished does
        // the remaining view setup.
        getLoaderManager().initLoader(0, null, this);
        setHasOptionsMenu(true);
        prepareOutputSpinner();
    }

    private void prepareOutputSpinner() {
        // Position 0 is speaker and position 1 is earpiece; onItemSelected maps positions to
        // stream types by this order.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                new String[] { getString(R.string.speaker), getString(R.string.earpiece) });
        outputSpinner.setAdapter(spinnerAdapter);
        outputSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The chosen output is stored for the next player; only an existing player is
                // rebuilt, so the selection the spinner reports when its adapter is first set
                // starts nothing.
                if (position == 0) {
                    output = AudioManager.STREAM_MUSIC;
                } else {
                    output = AudioManager.STREAM_VOICE_CALL;
                }
                if (mediaPlayer != null) {
                    // Rebuilds the player so the new stream type applies. Playback restarts from 0
                    // rather than from the current position, also when it was paused. The old
                    // player is released before the field is overwritten.
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mHandler.removeCallbacks(mSeekBarUpdater);
                    try {
                        playFile(0);
                        playPause.setImageResource(R.drawable.ic_pause_24dp);
                    } catch (Exception e) {
                        // On failure the play icon comes back and the field is cleared, so a later
                        // tap goes through the file or download path again.
                        e.printStackTrace();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        playPause.setImageResource(R.drawable.ic_play_arrow_24dp);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Logger.i(TAG, "onViewStateResotored called");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.i(TAG, "onStart called");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "onResume called");
        // Registers the onEventMainThread handlers below; results posted while the fragment is
        // paused are not received here.
        mEventBus.register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInsanceState) {
        super.onSaveInstanceState(savedInsanceState);
        Logger.i(TAG, "onSaveInstanceState called");
        if (mediaPlayer != null) {
            // Stores the position in milliseconds. onActivityCreated reads it into savedProgress,
            // and onClick then passes it to playFile.
            savedInsanceState.putInt(SAVED_PROGRESS, mediaPlayer.getCurrentPosition());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i(TAG, "onPause called");
        mEventBus.unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.i(TAG, "onStop called");
        // Removes the updater first, because SeekBarUpdater reads mediaPlayer on every tick and
        // the field is set to null below.
        mHandler.removeCallbacks(mSeekBarUpdater);

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.i(TAG, "onDetach called");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i(TAG, "onDestroy called");
        // Either dialog may be null if it was never shown; both are dismissed so that neither
        // outlives the fragment.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mDownloadProgress != null) {
            mDownloadProgress.dismiss();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Without a player the bar is held at 0, so dragging before playback has no effect. With a
        // player, only user drags seek; the updater's own setProgress calls arrive with fromUser
        // false and are ignored. Progress is in milliseconds because the max is set to duration
        // times 1000.
        if (mediaPlayer == null) {
            seekBar.setProgress(0);
        } else if (fromUser && mediaPlayer != null) {
            mediaPlayer.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    @Override
    public void onClick(View view) {
        // Handles three cases: pause a playing player, resume a paused one, or, with no player,
        // play the local file or download it first.
        if (view.getId() == R.id.fragment_voicemail_play_playBtn) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playPause.setImageResource(R.drawable.ic_play_arrow_24dp);
                mHandler.removeCallbacks(mSeekBarUpdater);
            } else if (mediaPlayer != null) {
                mediaPlayer.start();
                playPause.setImageResource(R.drawable.ic_pause_24dp);
                mHandler.post(mSeekBarUpdater);
            } else {
                // The path is the files directory, then /voicemail/, the folder and the file name.
                // playFile builds the same path, so the two must change together.
                File file = new File(mActivity.getFilesDir() + "/voicemail/" + mFolder + "/" + mFileName);
                Log.d(TAG, "voicemail file at " + file.getAbsolutePath() + " exists: " + file.exists());
                if (file.exists()) {
                    try {
                        // If preparing fails, the icon goes back to play and the unprepared
                        // player is dropped, so the next tap tries the file again. A restored
                        // position applies to this first start only.
                        playFile(savedProgress);
                        savedProgress = 0;
                        playPause.setImageResource(R.drawable.ic_pause_24dp);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        playPause.setImageResource(R.drawable.ic_play_arrow_24dp);
                    }
                } else {
                    // The download runs asynchronously. When the VoicemailFile event for this file
                    // arrives, its handler clicks play again and this branch then finds the file.
                    downloadFile();
                }


            }
        }
    }

    /**
     * Sets the stream type before prepare, which blocks until the player is ready or throws. The
     * seek comes after start, and 0 simply plays from the beginning. The parameter shadows the
     * field of the same name; callers pass either the field or 0. If an exception is thrown,
     * mediaPlayer already points to the new player, and the callers release it.
     */
    private void playFile(int savedProgress) throws Exception {
        File file = new File(mActivity.getFilesDir() + "/voicemail/" + mFolder + "/" + mFileName);
        Uri myUri = Uri.parse(file.getAbsolutePath());
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(output);
        mediaPlayer.setDataSource(mApp, myUri);
        mediaPlayer.prepare();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.start();
        mediaPlayer.seekTo(savedProgress);
        // Starts the updater loop, which reposts itself every 100 ms until it is removed.
        mHandler.post(mSeekBarUpdater);
    }

    private void downloadFile() {
        Logger.d(TAG, "downloadFile");
        // Builds a new dialog for each download. Its Cancel button sets downloadCancaled, so the
        // next file event does not start playback.
        mDownloadProgress = new ProgressDialog(mActivity);
        mDownloadProgress.setMessage("Downloading voicemail, please wait...");
        mDownloadProgress.setCancelable(false);
        mDownloadProgress.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadCancaled = true;
                mDownloadProgress.dismiss();
            }
        });
        mDownloadProgress.show();
        // The result comes back as a PwEvents.VoicemailFile event, handled in onEventMainThread.
        PwEvents.FetchVoicemailFile fetchVoicemailFile = new PwEvents.FetchVoicemailFile(mFileName, mFolder);
        mEventBus.post(fetchVoicemailFile);
    }

    /**
     * Set by the download dialog's Cancel button and cleared by the next VoicemailFile event. One
     * cancel therefore swallows the next file event, whichever file it names.
     */
    boolean downloadCancaled = false;

    /**
     * Runs on the main thread. On error, only a toast shows and no player is built. The file name
     * check stops a result for another voicemail from starting playback here, and performClick
     * re-enters onClick, which now finds the file on disk.
     */
    public void onEventMainThread (PwEvents.VoicemailFile event) {
        Logger.d(TAG, "onEventMainThread VoicemailFileEvent: " + event.toString());
        if (downloadCancaled) {
            downloadCancaled = false;
        } else {
            if (mDownloadProgress != null && mDownloadProgress.isShowing()) {
                mDownloadProgress.dismiss();
            }
            if (event.getError() != null) {
                Toast.makeText(mActivity, event.getError(), Toast.LENGTH_SHORT).show();
            } else if (event.getFileName().equals(mFileName)) {
                playPause.performClick();
            }
        }
    }

    public void onEventMainThread(PwEvents.VoicemailDelete event) {
        Logger.d(TAG, "onEventMainThread " + event);

        // Closes the delete dialog before the outcome is handled, whether the delete succeeded or
        // failed.
        cancelProgressDialog();

        if (event.success) {
            Toast.makeText(mActivity, "Message deleted", Toast.LENGTH_SHORT).show();
            // In landscape mode only this fragment is removed and the hosting activity stays open;
            // otherwise the activity is finished.
            if (mLandscapeMode) {
                mActivity.getSupportFragmentManager().beginTransaction()
                        .remove(this)
                        .commit();
            } else {
                mActivity.finish();
            }
        } else {
            Toast.makeText(mActivity, event.errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread(PwEvents.VoicemailArchive event) {
        Logger.d(TAG, "onEventMainThread " + event);

        // Archiving opens no progress dialog, so this only cancels a delete dialog that may still
        // be showing.
        cancelProgressDialog();

        if (event.success) {
            Toast.makeText(mActivity, "Message archived", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mActivity, event.errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    private void cancelProgressDialog() {
        // The isShowing check makes a second result event after the dialog has closed do nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Runs after playback ends. The player is released and set to null, so the next tap builds
        // a new one from the start.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The updater is removed before the field is set to null, because each tick reads
        // mediaPlayer.
        mHandler.removeCallbacks(mSeekBarUpdater);
        playPause.setImageResource(R.drawable.ic_play_arrow_24dp);
        seekBar.setProgress(0);
        mp.release();
        mediaPlayer = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // The query takes the voicemail id as its only bound argument, passed as a string, and
        // reads from App.db.
        mCursorLoader = new SQLiteCursorLoader(mActivity, App.db, Voicemail.getSingleVmQuery(),
                new String[]{mVoicemailId + ""});
        return mCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Logger.d(TAG, "onLoadFinished cursor count: " + cursor.getCount());
        mCursorLoader = (SQLiteCursorLoader) loader;

        // With no matching row, the listeners are never set, so the play button and seek bar do
        // nothing.
        if (cursor.moveToFirst()) {
            mName = cursor.getString(cursor.getColumnIndex("vm_from_name"));
            mExtension = cursor.getString(cursor.getColumnIndex("vm_from_extension"));
            int duration = cursor.getInt(cursor.getColumnIndex("vm_duration"));
            long timestamp = cursor.getLong(cursor.getColumnIndex("vm_timestamp"));
            mFileName = cursor.getString(cursor.getColumnIndex("vm_file_name"));
            Logger.i(TAG, "mFileName=" + mFileName);
            // Timestamp and duration are multiplied by 1000 into milliseconds. For example, a
            // duration of 45 gives a seek bar max of 45000, the same unit that getCurrentPosition
            // and seekTo use.
            String when = DateUtils.getRelativeTimeSpanString(timestamp*1000).toString();
            String durationStr = FormattingUtils.getTimeString(duration * 1000);

            name.setText(mName + " (" + mExtension + ")");
            details.setText(when);
            this.duration.setText(durationStr);
            // The listeners are attached only now that mFileName is known, since the click path
            // builds the file path from it.
            seekBar.setOnSeekBarChangeListener(this);
            seekBar.setMax(duration * 1000);
            playPause.setOnClickListener(this);

            Glide
                    .with(this)
                    .load(Utils.getAvatarGlideUrl(mApp.avatarHashes.getAvatarFileName(mExtension)))
                    .error(R.drawable.ic_contact_picture)
                    .into(avatar);

            // Either a restored position or the autoplay argument starts playback without a tap;
            // performClick runs onClick, which passes savedProgress to playFile.
            if (savedProgress != 0 || autoPlay) {
                playPause.performClick();
            }
        }


    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Copies the player's position in milliseconds to the seek bar every 100 ms on mHandler, and
     * onProgressChanged treats these updates as non-user changes. Pause, completion, the output
     * rebuild and onStop each remove it before the player goes away.
     */
    class SeekBarUpdater implements Runnable {

        @Override
        public void run() {
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            mHandler.postDelayed(mSeekBarUpdater, 100);

        }
    }
}
