/*
 * Tests MainActivity's contacts tab against the Android contacts provider registered for the
 * contacts authority. setUp registers the provider and saves a completed profile, and addContact
 * inserts contacts and phone rows through the resolver. openContactsTab opens the activity on its
 * second tab, and waitForNames polls the list's adapter while idling the main looper until the
 * expected number of names appears. The profile singleton is cleared after each test so the next
 * one builds a new instance.
 */
package com.zenvavan.communicatorgo.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Phone contacts on MainActivity's contacts tab, read from the contacts provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Before
    public void setUp() {
        // The provider must be registered before any activity queries contacts.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Profile.getInstance(App.app).setEmail("ann@example.com").setPassword("pw").setCompleted(true).save();
    }

    /** The profile is a process-wide singleton that outlives the test's application. */
    @After
    public void tearDown() {
        // Clearing the static makes the next getInstance build a new profile for the next test's
        // application.
        ReflectionHelpers.setStaticField(Profile.class, "PROFILE", null);
    }

    @Test
    public void searchFiltersContactsAndTapShowsNumbers() throws Exception {
        addContact("Ann Lee", "+15550001");
        addContact("Bob Annis", "+15550002");
        addContact("Dan Joanne", "+15550003");
        // A contact without a number is expected to be left out of the list.
        addContact("Carl Ray", null);

        MainActivity main = openContactsTab();
        ListView list = main.findViewById(R.id.fragment_contacts_letter_sections_list_view);
        // Dan Joanne holds "ann" only inside a word and drops out of the search, so names match
        // where a word starts.
        assertEquals(Arrays.asList("Ann Lee", "Bob Annis", "Dan Joanne"), waitForNames(list, 3));

        menu(main).findItem(R.id.menu_contacts_search).expandActionView();
        ((SearchView) menu(main).findItem(R.id.menu_contacts_search).getActionView()).setQuery("ann", false);
        assertEquals(Arrays.asList("Ann Lee", "Bob Annis"), waitForNames(list, 2));

        // rows: header A, Ann Lee, header B, Bob Annis
        shadowOf(list).performItemClick(3);
        ShadowLooper.idleMainLooper();
        ListView numbers = ShadowDialog.getLatestDialog().findViewById(R.id.contact_details_fragment_list);
        // Waits up to 500 tries of 10 ms for the details list to get its adapter.
        for (int tries = 0; tries < 500 && numbers.getAdapter() == null; tries++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Each number row shows the number followed by its type label.
        assertEquals("+15550002 Mobile", ((TextView) numbers.getAdapter().getView(0, null, numbers)
                .findViewById(R.id.contact_detail_item_number)).getText().toString());
    }

    @Test
    public void gridListSwitchIsKept() {
        MainActivity main = openContactsTab();
        assertEquals("Show as grid", menu(main).findItem(R.id.menu_contacts_switchView).getTitle().toString());
        menu(main).performIdentifierAction(R.id.menu_contacts_switchView, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Show as list", menu(main).findItem(R.id.menu_contacts_switchView).getTitle().toString());

        // A new MainActivity still offers "Show as list", so the chosen view outlives the
        // activity.
        main.finish();
        assertEquals("Show as list", menu(openContactsTab()).findItem(R.id.menu_contacts_switchView).getTitle().toString());
    }

    public static void addContact(String name, String number) {
        ContentResolver resolver = App.app.getContentResolver();
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // The inserted contact's URI ends in its new id, which links the phone row to it; a null
        // number inserts no phone row.
        long id = Long.parseLong(resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact).getLastPathSegment());
        if (number != null) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.Data.CONTACT_ID, id);
            phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, number);
            phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
            resolver.insert(ContactsContract.Data.CONTENT_URI, phone);
        }
    }

    public static MainActivity openContactsTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static Menu menu(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.activity_module_toolbar)).getMenu();
    }

    /** The names the list shows once it holds the expected count of contacts (bounded wait). */
    public static List<String> waitForNames(ListView list, int expected) throws InterruptedException {
        List<String> names = new ArrayList<>();
        // Rebuilds the names on each pass and counts only rows that have a name view, so headers
        // are skipped. After 500 tries it returns whatever was last read, so a failing assertion
        // shows the actual names.
        for (int tries = 0; tries < 500 && names.size() != expected; tries++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            names.clear();
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                TextView name = adapter.getView(i, null, list).findViewById(R.id.contact_list_item_name);
                if (name != null) {
                    names.add(name.getText().toString());
                }
            }
        }
        return names;
    }
}
