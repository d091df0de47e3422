/*
 * Walks the favourites tab with one favourite extension and one phone contact. The extension is
 * marked in the database directly, while the contact is added through its details dialog on the
 * contacts tab. rows then polls the favourites list until its section headers and names match.
 * Clicking the extension row must start ExtensionInfoActivity; clicking the contact row reopens
 * its details, where lastDetailRow removes it again.
 */
package com.zenvavan.communicatorgo.ui.phone;

import android.app.Dialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.PbxRule;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.Extension;
import com.zenvavan.communicatorgo.ui.ContactsTest;
import com.zenvavan.communicatorgo.ui.main.ExtensionInfoActivity;
import com.zenvavan.communicatorgo.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The favourites tab: favourite extensions and phone contacts, a contact added and removed from its details. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Rule
    public final PbxRule pbx = new PbxRule();

    @Before
    public void contacts() {
        // Registers the contacts provider under the contacts authority, so the contact added below
        // and the contacts tab's queries resolve to it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void extensionAndContactListedContactAddedAndRemoved() throws Exception {
        ContactsTest.addContact("Ann Lee", "+15550001");
        pbx.startSignedIn("alice@example.test");
        // as the extension's details add it (ExtensionsTest)
        Extension.setFavorite(App.db.getWritableDatabase(), "102", true);

        MainActivity main = ContactsTest.openContactsTab();
        ListView contacts = main.findViewById(R.id.fragment_contacts_letter_sections_list_view);
        ContactsTest.waitForNames(contacts, 1);
        // Position 1 is taken as the contact's row; tapping it opens the details dialog that
        // lastDetailRow reads.
        shadowOf(contacts).performItemClick(1);
        lastDetailRow("Add to favorites");

        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(2).select();
        // Tab index 2 is the favourites tab, whose list is read here.
        ListView favourites = main.findViewById(R.id.fragment_favorites_list_view);
        // Expected order: the Directory header, the favourite extension's name, the Contacts
        // header, then the contact's name.
        rows(favourites, "Directory", "Bob Example", "Contacts", "Ann Lee");

        // Position 1 is the extension row, one below the Directory header at 0.
        shadowOf(favourites).performItemClick(1);
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(ExtensionInfoActivity.class.getName(), info.getComponent().getClassName());
        // The extension travels as a Parcelable extra under this key, and its extension field must
        // be 102.
        assertEquals("102", ((Extension) info.getParcelableExtra("ContactInfoActivity.EXTRA_EXTENSION")).extension);

        // Position 3 is the contact row, after the Contacts header at 2.
        shadowOf(favourites).performItemClick(3);
        lastDetailRow("Remove from favorites");
        // With the contact removed, only the Directory section remains.
        rows(favourites, "Directory", "Bob Example");
    }

    /** Taps the last row of the contact's details once it shows this label. */
    private void lastDetailRow(String label) {
        // A one-element array lets the lambda hand the found list back, since the locals it
        // captures must be effectively final.
        ListView[] numbers = new ListView[1];
        pbx.until("contact's numbers", () -> {
            // the contact's details, once up above the battery prompt
            Dialog details = ShadowDialog.getLatestDialog();
            numbers[0] = details.findViewById(R.id.contact_details_fragment_list);
            // All three checks are needed: the latest dialog may not be the details dialog yet, or
            // its list may not have its adapter yet.
            return details.isShowing() && numbers[0] != null && numbers[0].getAdapter() != null;
        });
        int last = numbers[0].getAdapter().getCount() - 1;
        TextView row = numbers[0].getAdapter().getView(last, null, numbers[0]).findViewById(R.id.contact_detail_item_number);
        // The label is shown with a leading space, hence the " " prefix.
        assertEquals(" " + label, row.getText().toString());
        shadowOf(numbers[0]).performItemClick(last);
    }

    /** Waits until the list shows these headers and names. */
    private void rows(ListView list, String... expected) {
        List<String> shown = new ArrayList<>();
        pbx.until("rows " + String.join(",", expected), () -> {
            shown.clear();
            // Rows are built fresh from the adapter, so the whole list is read regardless of how
            // much of it would fit on screen.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each row type holds one of these ids: a header adds its title, and an extension
                // or contact row adds its name. The result therefore lists headers and names in
                // list order.
                for (int id : new int[]{R.id.view_favorites_header_title, R.id.item_extension_name, R.id.contact_list_item_name}) {
                    TextView text = list.getAdapter().getView(i, null, list).findViewById(id);
                    if (text != null) {
                        shown.add(text.getText().toString());
                    }
                }
            }
            return shown.equals(List.of(expected));
        });
    }
}
