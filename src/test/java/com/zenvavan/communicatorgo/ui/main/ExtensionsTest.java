/*
 * Drives MainActivity's extension list and ExtensionInfoActivity through their views after a
 * PbxRule sign-in. signedIn sets the presence hints the PBX reports before MainActivity is built.
 * names polls the list until it shows an expected set of names, and collect gathers those names by
 * walking each row's views. The first test changes presence and the department spinner and watches
 * the list follow. The second taps a row, builds the details screen from the recorded intent and
 * marks the extension a favourite through its action list.
 */
package com.zenvavan.communicatorgo.ui.main;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.PbxRule;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.Extension;
import com.zenvavan.communicatorgo.pw.model.PwEvents;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import pbx.PbxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The extension list with live presence and an extension's details, signed in to the PBX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {

    @Rule
    public final PbxRule pbx = new PbxRule();

    private MainActivity signedIn() {
        // The hint is set before sign-in, so the app has it from the first load.
        pbx.pbx.setHint("200", PbxServer.HINT_IDLE);
        pbx.startSignedIn("alice@example.test");
        // setup() runs create, start and resume and makes the activity visible, so the list
        // fragment is attached before names looks for it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static AbsListView list(MainActivity main) {
        // The list is taken as the second child of the fragment's root view; a layout that moves
        // it breaks this cast.
        return (AbsListView) ((ViewGroup) main.findViewById(R.id.fragment_main_root)).getChildAt(1);
    }

    /** The names the list shows, once it shows these. */
    private List<String> names(MainActivity main, String... expected) {
        List<String> names = new ArrayList<>();
        // The lambda runs repeatedly until it returns true. names is cleared on each pass, so a
        // failed pass leaves no stale entries, and the caller gets the list from the pass that
        // matched.
        pbx.until("names " + String.join(",", expected), () -> {
            names.clear();
            AbsListView list = list(main);
            // Laying the list out in a 480 by 800 box makes it build child rows for the adapter's
            // current items, so getChildCount reflects what was just pushed.
            list.layout(0, 0, 480, 800);
            for (int i = 0; i < list.getChildCount(); i++) {
                collect(list.getChildAt(i), names);
            }
            // Order matters: the rows must show exactly these names, top to bottom, e.g. "Bob
            // Example" before "Reception".
            return names.equals(List.of(expected));
        });
        return names;
    }

    private static void collect(View view, List<String> names) {
        // Only texts that start with an upper-case letter followed by a lower-case letter count as
        // names: "Reception" matches, while an extension number such as "102" or an empty text
        // does not.
        if (view instanceof TextView && ((TextView) view).getText().toString().matches("[A-Z][a-z].*")) {
            names.add(((TextView) view).getText().toString());
        }
        // Depth-first recursion keeps the names in the order the views are nested, so each row's
        // name lands in row order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), names);
            }
        }
    }

    @Test
    public void presencePushAndDepartmentFilter() throws Exception {
        MainActivity main = signedIn();
        // Before 102 has any hint only "Reception" shows; the test expects the 102 row to appear
        // once its idle hint is pushed.
        names(main, "Reception");
        pbx.pbx.setHint("102", PbxServer.HINT_IDLE);
        // Blocks until the app has received the hint event for 102, so the next poll follows the
        // push rather than racing it.
        pbx.await(PwEvents.ExtensionHint.class, h -> "102".equals(h.extension));
        names(main, "Bob Example", "Reception");

        Spinner departments = main.findViewById(R.id.glocom_right_drawer_departmentsSpinner);
        // indexOf compares with equals, so it finds the department only if an adapter item equals
        // the string "Support". The list is then expected to narrow to the 102 row.
        departments.setSelection(adapterItems(departments).indexOf("Support"));
        names(main, "Bob Example");
    }

    private static List<Object> adapterItems(AdapterView<?> view) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) {
            items.add(view.getItemAtPosition(i));
        }
        return items;
    }

    @Test
    public void detailsToFavourite() {
        // Here 102 is idle before sign-in, so both rows show from the first load.
        pbx.pbx.setHint("102", PbxServer.HINT_IDLE);
        MainActivity main = signedIn();
        names(main, "Bob Example", "Reception");
        AbsListView list = list(main);
        int bob = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> names = new ArrayList<>();
            collect(list.getChildAt(i), names);
            if (names.contains("Bob Example")) {
                // A child index is relative to the first visible row, so the adapter position adds
                // getFirstVisiblePosition.
                bob = list.getFirstVisiblePosition() + i;
            }
        }
        list.performItemClick(list.getChildAt(bob), bob, list.getItemIdAtPosition(bob));
        // Robolectric records the intent instead of starting the activity. The details screen is
        // then built from that same intent, so it receives the extension the tap passed.
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ExtensionInfoActivity.class.getName(), details.getComponent().getClassName());

        ExtensionInfoActivity info = Robolectric.buildActivity(ExtensionInfoActivity.class, details).setup().get();
        assertEquals("102", ((TextView) info.findViewById(R.id.activity_extension_info_extension)).getText().toString());
        AdapterView<?> actions = info.findViewById(R.id.activity_extension_info_list);
        int favourite = -1;
        for (int i = 0; i < actions.getCount(); i++) {
            if ("Add to favorites".equals(label(actions, i))) {
                favourite = i;
            }
        }
        // The favourite row is clicked with no view, and the favourites table is then read
        // directly to see that 102 was stored.
        actions.performItemClick(null, favourite, favourite);
        assertTrue(Extension.getFavoriteExtensions(App.db.getReadableDatabase()).contains("102"));
    }

    private static String label(AdapterView<?> actions, int i) {
        // A fresh row is built with no recycled view, so the label can be read at any position
        // whether or not the list has laid that row out.
        View row = actions.getAdapter().getView(i, null, actions);
        return ((TextView) row.findViewById(R.id.grid_item_line1)).getText().toString();
    }
}
