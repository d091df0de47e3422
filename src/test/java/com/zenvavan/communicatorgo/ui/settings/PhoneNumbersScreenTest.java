/*
 * Drives the country-and-phone and profile screens under Robolectric against the PBX that PbxRule
 * runs, and checks what ends up on the server's extension 101 and in the saved profile. Each test
 * signs in through the rule, builds the activity, and waits for the PwEvents the screen triggers
 * before it reads views. It then acts with real touch events and clicks. The helpers hold no state
 * of their own. touch dispatches one MotionEvent and drains the main looper so drag and swipe
 * handlers run before the next step. addNumber goes through the add-number dialog and waits until
 * it closes. shown reads the list in adapter order.
 */
package com.zenvavan.communicatorgo.ui.settings;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.PbxRule;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.ui.wizard.ui.AddNumberDialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The country and phone numbers screen against the PBX stand-in. */
@RunWith(RobolectricTestRunner.class)
// a tall screen, so that the list shows all its rows
@Config(qualifiers = "h1200dp")
public class PhoneNumbersScreenTest {

    @Rule
    public final PbxRule pbx = new PbxRule();

    @Test
    public void numbersAddedDraggedAndSwipedAreSaved() throws Exception {
        pbx.startSignedIn("alice@example.test");
        // The saved country code US is what the country row shows as United States (US), and it
        // must still be there in the profile reloaded after the save.
        App.app.profile.setPhoneNumber("+12025550101").setCountryCode("US").save();
        CountryAndPhoneActivity activity = Robolectric.buildActivity(CountryAndPhoneActivity.class).setup().get();
        // The fetched mobile numbers fill the list's first row, the Mobile number +15550101, which
        // the drag below picks up.
        pbx.await(PwEvents.GotMobilePhones.class);
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.fragment_country_and_phone_phone_recycler_view);
        assertEquals("United States (US)",
                ((TextView) activity.findViewById(R.id.fragment_country_and_phone_country)).getText().toString());

        addNumber(activity, "+15550177", "Work");
        // drag Mobile by its handle below Work
        View mobile = rows.getChildAt(0);
        View handle = mobile.findViewById(R.id.list_item_phone_number_drag_handle);
        // Handle coordinates are taken relative to its row, so they serve as list coordinates only
        // while that row starts at the list's top edge.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = handle.getTop() + handle.getHeight() / 2f;
        touch(rows, MotionEvent.ACTION_DOWN, x, y);
        // Six moves of a quarter row each carry the finger 1.5 row heights down. With 100-pixel
        // rows that is y+150, past the middle of the Work row, so Mobile and Work swap.
        for (int step = 1; step <= 6; step++) {
            touch(rows, MotionEvent.ACTION_MOVE, x, y + step * mobile.getHeight() / 4f);
        }
        // The finger lifts where the last move ended, so the drop lands at the dragged position.
        touch(rows, MotionEvent.ACTION_UP, x, y + 6 * mobile.getHeight() / 4f);
        // Home is added after the drag, so it goes to the end and the order reads Work, Mobile,
        // Home.
        addNumber(activity, "+15550188", "Home");
        // The expected order is Work's +15550177, then Mobile's +15550101, then Home's +15550188.
        assertEquals("[+15550177, +15550101, +15550188]", shown(rows).toString());

        // swipe Mobile away to the right
        mobile = rows.findViewHolderForAdapterPosition(1).itemView;
        // The swipe starts a quarter of the way across the row at its vertical middle. The row is
        // looked up by adapter position 1 because the drag moved Mobile to second place.
        float mx = mobile.getWidth() / 4f;
        float my = mobile.getTop() + mobile.getHeight() / 2f;
        touch(rows, MotionEvent.ACTION_DOWN, mx, my);
        // Ten moves of a tenth of the row width each drag the finger one full row width to the
        // right.
        for (int step = 1; step <= 10; step++) {
            touch(rows, MotionEvent.ACTION_MOVE, mx + step * mobile.getWidth() / 10f, my);
        }
        touch(rows, MotionEvent.ACTION_UP, mx + mobile.getWidth(), my);
        // The row may leave the adapter only after the swipe settles, so the count is polled until
        // it drops from 3 to 2 rather than asserted at once.
        pbx.until("the swiped row removed", () -> rows.getAdapter().getItemCount() == 2);

        // Saving sends the list to the server. The response must report success before the
        // server's extension is read.
        shadowOf(activity).clickMenuItem(R.id.menu_country_and_phone_save);
        pbx.await(PwEvents.SetPhoneNumbersResponse.class, r -> r.success);
        List<String> saved = new ArrayList<>();
        // Each stored phone is an array of number and label, joined here as "number label".
        pbx.pbx.ext("101").phones.forEach(p -> saved.add(p[0] + " " + p[1]));
        assertEquals("[+15550177 Work, +15550188 Home]", saved.toString());
        assertEquals("US", PbxRule.reloadedProfile().getCountryCode());
    }

    @Test
    public void turnedScreenShowsOneForm() {
        // The rule signs in here without the server start used by the other tests; recreating the
        // activity, as a rotation does, must not stack a second form fragment into the content
        // container.
        pbx.signedIn("alice@example.test");
        ActivityController<CountryAndPhoneActivity> screen = Robolectric.buildActivity(CountryAndPhoneActivity.class).setup();
        screen.recreate();
        assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.activity_country_anf_phone_content)).getChildCount());
    }

    @Test
    public void profileShowsTheNumbersFromTheServer() {
        pbx.startSignedIn("alice@example.test");
        // The Work number goes straight into the server's extension before the profile opens, so
        // the fetch returns it next to Mobile.
        pbx.pbx.ext("101").phones.add(new String[]{"+15550177", "Work"});
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        pbx.await(PwEvents.GotMobilePhones.class);
        // Draining the main looper lets the profile build its number rows from the fetched list
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("101", text(profile.getWindow().getDecorView(), R.id.activity_profile_extension));
        assertEquals("alice@example.test", text(profile.getWindow().getDecorView(), R.id.activity_profile_username));
        ViewGroup numbers = (ViewGroup) profile.findViewById(R.id.activity_profile_numbersWrapper);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < numbers.getChildCount(); i++) {
            rows.add(text(numbers.getChildAt(i), R.id.view_detail_row_title) + " "
                    + text(numbers.getChildAt(i), R.id.view_detail_row_value));
        }
        // Each row is title then value; Mobile comes first and Work, added on the server, second.
        assertEquals("[Mobile +15550101, Work +15550177]", rows.toString());
    }

    /**
     * Reads the text of the TextView with that id under the given view; a missing or non-text view
     * fails with an exception.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Fills the add-number dialog and confirms it, returning only once the dialog fragment is
     * gone, so the next gesture sees the new row.
     */
    private void addNumber(CountryAndPhoneActivity activity, String number, String label) {
        activity.findViewById(R.id.fragment_country_and_phone_phone_addNumberButton).performClick();
        // The dialog appears after the click is processed, so its fragment is polled for instead
        // of read at once.
        pbx.until("the add number dialog", () -> dialog(activity) != null);
        View dialog = dialog(activity).getView();
        ((EditText) dialog.findViewById(R.id.fragment_dialog_add_number_phoneNumberEditText)).setText(number);
        ((EditText) dialog.findViewById(R.id.fragment_dialog_add_number_numberLabelEditText)).setText(label);
        dialog.findViewById(R.id.fragment_dialog_add_number_okButton).performClick();
        // Confirming removes the dialog fragment; null from dialog() is the sign the number was
        // accepted.
        pbx.until("the number added", () -> dialog(activity) == null);
    }

    private static DialogFragment dialog(CountryAndPhoneActivity activity) {
        // The add-number dialog is a child fragment of the fragment in the content container,
        // found under AddNumberDialogFragment.TAG; it returns null when no dialog is showing.
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.activity_country_anf_phone_content);
        return (DialogFragment) host.getChildFragmentManager().findFragmentByTag(AddNumberDialogFragment.TAG);
    }

    /**
     * Lists the number shown in each row by adapter position. findViewHolderForAdapterPosition
     * needs every row laid out, which the tall screen configuration gives.
     */
    private static List<String> shown(RecyclerView rows) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            numbers.add(((TextView) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.list_item_phone_number_phoneNumber)).getText().toString());
        }
        return numbers;
    }

    /**
     * Sends one touch event with equal down and event times, then drains the main looper so
     * handlers and animations posted by the event run before the next one.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
