package com.zenvavan.communicatorgo.ui.wizard.ui;

import android.support.v7.widget.RecyclerView;

/**
 * Lets a list item's drag handle ask the owner to begin a drag for that row.
 */
public interface OnStartDragListener {

    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
