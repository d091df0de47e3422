package com.zenvavan.communicatorgo.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Root of a drawer menu item: a CheckableLinearLayout under the name the drawer adapter casts to.
 */
public class CheckableDrawerItemLayout extends CheckableLinearLayout
{
    public CheckableDrawerItemLayout(Context context)
    {
        super(context);
    }

    public CheckableDrawerItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CheckableDrawerItemLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}
