/*
 * Groups the rows of a contacts cursor into sections keyed by the uppercased first letter of each
 * display name, and renders them for a sectioned list. swapCursor stores the cursor and rebuilds
 * the section map before notifying, so getSectionCount, getCountForSection and getItem read a map
 * built from the current cursor. getItem returns a cursor position, and getItemView moves the
 * shared cursor to it before reading columns, so the cursor is repositioned on every bind.
 * Favorite ids decide which names are drawn bold.
 */
package com.zenvavan.communicatorgo.ui.contacts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.ui.widgets.letterSectionsList.BaseSectionsAdapter;
import com.zenvavan.communicatorgo.ui.widgets.letterSectionsList.LetterSectionCell;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsAdapter extends BaseSectionsAdapter {

    private static final String TAG = ContactsAdapter.class.getSimpleName();

    private Cursor cursor;

    /**
     * Every key in sections has an entry here, and each list holds positions in cursor order.
     */
    private HashMap<String, List<Integer>> mappedPositions; // map<sectionName, list<positions>>
    /**
     * Letters are kept in the order they are first met in the cursor, so they follow the query's
     * sort order.
     */
    private List<String> sections;

    private LayoutInflater mInflater;

    private Context context;

    /**
     * Contact ids drawn in bold, compared against the ID column of each row.
     */
    public List<Long> favContactIds = new ArrayList<>();


    public ContactsAdapter(Context mContext) {
        this.mInflater = LayoutInflater.from(mContext);
        sections = new ArrayList<>();
        mappedPositions = new HashMap<>();
        context = mContext;
    }


    /**
     * Positions must be remapped before notifyDataSetChanged so the list redraws from the new
     * grouping; a null or closed cursor leaves zero sections.
     */
    public void swapCursor(Cursor c) {
        cursor = c;
        mapPositions();
        notifyDataSetChanged();
    }

    @Override
    public int getSectionCount() {
        return sections.size();
    }

    @Override
    public int getCountForSection(int section) {

        // A section index equal to the section count yields zero rows instead of a map lookup.
        if(sections.size()==section) {
            return 0;
        }

        return mappedPositions.get(sections.get(section)).size();
    }

    @Override
    public boolean isRowEnabled(int section, int row) {
        return true;
    }

    @Override
    public int getItemViewType(int section, int position) {
        return 0;
    }

    @Override
    public Object getItem(int section, int position) {
        // Returns an Integer cursor position, not a row object; callers cast it and move the
        // cursor there.
        return mappedPositions.get(sections.get(section)).get(position);
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {

        final Integer cursorPosition = (Integer) getItem(section, position);

        // reuse views
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contact_list_item, parent, false);
            ViewHolder holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();



        // bind the data efficiently with the holder.
        cursor.moveToPosition(cursorPosition);

        viewHolder.name.setText(cursor.getString(ContactsFragment.ContactsQuery.DISPLAY_NAME));
        // Favorites get bold; the style is set on every bind, so a recycled view does not keep
        // bold from an earlier row.
        viewHolder.name.setTypeface(null, !favContactIds.contains(cursor.getLong(ContactsFragment.ContactsQuery.ID)) ? Typeface.NORMAL : Typeface.BOLD);



        // photo
        Glide.with(context)
                .load(cursor.getString(ContactsFragment.ContactsQuery.PHOTO_THUMBNAIL_DATA))
                .placeholder(R.drawable.ic_contact_picture)
                .listener(new RequestListener<String, GlideDrawable>() {
                    // Returning false leaves failure handling to Glide.
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    // Returning true tells Glide the listener has already put the drawable into
                    // the image view, so Glide does not set it on the target again.
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        viewHolder.image.setImageDrawable(resource);
                        return true;
                    }
                })
                .into(viewHolder.image);


        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {

        if(convertView == null) {
            convertView = new LetterSectionCell(context);
        }

        // Indexes past the last section get an empty letter instead of a lookup.
        if(section >= sections.size()) {
            ((LetterSectionCell)convertView).setLetter("");
        } else {
            ((LetterSectionCell)convertView).setLetter(sections.get(section));
        }

        return convertView;
    }

    /**
     * Cached in the row view's tag so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        TextView name;
        CircleImageView image;

        public ViewHolder(View itemView) {
            name = (TextView) itemView.findViewById(R.id.contact_list_item_name);
            image = (CircleImageView) itemView.findViewById(R.id.grid_item_contact_image);
        }
    }


    /**
     * Walks every row once. For example, with names sorted as alex, anna, Bob, sections become [A,
     * B], A maps to [0, 1] and B maps to [2]. Letters are compared after toUpperCase, so lower and
     * upper case first letters share a section. substring(0, 1) needs a non-empty name, which the
     * query's selection supplies by excluding empty display names.
     */
    private void mapPositions() {
        mappedPositions.clear();
        sections.clear();

        if (cursor == null || cursor.isClosed()) return;

        String firstLetterUppercase;
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            firstLetterUppercase = cursor.getString(ContactsFragment.ContactsQuery.DISPLAY_NAME).substring(0, 1).toUpperCase();
            if (!sections.contains(firstLetterUppercase)) {
                sections.add(firstLetterUppercase);
                mappedPositions.put(firstLetterUppercase, new ArrayList<Integer>());
                mappedPositions.get(firstLetterUppercase).add(i);
            } else {
                mappedPositions.get(firstLetterUppercase).add(i);
            }
        }
    }

    /**
     * Replaces the list reference; it affects only rows bound after the call.
     */
    public void setFavContactIds(List<Long> favContactIds){
        this.favContactIds = favContactIds;
    }

    /**
     * Shared with ContactsFragment, which moves this same cursor when a row is clicked.
     */
    public Cursor getCursor() {
        return cursor;
    }
}
