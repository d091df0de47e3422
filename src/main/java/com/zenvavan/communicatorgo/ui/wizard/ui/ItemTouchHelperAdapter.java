package com.zenvavan.communicatorgo.ui.wizard.ui;

/**
 * Simple callback interface for moving items in {@link android.support.v7.widget.RecyclerView}.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Notify the adapter of an item move.
     * @param fromPosition The start position of the moved item.
     * @param toPosition Then resolved position of the moved item.
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * Notify the adapter of an item dismiss or reordering. The item's external
     * state (eg. checked state) can now be cleared in order to respond properly
     * to being under a new position.
     *
     * @param position The position that is now occupied by another item.
     */
    void onItemDismiss(int position);

}
