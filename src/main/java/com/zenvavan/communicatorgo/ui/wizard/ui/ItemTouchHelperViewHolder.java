package com.zenvavan.communicatorgo.ui.wizard.ui;

/**
 * Simple callback interface for notifying
 * {@link android.support.v7.widget.RecyclerView.ViewHolder}s about changes in an item's state.
 */
public interface ItemTouchHelperViewHolder {

    /**
     * Notify the adapter that touch dragging has commenced for this viewholder.
     * Elevate views to provide visual cues during dragging, or save state for later.
     */
    void onItemSelected();

    /**
     * Notify the adapter that touch dragging has completed for this viewholder.
     * Remove elevated views or drop saved states from {@link #onItemSelected()}
     */
    void onItemClear();

}
