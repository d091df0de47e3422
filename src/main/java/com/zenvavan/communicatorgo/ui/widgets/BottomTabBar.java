/*
 * Lays out tabs side by side in a horizontal bar, tracks which one is selected and reports user
 * picks to a listener. addTab gives each Tab its index as a view tag, and onClick reads that tag
 * back to update selectedTabPosition and the selected state of every child before calling
 * TabSelectedListener. setTabSelected and reset change the selection without calling the listener,
 * while clickTab goes through performClick and so does call it. hideTabTitles and showTabTitles
 * slide the whole bar 15 dp down or back, using the bar's own tag to remember which way it last
 * moved.
 */
package com.zenvavan.communicatorgo.ui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.utils.Utils;

public class BottomTabBar extends LinearLayout implements View.OnClickListener{

    public interface TabSelectedListener {
        public void onTabSelected(int id);
    }

    /**
     * Index of the selected child; starts at 0 to match addTab marking the first tab it adds as
     * selected.
     */
    private int selectedTabPosition = 0;

    public int getSelectedTabPosition() {
        return selectedTabPosition;
    }

    private void init(AttributeSet attrs) {
        setOrientation(LinearLayout.HORIZONTAL);
    }

    public BottomTabBar(Context context) {
        super(context);
        init(null);
    }

    public BottomTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public BottomTabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BottomTabBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private TabSelectedListener tabSelectedListener;

    public TabSelectedListener getTabSelectedListener() {
        return tabSelectedListener;
    }

    public void setTabSelectedListener(TabSelectedListener tabSelectedListener) {
        this.tabSelectedListener = tabSelectedListener;
    }

    /**
     * Selects by position without calling the listener. Setting selected on a Tab also reaches its
     * icon and title, because a ViewGroup passes setSelected on to its children; that is how the
     * title takes its selected color.
     */
    public void setTabSelected(int position) {
        this.selectedTabPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(position == i ? true : false);
        }
    }

    /**
     * Tabs should be added only through here: the tag set below is the child count before adding,
     * so the first tab gets 0 and the third gets 2, and onClick relies on tags matching child
     * positions. Weight 1 on every tab makes them share the bar's width equally.
     */
    public void addTab(Tab tab) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        p.weight = 1;
        tab.setTag(Integer.valueOf(getChildCount()));
        if (getChildCount() == 0) {
            tab.setSelected(true);
        }
        if (tab.getId() > 0) {
            // Runs only for a tab whose view id is positive, and needs the icon to have an image
            // already, for example from setIconResId. mutate gives this drawable its own state, so
            // the gray filter does not reach other users of the same image resource.
            Drawable mDrawable = tab.icon.getDrawable().mutate();
            mDrawable.setColorFilter(new PorterDuffColorFilter(tab.icon.getResources().getColor(R.color.text_gray), PorterDuff.Mode.SRC_ATOP));
        }
        addView(tab, p);
        tab.setOnClickListener(this);
    }

    public Tab getTab(int position) {
        return (Tab) getChildAt(position);
    }

    public Tab createTab() {
        return new Tab(getContext());
    }


    @Override
    public void onClick(View view) {
        // The tag is the Integer index from addTab. Every child is cleared before the tapped one
        // is set, so exactly one tab ends up selected.
        int position = (Integer) view.getTag();
        this.selectedTabPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(false);
        }
        view.setSelected(true);
        if (tabSelectedListener != null) {
            tabSelectedListener.onTabSelected(this.selectedTabPosition);
        }
    }

    /**
     * Set selected first tab
     */
    public void reset() {
        // Like setTabSelected, this does not call the listener.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(false);
        }
        getChildAt(0).setSelected(true);
        selectedTabPosition = 0;
    }

    public void clickTab(int position) {
        // Positions past the last child are ignored; with three tabs, clickTab(3) does nothing.
        // performClick runs onClick, so the listener is told.
        if (position <= getChildCount() - 1) {
            getChildAt(position).performClick();
        }
    }

    public void hideTabTitles() {
        hide(this);
    }

    public void showTabTitles() {
        show(this);
    }

    private void hide(View v) {
        // The tag check skips the animation when the bar is already hidden, so repeated calls
        // don't restart it; a null tag, before any hide or show, counts as not hidden. A positive
        // translationY moves the bar 15 dp down over 200 ms.
        if (v.getTag() == null || !v.getTag().toString().equals("hidden")) {
            v.animate().translationY(Utils.dpToPx(15)).setInterpolator(new LinearInterpolator()).setDuration(200).start();
            v.setTag("hidden");
        }
    }

    private void show(View v) {
        if (v.getTag()==null || !v.getTag().toString().equals("shown")) {
            // Returns the bar to its laid-out position, again skipping the animation when the tag
            // says it is already shown.
            v.animate().translationY(0).setInterpolator(new LinearInterpolator()).setDuration(200).start();
            v.setTag("shown");
        }
    }


    /**
     * One tab: an icon centred in the frame and a title pinned to the bottom centre. The title and
     * icon setters update both the stored value and the child view.
     */
    public static class Tab extends FrameLayout {
        private ImageView icon;
        private TextView tabTitle;
        /**
         * Defaults to -1 until setTabId; the bar reports positions, not this id, to its listener.
         */
        private int tabId = -1;
        private String title;
        private int iconResId;

        public int getIconResId() {
            return iconResId;
        }

        public void setIconResId(int iconResId) {
            this.iconResId = iconResId;
            icon.setImageResource(iconResId);
        }

        public int getTabId() {
            return tabId;
        }

        public void setTabId(int id) {
            this.tabId = id;
        }

        public String getTitle() {
            return title;
        }
        public void setTitle(String title) {
            this.title = title;
            tabTitle.setText(title);
        }

        protected Tab(Context context) {
            super(context);

            // Resolves the theme's selectableItemBackground to its resource id so the tab shows
            // the usual touch feedback.
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
            setBackgroundResource(outValue.resourceId);


            LayoutParams llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.CENTER;
            llp.bottomMargin = Utils.dpToPx(6);
            icon = new ImageView(getContext());
            // iconResId is still 0 at this point; the real image comes later from setIconResId.
            icon.setImageResource(iconResId);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setSelected(isSelected());
            addView(icon, llp);


            LayoutParams llpTitle = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llpTitle.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;

            tabTitle = new TextView(getContext());
            tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
            int padding = Utils.dpToPx(3);
            tabTitle.setPadding(padding,0,padding,padding);
            // The title color follows the tab's selected state through getStates.
            tabTitle.setTextColor(getStates());

            addView(tabTitle, llpTitle);




        }

        protected ColorStateList getStates(){
            // The first state set that matches wins, so selected must come before the empty set,
            // which matches any state and acts as the default: a selected tab shows primary, any
            // other tab text_gray.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_selected}, // selected
                    new int[]{},
            };

            int[] colors = new int[]{
                    getResources().getColor(R.color.primary),
                    getResources().getColor(R.color.text_gray)
            };
            return new ColorStateList(states, colors);
        }



        public TextView getTitleTextView() {
            return tabTitle;
        }

    }
}
