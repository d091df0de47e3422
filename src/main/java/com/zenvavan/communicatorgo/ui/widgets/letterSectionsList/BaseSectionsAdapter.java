/*
 * Every call that takes a flat position goes through locate, which walks the sections from the
 * first, so each lookup takes time linear in the section count. Header rows use view type 1, the
 * last of the two types. Row types from getItemViewType(section, row) share the range 0 to 1 with
 * headers, so only 0 keeps rows from being recycled as headers.
 */
package com.zenvavan.communicatorgo.ui.widgets.letterSectionsList;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Flattens sections into one list: each section starts with a header row from
 * getSectionHeaderView, followed by its getCountForSection rows. Header rows are disabled and
 * their item is null, so clicks only reach real rows, whose item is getItem(section, row).
 */
public abstract class BaseSectionsAdapter extends BaseAdapter {

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract boolean isRowEnabled(int section, int row);

    public abstract int getItemViewType(int section, int row);

    public abstract Object getItem(int section, int row);

    public abstract View getItemView(int section, int row, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            // The +1 is the header, which is there even for an empty section; for example,
            // sections of 2 and 0 rows give 3 + 1 = 4.
            count += getCountForSection(section) + 1;
        }
        return count;
    }

    /**
     * Returns {section, row} for a flat position; row is -1 for the section's header row.
     */
    private int[] locate(int position) {
        int sectionStart = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            int sectionSize = getCountForSection(section) + 1;
            if (position < sectionStart + sectionSize) {
                // With sections of 2 and 3 rows: position 0 gives {0,-1}, 2 gives {0,1}, 3 gives
                // {1,-1} and 5 gives {1,1}.
                return new int[]{section, position - sectionStart - 1};
            }
            sectionStart += sectionSize;
        }
        // Reached for any position past the end, including every position when there are no
        // sections.
        throw new IndexOutOfBoundsException("position " + position + " of " + getCount());
    }

    @Override
    public Object getItem(int position) {
        int[] location = locate(position);
        return location[1] == -1 ? null : getItem(location[0], location[1]);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay with their items when the data
        // changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int[] location = locate(position);
        // A header's type is getViewTypeCount() - 1, which is 1.
        return location[1] == -1 ? getViewTypeCount() - 1 : getItemViewType(location[0], location[1]);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because header rows are disabled; ListView then asks isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] location = locate(position);
        return location[1] != -1 && isRowEnabled(location[0], location[1]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] location = locate(position);
        if (location[1] == -1) {
            return getSectionHeaderView(location[0], convertView, parent);
        }
        return getItemView(location[0], location[1], convertView, parent);
    }
}
