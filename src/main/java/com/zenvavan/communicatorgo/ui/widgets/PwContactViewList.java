/*
 * Contact row that inflates pw_contact_list_item into itself and exposes its avatar, a call
 * indicator and an IM status dot. The status colors are read once in setupLayout; setImStatus maps
 * a presence string to one of them, and setCallIndicatorByHint shows or hides the call indicator
 * based on Extension.isOnCall.
 */
package com.zenvavan.communicatorgo.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.Extension;

public class PwContactViewList extends RelativeLayout
{
    private int statusColorGreen;
    private int statusColorYellow;
    private int statusColorRed;
    private int statusColorGrey;

    private ImageView mAvatar;
    private View mCallIndicator;
    private View mImStatusIndicator;


    public PwContactViewList(Context context)
    {
        super(context);
        setupLayout(context);
    }

    public PwContactViewList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupLayout(context);
    }

    public PwContactViewList(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupLayout(context);
    }

    private void setupLayout(Context context)
    {
        // Passing this as the parent attaches the inflated views as children, which lets the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.pw_contact_list_item, this);
        mAvatar = (ImageView) findViewById(R.id.pw_contact_list_item_avatar);
        mCallIndicator = findViewById(R.id.pw_contact_list_item_callInidcator);
        mImStatusIndicator = findViewById(R.id.pw_contact_list_item_imInidcator);

        statusColorGreen = context.getResources().getColor(R.color.status_green);
        statusColorYellow = context.getResources().getColor(R.color.status_yellow);
        statusColorRed = context.getResources().getColor(R.color.status_red);
        statusColorGrey = context.getResources().getColor(R.color.status_grey);
    }


    public ImageView getAvatarImageView() {
        return mAvatar;
    }


    public void setCallIndicatorByHint(int hint) {
        // INVISIBLE rather than GONE keeps the indicator's space, so the row's layout does not
        // shift as calls start and end.
        mCallIndicator.setVisibility(Extension.isOnCall(hint) ? VISIBLE : INVISIBLE);
    }

    public void setImStatus(String presence) {
        mImStatusIndicator.setBackgroundColor(getPresenceColor(presence));
    }

    /**
     * Matching is exact and case sensitive, and presence must not be null. available and chat give
     * green, away and xa give yellow, dnd gives red; any other value, such as "Away", gives grey.
     */
    private int getPresenceColor(String presence) {
        if (presence.equals("available")
                || presence.equals("chat")) {
            return statusColorGreen;
        } else if (presence.equals("away")
                || presence.equals("xa")) {
            return statusColorYellow;
        } else if (presence.equals("dnd")) {
            return statusColorRed;
        } else {
            return statusColorGrey;
        }
    }



}
