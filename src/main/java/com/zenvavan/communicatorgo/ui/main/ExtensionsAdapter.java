/*
 * Shows a cursor of extensions as a list or grid, grouped into letter sections by the first
 * character of each row's third column. swapCursor stores the cursor and rebuilds the section
 * index, and getItem/getItemView map a (section, row) pair back to a cursor position before
 * binding name, extension, avatar, on-call and offline state. The avatar load in grid mode can
 * also switch the profile's SSL port after a socket timeout and post an ExtensionHint event so the
 * avatars reload. swapCursor must be called with an open cursor before any rows are bound.
 */
package com.zenvavan.communicatorgo.ui.main;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.model.Extension;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.ui.widgets.letterSectionsList.BaseSectionsAdapter;
import com.zenvavan.communicatorgo.ui.widgets.letterSectionsList.LetterSectionCell;
import com.zenvavan.communicatorgo.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExtensionsAdapter extends BaseSectionsAdapter {

    public static final String TAG = ExtensionsAdapter.class.getSimpleName();
    /**
     * Picks the grid or list item layout and the styling branches in getItemView. Changing it only
     * affects views bound afterwards.
     */
    public boolean isGridAdapter = false;
    private LayoutInflater mInflater;
    /**
     * Section letters in the order they first appear in the cursor, so they are alphabetical only
     * if the cursor is sorted on that column.
     */
    private List<String> sections;
    private List<String> favoriteExtensions;
    /**
     * Maps each section letter to the cursor positions of its rows, in ascending order.
     */
    private HashMap<String, List<Integer>> mappedPositions;
    private Cursor cursor;

    private int statusColorGreen;
    private int statusColorYellow;
    private int statusColorRed;
    private int statusColorGrey;

    private Context context;

    public ExtensionsAdapter(Context context, boolean isGridAdapter) {
        this.context = context;
        this.isGridAdapter = isGridAdapter;
        mInflater = LayoutInflater.from(context);
        sections = new ArrayList<String>();
        mappedPositions = new HashMap<String, List<Integer>>();
        this.favoriteExtensions = new ArrayList<String>();

        // Status colours are looked up once here rather than on every bind.
        statusColorGreen = context.getResources().getColor(R.color.status_green);
        statusColorYellow = context.getResources().getColor(R.color.status_yellow);
        statusColorRed = context.getResources().getColor(R.color.status_red);
        statusColorGrey = context.getResources().getColor(R.color.status_grey);
    }

    @Override
    public Object getItem(int section, int position) {
        // Returns an Integer cursor position rather than a row object. getItemView casts it back
        // and moves the cursor there.
        return mappedPositions.get(sections.get(section)).get(position);
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        Integer cursorPosition = (Integer) getItem(section, position);

        // Recycled views keep their ViewHolder in the tag, so findViewById runs only when a layout
        // is first inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(
                    isGridAdapter ? R.layout.grid_extension_item : R.layout.list_extension_item,
                    parent,
                    false);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        cursor.moveToPosition(cursorPosition);
        holder.extension.setText(cursor.getString(cursor.getColumnIndex("extension")));

        holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));

        if (isGridAdapter) {
            // Grid items use a separate on-call view. List items mark the call with a red border
            // on the circular avatar instead, so the list layout's avatar must be a
            // CircleImageView.
            holder.onCall.setVisibility(Extension.isOnCall(cursor.getInt(cursor.getColumnIndex("hint"))) ?
                    View.VISIBLE : View.INVISIBLE);
        } else {
            if (Extension.isOnCall(cursor.getInt(cursor.getColumnIndex("hint")))) {
                ((CircleImageView) holder.avatar).setBorderWidth(5);
                ((CircleImageView) holder.avatar).setBorderColor(Color.RED);
            } else {
                ((CircleImageView) holder.avatar).setBorderWidth(0);
            }
        }

        if (isGridAdapter) {
            Glide.with(context).load(Utils.getAvatarGlideUrl(cursor.getString(cursor.getColumnIndex("avatar"))))
                    .placeholder(R.drawable.ic_contact_picture)
                    .listener(new RequestListener<GlideUrl, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // Returning false below lets Glide go on to its own failure handling
                            // for the target.
                            Log.w(TAG, "error loading avatar: ");
                            if (e != null) {
                                e.printStackTrace();
                                // Classes are compared by exact name, so only a plain
                                // SocketTimeoutException matches and its subclasses do not. Once
                                // the port is "8443", the check stops further switches and
                                // reposts.
                                if (e.getClass().getName().equals(SocketTimeoutException.class.getName()) &&
                                        !App.app.profile.getSslPort().equals("8443")) {
                                    // Posting a hint event with an empty extension and 0 makes
                                    // hint listeners reload, and reloading fetches the avatars
                                    // again over the new port.
                                    App.app.profile.setSslPort("8443");
                                    // notify hint change to reload avatars
                                    EventBus.getDefault().post(new PwEvents.ExtensionHint("", 0));
                                }
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(holder.avatar);
        } else {
            Glide.with(context).load(Utils.getAvatarGlideUrl(cursor.getString(cursor.getColumnIndex("avatar"))))
                    .placeholder(R.drawable.ic_contact_picture)
                    .listener(new RequestListener<GlideUrl, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // The list branch sets the drawable itself and returns true, which
                            // tells Glide the resource was handled and the target need not set it.
                            holder.avatar.setImageDrawable(resource);
                            return true;
                        }
                    }).into(holder.avatar);
        }

        // This must run after the extension text is set, because the favourite check reads that
        // text back from the view.
        holder.name.setTypeface(null, favoriteExtensions.contains(holder.extension.getText().toString()) ?
                Typeface.BOLD : Typeface.NORMAL);

        // Every branch resets the colour filter and the text colours, since recycled views would
        // otherwise keep the grey styling of an offline row.
        if (Extension.isOfflineOnPhone(cursor.getInt(cursor.getColumnIndex("hint")))) {
            turnToGrayScale(holder.avatar);
            // Offline rows use a fixed grey in both list and grid modes.
            holder.extension.setTextColor(Color.parseColor("#7b7b7b"));
            holder.name.setTextColor(Color.parseColor("#7b7b7b"));
        } else {
            holder.avatar.clearColorFilter();
            if (isGridAdapter) {
                holder.extension.setTextColor(Color.WHITE);
                holder.name.setTextColor(Color.WHITE);
            } else {
                holder.extension.setTextColor(context.getResources().getColor(R.color.text_color_secondary));
                holder.name.setTextColor(context.getResources().getColor(R.color.text_color));
            }
        }

        return convertView;
    }

    @Override
    public int getSectionCount() {

        return sections.size();
    }

    @Override
    public int getCountForSection(int section) {

        // A section index equal to the section count yields 0 rows instead of failing the lookup.
        // getSectionHeaderView gives such a section an empty letter.
        return sections.size() == section ? 0 : mappedPositions.get(sections.get(section)).size();
    }

    @Override
    public boolean isRowEnabled(int section, int row) {

        return true;
    }

    @Override
    public int getItemViewType(int section, int row) {

        return 0;
    }

    public void swapCursor(Cursor cursor) {

        // The section index must be rebuilt before notifyDataSetChanged, or the sections would
        // still describe the previous cursor.
        this.cursor = cursor;
        mapPositions();
        notifyDataSetChanged();
    }

    void turnToGrayScale(ImageView imgView) {
        float brightness = -50;
        // Each colour channel becomes 0.33 × (R + G + B) − 50, and alpha is unchanged. For
        // example, white (255, 255, 255) gives 252.45 − 50 ≈ 202 per channel, a light grey.
        float[] colorMatrix = {
                .33f, .33f, .33f, 0, brightness,
                .33f, .33f, .33f, 0, brightness,
                .33f, .33f, .33f, 0, brightness,
                0, 0, 0, 1, 0
        };

        ColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
        imgView.setColorFilter(colorFilter);
    }

    /**
     * Maps XMPP-style presence values to colours: "available"/"chat" give green, "away"/"xa" give
     * yellow, "dnd" gives red, and anything else gives grey.
     */
    private int getPresenceColor(String presence) {

        if (presence.equals("available") || presence.equals("chat")) {
            return statusColorGreen;
        } else if (presence.equals("away") || presence.equals("xa")) {
            return statusColorYellow;
        } else if (presence.equals("dnd")) {
            return statusColorRed;
        } else {
            return statusColorGrey;
        }
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = new LetterSectionCell(context);
        }
        // Headers requested past the last section get an empty letter rather than an index error.
        if (section >= sections.size()) {
            ((LetterSectionCell) convertView).setLetter("");
        } else {
            ((LetterSectionCell) convertView).setLetter(sections.get(section));
        }
        return convertView;
    }

    private void mapPositions() {

        // Both collections are cleared first, so a null or closed cursor leaves an adapter with no
        // sections and no rows.
        mappedPositions.clear();
        sections.clear();
        if (cursor == null || cursor.isClosed()) {
            return;
        }

        for (int i = 0; i < cursor.getCount(); ++i) {
            cursor.moveToPosition(i);
            // The section key is the upper-cased first character of column index 2. For example,
            // rows "alice", "Bob", "anna" give sections [A, B], with A → [0, 2] and B → [1].
            String currentSection = cursor.getString(2).substring(0, 1).toUpperCase();

            if (!sections.contains(currentSection)) {
                sections.add(currentSection);
                mappedPositions.put(currentSection, new ArrayList<Integer>());
                mappedPositions.get(currentSection).add(i);
            } else {
                mappedPositions.get(currentSection).add(i);
            }
        }
    }

    /**
     * Takes a raw cursor position, not a section row, and reads the _id column there. The cursor
     * is left at that position.
     */
    public long getIdForPosition(int position) {

        cursor.moveToPosition(position);
        return cursor.getLong(cursor.getColumnIndex("_id"));
    }

    public void setFavoriteExtensions(List<String> exts) {
        // Keeps the given list itself, and the next rebind makes matching extensions bold.
        favoriteExtensions = exts;
        notifyDataSetChanged();
    }

    public void setGridModeOn(boolean on) {
        // Only flips the flag without notifying, so the new layout and styling apply when views
        // are next bound.
        isGridAdapter = on;
    }

    /**
     * Caches the child views of one inflated item. Grid and list layouts share these IDs, and
     * onCall is read only in grid mode.
     */
    private class ViewHolder {

        TextView extension;
        TextView name;
        ImageView avatar;
        View status;
        View onCall;

        public ViewHolder(View itemLayout) {

            extension = (TextView) itemLayout.findViewById(R.id.item_extension_ext);
            name = (TextView) itemLayout.findViewById(R.id.item_extension_name);
            avatar = (ImageView) itemLayout.findViewById(R.id.item_extension_avatar);
            status = itemLayout.findViewById(R.id.item_extension_stauts);
            onCall = itemLayout.findViewById(R.id.item_extension_on_call);
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

}
