/*
 * Frame for a call screen option that shows its enabled and selected state on its children,
 * expecting exactly two of them with an ImageView first. With any other child count, both
 * overrides leave the children's look unchanged.
 */
package com.zenvavan.communicatorgo.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.utils.Logger;
import com.zenvavan.communicatorgo.utils.Utils;

public class CallOptionLayout extends FrameLayout
{

    public CallOptionLayout(Context context)
    {
        super(context);
    }

    public CallOptionLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CallOptionLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // The base setEnabled is not called, so only the look changes: both children drop to 30%
        // opacity when disabled and return to full opacity when enabled.
        if (this.getChildCount() == 2)
        {
            this.getChildAt(0).setAlpha(enabled ? 1.0f : 0.3f);
            this.getChildAt(1).setAlpha(enabled ? 1.0f : 0.3f);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        Logger.d("CallOptionLayout", "[setSelected " + selected + " tag: " + this.getTag() + "]");
        // After the base call has passed the selected state to the children, the icon's drawable
        // is tinted white when selected and call_screen_icons_color otherwise, through
        // Utils.setColorFilter.
        if (this.getChildCount() == 2)
        {
            if (this.getChildAt(0) instanceof ImageView) {
                if (selected) {
                    Utils.setColorFilter(((ImageView)this.getChildAt(0)).getDrawable(), Color.WHITE);
                } else {
                    Utils.setColorFilter(((ImageView)this.getChildAt(0)).getDrawable(), getResources().getColor(R.color.call_screen_icons_color));
                }


            }
        }
    }
}
