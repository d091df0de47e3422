/*
 * Frame that implements Checkable by switching its background between the drawer_item_selected and
 * drawer_item_default colors, so a list in a choice mode can mark it by calling setChecked.
 */
package com.zenvavan.communicatorgo.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.zenvavan.communicatorgo.R;

public class CheckableFrameLayout extends FrameLayout implements Checkable
{

    /**
     * Read from resources in every constructor and kept for the life of the view.
     */
    int checkedColor;
    int defaultColor;

    public CheckableFrameLayout(Context context)
    {
        super(context);
        this.checkedColor = context.getResources().getColor(R.color.drawer_item_selected);
        this.defaultColor = context.getResources().getColor(R.color.drawer_item_default);
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.checkedColor = context.getResources().getColor(R.color.drawer_item_selected);
        this.defaultColor = context.getResources().getColor(R.color.drawer_item_default);
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.checkedColor = context.getResources().getColor(R.color.drawer_item_selected);
        this.defaultColor = context.getResources().getColor(R.color.drawer_item_default);
    }

    /**
     * Starts unchecked, yet no background is set until the first setChecked or toggle call, so
     * until then the layout keeps whatever background it was given.
     */
    boolean checked = false;

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean b)
    {
        checked = b;
        setBackgroundColor(checked ? checkedColor : defaultColor);
    }

    @Override
    public void toggle()
    {
        // Flips the flag and repaints in one step, so the background matches isChecked afterwards.
        checked = !checked;
        setBackgroundColor(checked ? checkedColor : defaultColor);
    }
}
