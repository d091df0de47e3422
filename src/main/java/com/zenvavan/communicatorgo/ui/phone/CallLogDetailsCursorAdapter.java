/*
 * Binds the rows of a call's detail list. Each cursor row gives a cle_type code and a
 * cle_timestamp, shown as an icon with a fixed description and a relative time. newView inflates
 * the row and stores its three child views in a ViewHolder set as the tag, which bindView reads
 * back for every recycled row.
 */
package com.zenvavan.communicatorgo.ui.phone;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.model.CallLogEntryExtra;

class CallLogDetailsCursorAdapter extends CursorAdapter {

    private LayoutInflater mInflater;

    /**
     * Starts with no cursor, so the list has no rows until a cursor is swapped in. Flag 0 means no
     * automatic requery and no content observer registration.
     */
    public CallLogDetailsCursorAdapter(Context context) {
        super(context, null, 0);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.list_call_log_extra_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.description = (TextView) view.findViewById(R.id.list_call_log_extra_item_description);
        holder.time = (TextView) view.findViewById(R.id.list_call_log_extra_item_time);
        holder.icon = (ImageView) view.findViewById(R.id.list_call_log_extra_item_icon);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // The type is compared with the three CallLogEntryExtra constants below. DateUtils reads
        // the timestamp as milliseconds since the epoch and gives text relative to the current
        // time, such as "3 hours ago".
        int type = cursor.getInt(cursor.getColumnIndex("cle_type"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("cle_timestamp"));

        // Any other type leaves the icon and text from the recycled row unchanged.
        if (type == CallLogEntryExtra.TYPE_INCOMING) {
            holder.icon.setImageResource(R.drawable.ic_call_received_18dp);
            holder.description.setText("Incoming Call");
        }
        if (type == CallLogEntryExtra.TYPE_OUTGOING) {
            holder.icon.setImageResource(R.drawable.ic_call_made_18dp);
            holder.description.setText("Outgoing Call");
        }
        if (type == CallLogEntryExtra.TYPE_MISSED) {
            holder.icon.setImageResource(R.drawable.ic_call_missed_18dp);
            holder.description.setText("Missed Call");
        }
        holder.time.setText(DateUtils.getRelativeTimeSpanString(timestamp));
    }

    /**
     * Filled once in newView, so binding only sets text and images.
     */
    private class ViewHolder {
        TextView description, time;
        ImageView icon;
    }
}
