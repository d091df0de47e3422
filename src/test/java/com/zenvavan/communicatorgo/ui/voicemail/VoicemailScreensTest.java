/*
 * Runs the voicemail screens after signing in through PbxRule. It covers the tabbed New and
 * Archived lists, the pushed voicemail notification, playback in the full player and the popup,
 * and archiving and deleting from multi-select. The lists are filled asynchronously from the
 * server, so each step polls with pbx.until before asserting. The helpers reach into views. row
 * lays a list out at 480 by 800 so its children exist. list takes a folder page's ListView from
 * the pager adapter. field reads private fields by reflection, such as the swipe refresh listener,
 * the choice action mode and the player's output stream.
 */
package com.zenvavan.communicatorgo.ui.voicemail;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.PbxRule;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.common.CommonNotificationsManager;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.ui.phone.call.OngoingCallActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voicemail screens as a user runs them, signed in as Alice against the PBX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailScreensTest {

    @Rule
    public final PbxRule pbx = new PbxRule();

    @Before
    public void signIn() {
        // Sign-in comes before any screen is built, so the screens load the server's folders for
        // extension 101.
        pbx.startSignedIn("alice@example.test");
    }

    @Test
    public void listsFoldersInTabsAndOpensFromPushedVoicemailNotification() {
        ActivityController<VoicemailActivity> shown = Robolectric.buildActivity(VoicemailActivity.class).setup();
        VoicemailActivity screen = shown.get();
        // Folder 0 is the New tab and folder 1 the Archived tab; the server starts with one
        // message in each.
        ListView fresh = list(screen, 0), archived = list(screen, 1);
        pbx.until("the new folder", () -> fresh.getCount() == 1 && archived.getCount() == 1);
        TabLayout tabs = screen.findViewById(R.id.activity_voicemail_tabs);
        assertEquals("New", text(tabs.getTabAt(0).getCustomView()));
        assertEquals("Archived", text(tabs.getTabAt(1).getCustomView()));
        assertTrue(text(row(fresh, 0)).startsWith("Bob Example (102)"));
        assertTrue(text(row(archived, 0)).contains("(+15550199)"));
        // The drawer's voicemail entry carries the count of new messages, here 1.
        assertTrue(text(screen.findViewById(R.id.activity_modules_drawer_menu)).contains("Voicemail 1"));
        // The folder is cleared while holding the server object's lock, so the change does not
        // interleave with other code locking the same object.
        synchronized (pbx.pbx) {
            pbx.pbx.ext("101").voicemail.get("old").clear(); // emptied from a desk phone: no push
        }
        SwipeRefreshLayout pull = (SwipeRefreshLayout) archived.getParent();
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, pull, "mListener")).onRefresh();
        pbx.until("the archive refreshed", () -> archived.getCount() == 0);

        // The screen is destroyed before a new message arrives, and the fetch that follows is
        // awaited until the new list holds 2 entries.
        shown.pause().stop().destroy();
        pbx.pbx.depositVoicemail("101", "Dave <104>", 1);
        pbx.await(PwEvents.VoicemailListFetched.class, f -> f.newVoicemailList.size() == 2);
        Notification n = shadowOf((NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(CommonNotificationsManager.VOICEMAIL_NOTIF_ID);
        // The notification title counts the new messages: 1 seeded plus 1 deposited makes 2.
        assertEquals("2 new voicemails", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent reopens VoicemailActivity, which must list both new
        // messages.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        VoicemailActivity opened = Robolectric.buildActivity(VoicemailActivity.class, open).setup().get();
        ListView rows = list(opened, 0);
        pbx.until("both new messages", () -> rows.getCount() == 2);
    }

    @Test
    public void playsFetchedVoicemailOnSpeakerAndEarpieceAndInPopup() throws Exception {
        // Any media source gets a 4000 ms duration, so the player can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        VoicemailActivity screen = Robolectric.buildActivity(VoicemailActivity.class).setup().get();
        ListView fresh = list(screen, 0);
        pbx.until("the new folder", () -> fresh.getCount() == 1);
        // Tapping a row starts VoicemailPlayActivity, whose fragment sets mExtension once the
        // message row is loaded.
        fresh.performItemClick(row(fresh, 0), 0, fresh.getItemIdAtPosition(0));
        VoicemailPlayActivity player = Robolectric.buildActivity(VoicemailPlayActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        VoicemailPlayFragment page = playFragment(player);
        pbx.until("the message row", () -> page.mExtension != null);
        assertEquals("Bob Example (102)", text(page.name));
        // Play first downloads the message to files/voicemail/new/msg0001.wav; its bytes must
        // equal the server's audio before the player starts.
        page.playPause.performClick();
        pbx.until("the player", () -> page.mediaPlayer != null);
        File saved = new File(App.app.getFilesDir(), "voicemail/new/msg0001.wav");
        assertArrayEquals(pbx.pbx.ext("101").voicemail.get("new").get(0).audio, Files.readAllBytes(saved.toPath()));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(page.mediaPlayer).getState());
        Spinner output = page.outputSpinner;
        // Item 1 of the output spinner is Earpiece. Choosing it replaces the player: the speaker
        // player ends, the new one starts, and the private output field holds STREAM_VOICE_CALL.
        assertEquals("Earpiece", output.getAdapter().getItem(1));
        android.media.MediaPlayer onSpeaker = page.mediaPlayer;
        output.setSelection(1);
        pbx.until("the earpiece", () -> page.mediaPlayer != onSpeaker);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(onSpeaker).getState());
        assertEquals(AudioManager.STREAM_VOICE_CALL, (int) field(VoicemailPlayFragment.class, page, "output"));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(page.mediaPlayer).getState());

        // The row's play button opens the popup player, which starts playing on its own.
        row(fresh, 0).findViewById(R.id.list_item_voicemail_play).performClick();
        VoicemailPopupPlayActivity popup = Robolectric.buildActivity(VoicemailPopupPlayActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        VoicemailPlayFragment inline = playFragment(popup);
        pbx.until("the popup playing", () -> inline.mediaPlayer != null && inline.mediaPlayer.isPlaying());
    }

    @Test
    public void playersBroughtForwardTakeTheTappedMessageAndTheOutputChosenBeforePlaying() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        VoicemailActivity screen = Robolectric.buildActivity(VoicemailActivity.class).setup().get();
        ListView fresh = list(screen, 0), archived = list(screen, 1);
        pbx.until("the folders", () -> fresh.getCount() == 1 && archived.getCount() == 1);
        fresh.performItemClick(row(fresh, 0), 0, fresh.getItemIdAtPosition(0));
        ActivityController<VoicemailPlayActivity> player = Robolectric.buildActivity(VoicemailPlayActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        row(fresh, 0).findViewById(R.id.list_item_voicemail_play).performClick();
        ActivityController<VoicemailPopupPlayActivity> popup = Robolectric.buildActivity(VoicemailPopupPlayActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup();

        // reorder to front: the players already open get the intents of the archived message
        archived.performItemClick(row(archived, 0), 0, archived.getItemIdAtPosition(0));
        // newIntent hands the archived message to the player already open instead of building a
        // new one.
        player.newIntent(shadowOf(screen).getNextStartedActivity());
        pbx.until("the archived message", () -> text(playFragment(player.get()).name).endsWith("(+15550199)"));
        VoicemailPlayFragment page = playFragment(player.get());
        // Earpiece is chosen before play, so the player created on play uses the voice call
        // stream.
        page.outputSpinner.setSelection(1);
        pbx.until("the earpiece chosen", () -> page.outputSpinner.getSelectedItemPosition() == 1);
        page.playPause.performClick();
        pbx.until("the player", () -> page.mediaPlayer != null);
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(page.mediaPlayer).getTheAudioStreamType());

        row(archived, 0).findViewById(R.id.list_item_voicemail_play).performClick();
        // The popup open from before receives the archived message too and plays it.
        popup.newIntent(shadowOf(screen).getNextStartedActivity());
        pbx.until("the popup playing it", () -> playFragment(popup.get()).mediaPlayer != null
                && text(playFragment(popup.get()).name).endsWith("(+15550199)"));
    }

    @Test
    public void archivesAndDeletesFromMultiSelectAndCallsBackFromPlayer() {
        VoicemailActivity screen = Robolectric.buildActivity(VoicemailActivity.class).setup().get();
        ListView fresh = list(screen, 0), archived = list(screen, 1);
        pbx.until("the folders", () -> fresh.getCount() == 1 && archived.getCount() == 1);
        fresh.performItemClick(row(fresh, 0), 0, fresh.getItemIdAtPosition(0));
        VoicemailPlayActivity player = Robolectric.buildActivity(VoicemailPlayActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        VoicemailPlayFragment page = playFragment(player);
        pbx.until("the message row", () -> page.mExtension != null);
        // The call menu item starts OngoingCallActivity with the sender's extension 102 as callee.
        shadowOf(player).clickMenuItem(R.id.menu_voicemail_call);
        Intent call = shadowOf(player).getNextStartedActivity();
        assertEquals(OngoingCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("102", call.getStringExtra(OngoingCallActivity.EXTRA_CALLEE));
        player.finish();

        // Archiving moves the new message into old, which then holds 2 on the server.
        multiSelect(fresh, R.id.menu_voicemail_archive);
        pbx.until("the message archived", () -> fresh.getCount() == 0 && archived.getCount() == 2);
        assertEquals(2, pbx.pbx.ext("101").voicemail.get("old").size());

        // Select all checks every row, so delete empties the archive on the server.
        multiSelect(archived, R.id.menu_voicemail_selectAll);
        multiSelect(archived, R.id.menu_voicemail_delete);
        pbx.until("the archive emptied", () -> archived.getCount() == 0);
        assertTrue(pbx.pbx.ext("101").voicemail.get("old").isEmpty());
    }

    /** Long-presses the first row into the selection mode and taps the item of its action bar. */
    private static void multiSelect(ListView list, int item) {
        // If row 0 is already checked, as when the list is already in selection mode, nothing is
        // checked again and only the menu item runs.
        if (!list.isItemChecked(0)) {
            list.setItemChecked(0, true);
        }
        // AbsListView keeps the running action mode in its private mChoiceActionMode once a row is
        // checked in multiple-choice modal mode.
        ActionMode mode = field(AbsListView.class, list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(item, 0);
    }

    private static ListView list(VoicemailActivity screen, int folder) {
        // The pager adapter returns the folder's fragment, and its view must already exist for the
        // list to be found.
        Fragment f = screen.mPagerAdapter.getItem(folder);
        return f.getView().findViewById(R.id.fragment_voice_mail_list);
    }

    private static View row(ListView list, int position) {
        // The list is measured unspecified and laid out at 480 by 800 so its rows exist as
        // children. Child index equals position only while the list is scrolled to the top.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private static VoicemailPlayFragment playFragment(android.support.v4.app.FragmentActivity a) {
        // Returns the first VoicemailPlayFragment among the activity's support fragments, failing
        // if there is none.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof VoicemailPlayFragment) {
                return (VoicemailPlayFragment) f;
            }
        }
        throw new AssertionError("no player");
    }

    /** The texts of a view and its children, space-separated. */
    private static String text(View v) {
        // A TextView's own text has its runs of whitespace collapsed to one space. A ListView
        // contributes fresh views from its adapter, so rows not laid out count too. Any other
        // group recurses into its children, and any other view gives "".
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString().replaceAll("\\s+", " ");
        }
        StringBuilder s = new StringBuilder();
        if (v instanceof ListView) {
            ListView l = (ListView) v;
            for (int i = 0; i < l.getAdapter().getCount(); i++) {
                s.append(text(l.getAdapter().getView(i, null, l))).append(' ');
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(text(((ViewGroup) v).getChildAt(i))).append(' ');
            }
        }
        return s.toString().trim().replaceAll("\\s+", " ");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> owner, Object o, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
