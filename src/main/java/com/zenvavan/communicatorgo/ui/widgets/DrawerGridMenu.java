/*
 * Wraps a GridView of SimpleDrawerItem entries, backed by a DrawerMenuAdapter, and reports item
 * taps to a MenuItemSelectedListener. The adapter starts empty in setContent; the public methods
 * replace, add to or refresh its items and then call notifyDataSetChanged so the grid redraws. Two
 * selection marks are kept apart: taps and setSelectedItem set the grid's checked item, while
 * setSelectedItemPosition hands the position to the adapter.
 */
package com.zenvavan.communicatorgo.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.ui.drawer.DrawerMenuAdapter;
import com.zenvavan.communicatorgo.ui.drawer.SimpleDrawerItem;

import java.util.ArrayList;

public class DrawerGridMenu extends FrameLayout implements AdapterView.OnItemClickListener {



    public final static String TAG = DrawerGridMenu.class.getSimpleName();

    private GridView mGridView;

    private DrawerMenuAdapter mGridAdapter;

    public DrawerGridMenu(Context context) {
        super(context);
        setContent(context);
    }

    public DrawerGridMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContent(context);
    }

    public DrawerGridMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setContent(context);
    }

    public interface MenuItemSelectedListener {
        void onMenuItemSelected(SimpleDrawerItem item);
    }

    private MenuItemSelectedListener mMenuItemSelectedListener;

    public void setMenuItemSelectedListener(MenuItemSelectedListener listener) {
        this.mMenuItemSelectedListener = listener;
    }

    private void setContent(Context context) {

        mGridAdapter = new DrawerMenuAdapter(context, new ArrayList<SimpleDrawerItem>());

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Inflating with a null parent drops the root's layout parameters from the XML, so lp is
        // what makes the grid fill this frame.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.drawer_grid_layout, null);
        mGridView = (GridView) view.findViewById(R.id.drawer_grid_layout_grid);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setOnItemClickListener(this);
        addView(view, lp);
    }

    public void setMenuItems(ArrayList<SimpleDrawerItem> items) {
        // Replaces all items with the given list, in its order, then redraws.
        mGridAdapter.clear();
        mGridAdapter.addAll(items);
        mGridAdapter.notifyDataSetChanged();
    }

    public void setSelectedItemPosition(int position) {
        mGridAdapter.setSelectedItemPosition(position);
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        // The checked mark shows only when a choice mode other than none has been set, for example
        // through setChoiceMode; the item passed on is taken from the adapter at the tapped
        // position.
        mGridView.setItemChecked(position, true);
        if (mMenuItemSelectedListener != null) {
            mMenuItemSelectedListener.onMenuItemSelected((SimpleDrawerItem) parent.getItemAtPosition(position));
        }
    }

    public void setMarqueeOn(boolean marqueeOn) {
        mGridAdapter.setMarqueeOn(marqueeOn);
    }

    public void setSelectedItem(int currentActive) {
        // Marks the grid item as checked without telling the listener.
        mGridView.setItemChecked(currentActive, true);
    }

    public void setChoiceMode(int choiceMode) {
        mGridView.setChoiceMode(choiceMode);
    }

    public void addMenuItem(SimpleDrawerItem simpleDrawerItem) {
        mGridAdapter.addMenuItem(simpleDrawerItem);
        mGridAdapter.notifyDataSetChanged();
    }

    public void removeMenuItem(int menuItemId) {
        mGridAdapter.notifyDataSetChanged();
    }
}
