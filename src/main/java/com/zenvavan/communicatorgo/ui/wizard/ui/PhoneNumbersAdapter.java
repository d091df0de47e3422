/*
 * Binds a list of labelled phone numbers to RecyclerView rows and lets the ItemTouchHelperAdapter
 * callbacks reorder or remove rows. The adapter keeps the list passed to its constructor and edits
 * it in place, so moves and dismissals change that same list object. Touching a row's drag handle
 * asks the OnStartDragListener to start a drag, and ItemViewHolder shades a row grey while it is
 * selected and clears the shade afterwards.
 */
package com.zenvavan.communicatorgo.ui.wizard.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvavan.communicatorgo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhoneNumbersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        ItemTouchHelperAdapter {

    LayoutInflater mLayoutInflater;
    private List<CountryAndPhoneFragment.PhoneNumber> phoneNumbers = new ArrayList<>();
    private OnStartDragListener onStartDragListener;

    public PhoneNumbersAdapter(Context ctx, List<CountryAndPhoneFragment.PhoneNumber> phoneNumbers, OnStartDragListener onStartDragListener) {
        mLayoutInflater = LayoutInflater.from(ctx);
        // Keeps the caller's list reference, replacing the empty list created at the field.
        this.phoneNumbers = phoneNumbers;
        this.onStartDragListener = onStartDragListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(mLayoutInflater.inflate(R.layout.list_item_phone_number,
                parent, false));
    }

    /**
     * Every holder is cast to ItemViewHolder, the only type onCreateViewHolder creates.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ((ItemViewHolder) holder).numberLabel.setText(phoneNumbers.get(position).label);
        ((ItemViewHolder) holder).phoneNumber.setText(phoneNumbers.get(position).phoneNumber);

        // Start a drag whenever the handle view is touched
        ((ItemViewHolder) holder).dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) ==
                        MotionEvent.ACTION_DOWN) {
                    // Only the down event starts a drag; returning false leaves the touch
                    // unconsumed.
                    onStartDragListener.onStartDrag(holder);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return phoneNumbers.size();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Moves one element by adjacent swaps so the others keep their order; for example, moving
        // [A,B,C,D] from 1 to 3 gives [A,C,B,D] and then [A,C,D,B].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(phoneNumbers, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(phoneNumbers, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
        // The list shrinks before the notification, so the RecyclerView sees the new size.
        phoneNumbers.remove(position);
        notifyItemRemoved(position);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public View dragHandle;
        public TextView phoneNumber;
        public TextView numberLabel;

        public ItemViewHolder(View itemLayout) {
            super(itemLayout);
            phoneNumber = (TextView) itemLayout.findViewById(R.id.list_item_phone_number_phoneNumber);
            numberLabel = (TextView) itemLayout.findViewById(R.id.list_item_phone_number_numberLabel);
            dragHandle = itemLayout.findViewById(R.id.list_item_phone_number_drag_handle);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // 0 is a fully transparent colour, which clears the grey selection shade.
            itemView.setBackgroundColor(0);
        }
    }
}
