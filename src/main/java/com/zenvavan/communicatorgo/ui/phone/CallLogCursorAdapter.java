/*
 * Fills each row of the call-log list from a cursor that has the columns cl_name, cl_number,
 * cl_timestamp and three direction flags. For each row it shows a relative time, loads an avatar
 * with Glide, and passes taps on the row's call button to a CallNumberListener. newView inflates
 * the row once and keeps its child views in a ViewHolder set as the view tag. bindView runs for
 * every recycled row and reads that tag back, so it relies on newView having run first for that
 * view. The adapter starts with no cursor and shows no rows until a cursor is swapped in.
 */
package com.zenvavan.communicatorgo.ui.phone;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.hdodenhof.circleimageview.CircleImageView;

class CallLogCursorAdapter extends CursorAdapter {

    /**
     * Callback supplied by the host. It receives the number and name read from the row, and the
     * name may be the empty string, as bindView handles below.
     */
    public interface CallNumberListener {
        void onCallClicked(String number, String name);
    }

    private LayoutInflater mInflater;
    private CallNumberListener mCallNumberListener;
    private App mApp;

    public CallLogCursorAdapter(Context context, CallNumberListener listener) {
        super(context, null, 0);
        mInflater = LayoutInflater.from(context);
        mCallNumberListener = listener;
        // Application object cast to App. bindView uses its avatarHashes to look up the avatar
        // file name for a number.
        mApp = (App) context.getApplicationContext();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.list_call_log_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();


        final String name = cursor.getString(cursor.getColumnIndex("cl_name"));
        final String number = cursor.getString(cursor.getColumnIndex("cl_number"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("cl_timestamp"));

        // Each flag column counts as true only when it holds 1. Any other value, 0 included, hides
        // the matching icon, so a row can show zero, one or several direction icons.
        boolean isIncoming = (cursor.getInt(cursor.getColumnIndex("cl_incoming")) == 1);
        boolean isOutgoing = (cursor.getInt(cursor.getColumnIndex("cl_outgoing")) == 1);
        boolean isMissed = (cursor.getInt(cursor.getColumnIndex("cl_missed")) == 1);

        holder.name.setText(name);
        holder.number.setText(number);
        holder.incoming.setVisibility(isIncoming ? View.VISIBLE : View.GONE);
        holder.outgoing.setVisibility(isOutgoing ? View.VISIBLE : View.GONE);
        holder.missed.setVisibility(isMissed ? View.VISIBLE : View.GONE);
        holder.time.setText(DateUtils.getRelativeTimeSpanString(timestamp));

        // With no name, the number moves into the name slot and the number line is hidden. For
        // example, name "" and number "555" shows "555" alone. The else branch makes the number
        // line visible again, because a recycled row may have hidden it on an earlier bind.
        if (name.isEmpty()) {
            holder.name.setText(number);
            holder.number.setText("");
            holder.number.setVisibility(View.GONE);
        } else {
            holder.number.setVisibility(View.VISIBLE);
        }

        // A new listener is set on every bind, so a click uses this row's number and name and not
        // those of a row the view showed before.
        holder.call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallNumberListener.onCallClicked(number, name);
            }
        });
        // The placeholder shows until the image is ready. Returning false from onException lets
        // Glide handle the failure its default way. Returning true from onResourceReady stops
        // Glide from setting the drawable itself, so the listener sets it on the avatar directly.
        Glide.with(context).load(Utils.getAvatarGlideUrl(mApp.avatarHashes.getAvatarFileName(number)))
                .placeholder(R.drawable.ic_contact_picture)
                .listener(new RequestListener<GlideUrl, GlideDrawable>() {

                    @Override
                    public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        holder.avatar.setImageDrawable(resource);
                        return true;
                    }
                })
                .into(holder.avatar);
    }

    /**
     * Keeps the row's child views so bindView does not call findViewById on every bind. One is
     * created for each inflated row in newView.
     */
    private class ViewHolder {
        TextView name, number, time;
        CircleImageView avatar;
        ImageView incoming, outgoing, missed;
        FrameLayout call;

        public ViewHolder(View itemView) {
            name = (TextView) itemView.findViewById(R.id.list_call_log_item_name);
            number = (TextView) itemView.findViewById(R.id.list_call_log_item_number);
            time = (TextView) itemView.findViewById(R.id.list_call_log_item_time);
            avatar = (CircleImageView) itemView.findViewById(R.id.list_call_log_item_avatar);
            incoming = (ImageView) itemView.findViewById(R.id.list_call_log_item_incoming);
            outgoing = (ImageView) itemView.findViewById(R.id.list_call_log_item_outgoing);
            missed = (ImageView) itemView.findViewById(R.id.list_call_log_item_missed);
            call = (FrameLayout) itemView.findViewById(R.id.list_call_log_item_call);
        }
    }
}
