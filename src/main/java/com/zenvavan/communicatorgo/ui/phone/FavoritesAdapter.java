/*
 * Merges an extensions adapter and a contacts adapter into one list adapter, with a header row
 * before each group that has rows. updatePositionsMap maps each flat list position to a marker
 * object. A marker is either a header or an ExtensionType/ContactType that holds the row's index
 * inside the wrapped adapter. getView inflates header rows itself and hands item rows to the
 * wrapped adapter at that stored index. Each setter and cursor swap rebuilds the map before
 * notifying, so the map has to be rebuilt after any change to a wrapped adapter's data.
 */
package com.zenvavan.communicatorgo.ui.phone;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.ui.contacts.ContactsAdapter;
import com.zenvavan.communicatorgo.ui.main.ExtensionsAdapter;

import java.util.HashMap;

public class FavoritesAdapter extends BaseAdapter {
  /**
   * These view type codes must stay within 0..3, because getViewTypeCount reports 4 and ListView
   * recycles convertViews per type.
   */
  private static final int EXTENSIONS_HEADER_TYPE = 0;
  private static final int CONTACTS_HEADER_TYPE = 1;
  private static final int EXTENSION_TYPE = 2;
  private static final int CONTACT_TYPE = 3;

  private ExtensionsAdapter extensionsAdapter;
  private ContactsAdapter contactsAdapter;
  /**
   * Keys are always 0..size-1 with no gaps, because each put uses the current size as its key, so
   * getCount can return the size directly.
   */
  private HashMap<Integer, BaseViewType> positionsMap;
  private LayoutInflater layoutInflater;

  public FavoritesAdapter(Context context) {
    layoutInflater = LayoutInflater.from(context);
    positionsMap = new HashMap<>();
  }

  @Override
  public int getCount() {
    return positionsMap.size();
  }

  @Override
  public Object getItem(int position) {
    // Returns the marker object, not the wrapped adapter's item; the fragment's click handler
    // checks its class to tell contacts from extensions.
    return positionsMap.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getViewTypeCount() {
    return 4;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    int viewType = getItemViewType(position);

    // Header rows reuse convertView as is, since ListView only offers a recycled view of the same
    // type, which already carries the matching holder tag.
    if (viewType == EXTENSIONS_HEADER_TYPE) {
      if (convertView == null) {
        convertView = layoutInflater.inflate(R.layout.view_favorites_header, parent, false);
        ExtensionHeaderViewHolder viewHolder = new ExtensionHeaderViewHolder(convertView);
        convertView.setTag(viewHolder);
      }

      ExtensionHeaderViewHolder holder = (ExtensionHeaderViewHolder) convertView.getTag();
      holder.title.setText(R.string.directory);
    }
    else if (viewType == CONTACTS_HEADER_TYPE) {
      if (convertView == null) {
        convertView = layoutInflater.inflate(R.layout.view_favorites_header, parent, false);
        ContactHeaderViewHolder viewHolder = new ContactHeaderViewHolder(convertView);
        convertView.setTag(viewHolder);
      }

      ContactHeaderViewHolder holder = (ContactHeaderViewHolder) convertView.getTag();
      holder.title.setText(R.string.label_contacts);
    }
    else if (viewType == EXTENSION_TYPE) {
      // Item rows pass convertView through to the wrapped adapter at its own row index rather than
      // the flat position.
      FavoritesAdapter.ExtensionType extensionType = (FavoritesAdapter.ExtensionType) positionsMap.get(position);
      convertView = extensionsAdapter.getView(extensionType.adapterPosition, convertView, parent);
    }
    else if (viewType == CONTACT_TYPE) {
      FavoritesAdapter.ContactType contactType = (FavoritesAdapter.ContactType) positionsMap.get(position);
      convertView = contactsAdapter.getView(contactType.adapterPosition, convertView, parent);
    }

    return convertView;
  }

  @Override
  public int getItemViewType(int position) {
    // A position with no entry in the map gives -1, and getView then returns convertView
    // untouched.
    return positionsMap.get(position) instanceof ExtensionsHeaderType ? EXTENSIONS_HEADER_TYPE
        : positionsMap.get(position) instanceof ContactsHeaderType ? CONTACTS_HEADER_TYPE
        : positionsMap.get(position) instanceof ContactType ? CONTACT_TYPE
        : positionsMap.get(position) instanceof ExtensionType ? EXTENSION_TYPE
        : -1;
  }

  /**
   * Example: three extension rows with row 0 disabled and two enabled contact rows give 0 header,
   * 1 ext(1), 2 ext(2), 3 contacts header, 4 contact(0), 5 contact(1), six in all.
   */
  private void updatePositionsMap() {
    positionsMap.clear();

    // Only an empty or missing adapter loses its header; if every row is disabled, the header
    // still appears with nothing under it.
    if (extensionsAdapter != null && extensionsAdapter.getCount() > 0) {
      positionsMap.put(positionsMap.size(), new ExtensionsHeaderType());

      for (int i = 0; i < extensionsAdapter.getCount(); i++) {
        if (extensionsAdapter.isEnabled(i)) // not a letter header
          positionsMap.put(positionsMap.size(), new ExtensionType(extensionsAdapter, i));
      }
    }

    if (contactsAdapter != null && contactsAdapter.getCount() > 0) {
      positionsMap.put(positionsMap.size(), new ContactsHeaderType());

      for (int i = 0; i < contactsAdapter.getCount(); i++) {
        if (contactsAdapter.isEnabled(i))
          positionsMap.put(positionsMap.size(), new ContactType(contactsAdapter, i));
      }
    }
  }

  public void setContactsAdapter(ContactsAdapter contactsAdapter) {
    this.contactsAdapter = contactsAdapter;
    updatePositionsMap();
    notifyDataSetChanged();
  }

  public void setExtensionsAdapter(ExtensionsAdapter extensionsAdapter) {
    // Unlike setContactsAdapter, this dereferences its argument, so it must not be null.
    this.extensionsAdapter = extensionsAdapter;
    this.extensionsAdapter.setGridModeOn(false);
    updatePositionsMap();
    notifyDataSetChanged();
  }

  /**
   * setExtensionsAdapter must have been called first. The map is rebuilt after the swap so that
   * its stored indexes match the new cursor's rows.
   */
  public void swapExtensionsAdapterCursor(Cursor cursor) {
    extensionsAdapter.swapCursor(cursor);
    updatePositionsMap();
    notifyDataSetChanged();
  }

  public void swapContactsAdapterCursor(Cursor cursor) {
    contactsAdapter.swapCursor(cursor);
    updatePositionsMap();
    notifyDataSetChanged();
  }

  public ContactsAdapter getContactsAdapter() {
    return contactsAdapter;
  }

  public ExtensionsAdapter getExtensionsAdapter() {
    return extensionsAdapter;
  }

  /**
   * Marker base type; the header subclasses carry no data, and getItemViewType looks only at their
   * class.
   */
  private static class BaseViewType {

  }

  private class ExtensionsHeaderType extends BaseViewType {

  }

  private class ContactsHeaderType extends BaseViewType {

  }

  /**
   * Public so the click handler can read adapterPosition, which is a row index in the wrapped
   * adapter and not in the merged list.
   */
  public static class ExtensionType extends BaseViewType {
    BaseAdapter baseAdapter;
    int adapterPosition;

    public ExtensionType(BaseAdapter baseAdapter, int adapterPosition) {
      this.baseAdapter = baseAdapter;
      this.adapterPosition = adapterPosition;
    }
  }


  public static class ContactType extends BaseViewType {
    BaseAdapter baseAdapter;
    int adapterPosition;

    public ContactType(BaseAdapter baseAdapter, int adapterPosition) {
      this.baseAdapter = baseAdapter;
      this.adapterPosition = adapterPosition;
    }
  }

  /**
   * Stored as the tag of a header row so that a recycled row can find its title view again.
   */
  private class ExtensionHeaderViewHolder {
    TextView title;

    public ExtensionHeaderViewHolder(View itemLayout) {
      title = (TextView) itemLayout.findViewById(R.id.view_favorites_header_title);
    }
  }

  private class ContactHeaderViewHolder extends RecyclerView.ViewHolder {
    TextView title;

    public ContactHeaderViewHolder(View itemLayout) {
      super(itemLayout);
      title = (TextView) itemLayout.findViewById(R.id.view_favorites_header_title);
    }
  }
}
