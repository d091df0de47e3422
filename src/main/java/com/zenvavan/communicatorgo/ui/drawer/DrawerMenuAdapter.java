/*
 * Feeds a list of SimpleDrawerItem entries to an Android list view for the navigation drawer,
 * turning each item into a row with a name, a notification count, an optional icon and a warning
 * badge. Rows are recycled through a ViewHolder stored in each view's tag, so a row inflated once
 * is only rebound afterwards. Items are added and removed by id, relying on SimpleDrawerItem's
 * id-only equality, and those two calls refresh the view themselves.
 */
package com.zenvavan.communicatorgo.ui.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.ui.widgets.CheckableDrawerItemLayout;
import com.zenvavan.communicatorgo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class DrawerMenuAdapter extends BaseAdapter
{

	public boolean marqueeText = false;
	private int mSelectedPosition = -1; // init value for not-selected
	private int mSelectedItem = -1; // init value for not-selected
	LayoutInflater mLayoutInflater;

	List<SimpleDrawerItem> items = new ArrayList<SimpleDrawerItem>();
	private Context mContext;
	
	/**
	 * Caches the row's child views so a recycled row skips repeated findViewById lookups.
	 */
	static class ViewHolder
	{
		public TextView notif;
		public TextView name;
		public ImageView icon;
		public CheckableDrawerItemLayout container;
		public ImageView warning;

		public ViewHolder(View convertView) {
			this.icon = (ImageView) convertView.findViewById(R.id.drawer_grid_item_icon);
			this.name = (TextView) convertView.findViewById(R.id.drawer_grid_item_name);
			this.container = (CheckableDrawerItemLayout) convertView.findViewById(R.id.drawer_grid_item);
			this.notif = (TextView) convertView.findViewById(R.id.drawer_grid_item_notif);
			this.warning = (ImageView) convertView.findViewById(R.id.drawer_grid_item_warning);
		}
	}

	public DrawerMenuAdapter(final Context context, final List<SimpleDrawerItem> objects)
	{
		this.mLayoutInflater = LayoutInflater.from(context);
		this.items = objects;
		this.mContext = context;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		ViewHolder holder;

		// A null convertView means no recycled row is available; the new row gets its holder
		// attached as the tag, which the else branch reads back.
		if (convertView == null)
		{
			convertView = mLayoutInflater.inflate(R.layout.drawer_item, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(getItem(position).getName());
		holder.notif.setText(getItem(position).getNotifCount()+"");
		// A count of zero hides the badge entirely rather than showing "0".
		holder.notif.setVisibility(getItem(position).getNotifCount() == 0 ? View.GONE : View.VISIBLE);

		// An icon resource id of -1 means the item has no icon; otherwise a Drawable set on the
		// item wins over the resource id.
		if (getItem(position).getIconResourceId() == -1) {
			holder.icon.setVisibility(View.GONE);
		} else {
			if (getItem(position).icon != null) {
				holder.icon.setImageDrawable(getItem(position).icon);
			} else {
				holder.icon.setImageResource(getItem(position).getIconResourceId());
			}

			// Visibility is set on every bind because a recycled row may have been hidden by an
			// earlier item.
			holder.icon.setVisibility(View.VISIBLE);
		}
		holder.warning.setVisibility(getItem(position).showWarning() ? View.VISIBLE : View.GONE);

		return convertView;
	}

	public void setSelectedItemPosition(int position) {
		mSelectedPosition = position;
	}

	public void setMarqueeOn(boolean marqueeOn) {
		this.marqueeText = marqueeOn;
	}

	public void setSelectedItem(int currentActive) {
		mSelectedItem = currentActive;
	}

	/**
	 * contains() uses SimpleDrawerItem.equals, which compares only ids, so adding an item whose id
	 * "chat" is already present changes nothing even if its name differs; the view is notified
	 * either way.
	 */
	public void addMenuItem(SimpleDrawerItem simpleDrawerItem) {
		if(!items.contains(simpleDrawerItem)) {
			items.add(simpleDrawerItem);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public SimpleDrawerItem getItem(final int i)
	{
		return items.get(i);
	}

	@Override
	public long getItemId(final int i)
	{
		return i;
	}

	/**
	 * Removes only the first item whose id matches; with no match the list is unchanged but
	 * observers are still notified.
	 */
	public void removeMenuItem(String menuItemId) {
		Logger.d("DrawerGridAdaper", "removeMenuItem menuItemId="+menuItemId);
		int index = -1;
		for(int i=0; i<items.size(); ++i) {
			if(items.get(i).getId().equals(menuItemId)) {
				index = i;
				break;
			}
		}
		if(index != -1) {
			items.remove(index);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Unlike addMenuItem and removeMenuItem, this leaves calling notifyDataSetChanged to the
	 * caller.
	 */
	public void clear() {
		items.clear();
	}

	/**
	 * Replaces the contents of the adapter's list in place, without notifying observers.
	 */
	public void addAll(ArrayList<SimpleDrawerItem> items) {
		this.items.clear();
		this.items.addAll(items);
	}
}
