/*
 * Adapts a list of SettingsItem for a ListView. The whole list is replaced through setItems, which
 * tells the list to redraw; each row reuses convertView when one is given.
 */
package com.zenvavan.communicatorgo.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvavan.communicatorgo.ui.settings.model.SettingsItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the main settings list: title and summary in the framework's two-line item, with the
 * item's icon drawn left of the title.
 */
public class MainSettingsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Starts out empty, so getCount is 0 until setItems is called.
     */
    private List<SettingsItem> items = new ArrayList<>();

    public MainSettingsAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setItems(List<SettingsItem> items) {
        // The list is kept by reference, so later changes to it appear only after another
        // notifyDataSetChanged.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SettingsItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the items themselves, so they stay with an item when the list order
        // changes.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        SettingsItem item = getItem(position);
        TextView title = (TextView) convertView.findViewById(android.R.id.text1);
        TextView summary = (TextView) convertView.findViewById(android.R.id.text2);
        title.setText(item.getTitle());
        // The icon resource becomes the title's left compound drawable; an id of 0 shows no icon.
        title.setCompoundDrawablesWithIntrinsicBounds(item.getIconResId(), 0, 0, 0);
        summary.setText(item.getSummary());

        return convertView;
    }
}
