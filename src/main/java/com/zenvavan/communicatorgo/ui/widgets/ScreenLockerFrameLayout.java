/*
 * Covering view that consumes every touch it receives and, when given an Activity, switches that
 * activity's window to full screen while it is shown. Consuming all events in onTouch is what
 * blocks the views beneath it; show and hide toggle visibility and set opposite window flags.
 */
package com.zenvavan.communicatorgo.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 *    This widget when added to FrameLayout hierarchy and made visible
 *    will block all touches to layout below it and everything else.
 *
 */
public class ScreenLockerFrameLayout extends FrameLayout implements View.OnTouchListener
{

    /**
     * Optional; without it, show and hide change only visibility.
     */
    private Activity mActivity;

    public ScreenLockerFrameLayout(Context context)
    {
        super(context);
        initView();
    }

    public ScreenLockerFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public ScreenLockerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView()
    {
        this.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returning true consumes each event, so none reach the views underneath while this one is
        // visible.
        return true;
    }

    public void setActivity(Activity activity)
    {
        mActivity = activity;
    }

    public void show()
    {
        this.setVisibility(View.VISIBLE);
        if (mActivity != null)
        {
            Window win = mActivity.getWindow();
            // FLAG_FORCE_NOT_FULLSCREEN is cleared as FLAG_FULLSCREEN is added, so after show only
            // the full screen flag of the pair is set; hide does the reverse.
            win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            win.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    public void hide()
    {
        // GONE takes the view out of layout so it no longer receives touches, which lets the views
        // below respond again.
        this.setVisibility(View.GONE);
        if (mActivity != null)
        {
            Window win = mActivity.getWindow();
            win.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


}
