/*
 * Turns each row of a voicemail Cursor into a list item showing caller name and extension,
 * duration, relative age and an avatar. newView inflates the row and stores a ViewHolder in its
 * tag, and bindView reuses that holder to fill the views for the current cursor position. The play
 * button carries the row id in its tag and forwards it to the PlayClickListener given at
 * construction. When that listener is null, the button is hidden.
 */
package com.zenvavan.communicatorgo.ui.voicemail;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.utils.FormattingUtils;
import com.zenvavan.communicatorgo.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class VoicemailCursorAdapter extends CursorAdapter {
    public static final String TAG = VoicemailCursorAdapter.class.getSimpleName();
    Context mContext;
    private LayoutInflater mInflater;
    PlayClickListener mPlayClickListener;
    App app;

    public VoicemailCursorAdapter(Context context, Cursor c, PlayClickListener listener) {
        // Flags 0 means the adapter does not requery or observe the cursor on its own, so the
        // owner must swap in new cursors.
        super(context, c, 0);    
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mPlayClickListener = listener;
        app = (App) context.getApplicationContext();
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View vi = mInflater.inflate(R.layout.list_item_voicemail, parent, false);

        // init view holder
        ViewHolder vh = new ViewHolder(vi);
        vi.setTag(vh);
        return vi;
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        String from = cursor.getString(cursor.getColumnIndex("vm_from_extension"));
        int duration = cursor.getInt(cursor.getColumnIndex("vm_duration"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("vm_timestamp"));
        String contactName = cursor.getString(cursor.getColumnIndex("vm_from_name"));
        // Reads the id from column 0, so the query must return the row id as its first column.
        long id = cursor.getLong(0);

        // The stored timestamp is in seconds and is scaled to milliseconds. For example,
        // 1,700,000,000 becomes 1,700,000,000,000 ms, then it is shown relative to now, such as "5
        // minutes ago".
        CharSequence timePassed = DateUtils.getRelativeTimeSpanString(timestamp * 1000);
        // Duration is also in seconds. For example, 90 becomes 90,000 ms before formatting.
        String durationText = FormattingUtils.getTimeString(duration * 1000);

        // set name
        holder.contact.setText(contactName + " (" + from + ")");

        // set duration + date
        holder.details.setText(durationText + " ");
        holder.details.append(Utils.colorText(timePassed.toString(),
                context.getResources().getColor(R.color.text_color)));

        // play button
        holder.play.setTag(id);

        // set Contact picture
        // request voicemail picture 
        String picId = app.avatarHashes.getAvatarFileName(from);

        // generate avatar url to receive new image from server
        GlideUrl avatarUrl = Utils.getAvatarGlideUrl(picId);

        // fill image view from image cache
        Glide.with(mContext).load(avatarUrl)
                .placeholder(R.drawable.ic_contact_picture).listener(new RequestListener<GlideUrl, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                // Returning false lets Glide handle the failure itself, leaving the placeholder in
                // place.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                holder.avatar.setImageDrawable(resource);
                return true;
            }
        }).into(holder.avatar);

        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayClickListener.onPlayClicked((Long) v.getTag());
            }
        });

        // The listener is fixed for the adapter's lifetime, so either every row hides the button
        // or none does. It is never made visible again.
        if (mPlayClickListener == null)
            holder.play.setVisibility(View.GONE);
    }

    /**
     * Looks up the four row views once per inflated row so that bindView avoids repeated
     * findViewById calls.
     */
    private class ViewHolder {
        public TextView contact, details;
        public ImageView avatar, play;

        public ViewHolder(View view) {
            contact = (TextView) view.findViewById(R.id.list_item_voicemail_contactName);
            details = (TextView) view.findViewById(R.id.list_item_voicemail_details);
            avatar = (ImageView) view.findViewById(R.id.list_item_voicemail_image);
            play = (ImageView) view.findViewById(R.id.list_item_voicemail_play);
        }
    }

    public interface PlayClickListener {
        void onPlayClicked(long id);
    }
}
