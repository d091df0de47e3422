/*
 * Lets the user reorder audio codecs by dragging and stores the order as a preference. Each codec
 * string from App.app.getCodecsByPriority is wrapped in a CodecDesc, with a display name and the
 * raw id, in one list shared with the adapter. Every drag step swaps entries in that list and then
 * rewrites the "codecPriority" preference as the ids joined by "|". Leaving the screen posts a SIP
 * stack restart event.
 */
package com.zenvavan.communicatorgo.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.sip.events.SipEvents;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CodecPriorityActivity extends AppCompatActivity {

    private static final String TAG = CodecPriorityActivity.class.getSimpleName();

    private List<CodecDesc> codecs;
    private CodecsAdapter codecsAdapter;
    protected ItemTouchHelper itemTouchHelper;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_codec_priority);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Only vertical drags are allowed and swipe directions are 0, which is why onSwiped is
        // empty.
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // The move runs on every step of a drag, and the preference is rewritten each
                // time, not only when the drag ends.
                codecsAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                updateCodecPriorities();
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Long-press dragging is off; a drag starts only from a touch on the drag handle
                // in onBindViewHolder.
                return false;
            }
        });

        itemTouchHelper.attachToRecyclerView(recyclerView);

        codecs = new ArrayList<>();
        String[] orderedCodecs = App.app.getCodecsByPriority();
        Log.d(TAG, "orderedCodecs: " + Arrays.toString(orderedCodecs));
        for (int i = 0; i < orderedCodecs.length; i++) {
            // "PCMU/8000" is shown as "PCMU @ 8000"; any part after a second "/" is dropped. Each
            // entry must contain at least one "/" or indexing [1] throws.
            String codecName = orderedCodecs[i].split("/")[0] + " @ " + orderedCodecs[i].split("/")[1];
            CodecDesc codecDesc = new CodecDesc(codecName, orderedCodecs[i]);
            codecs.add(codecDesc);
        }

        // The adapter gets the same list object, so its swaps are exactly what
        // updateCodecPriorities later reads.
        codecsAdapter = new CodecsAdapter(this, codecs);

        recyclerView.setAdapter(codecsAdapter);
    }

    private class CodecsAdapter extends RecyclerView.Adapter<CodecsAdapter.CodecViewHolder> {
        private LayoutInflater layoutInflater;
        private Context context;
        private List<CodecDesc> codecs;

        public class CodecViewHolder extends RecyclerView.ViewHolder {
            public TextView codecName;
            public ImageView dragHandle;
            public CodecViewHolder(View itemLayout) {
                super(itemLayout);
                codecName = ((TextView)itemLayout.findViewById(R.id.codec_name));
                dragHandle = (ImageView)itemLayout.findViewById(R.id.drag_handle);
            }
        }

        public CodecsAdapter(Context ctx, List<CodecDesc> aCodecs) {
            this.context = ctx;
            this.codecs = aCodecs;
            layoutInflater = LayoutInflater.from(ctx);
        }

        @Override
        public CodecViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CodecViewHolder(layoutInflater.inflate(R.layout.list_item_codec, parent, false));
        }

        @Override
        public void onBindViewHolder(final CodecViewHolder holder, int position) {
            holder.codecName.setText(codecs.get(position).codecName);
            holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                        // ACTION_DOWN on the handle starts the drag at once; returning false
                        // leaves the touch unconsumed.
                        itemTouchHelper.startDrag(holder);
                    }
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return codecs.size();
        }

        /**
         * Moves one item by adjacent swaps. Moving from 0 to 2 in [A,B,C] gives [B,A,C] and then
         * [B,C,A], and the other entries keep their relative order.
         */
        public void onItemMove(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(codecs, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(codecs, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * Pairs the label shown in the list with the raw codec string that is saved.
     */
    private class CodecDesc {
        public String codecName;
        public String codecId;

        public CodecDesc(String name, String id) {
            this.codecName = name;
            this.codecId = id;
        }
    }

    /**
     * Builds, for example, "PCMU/8000|opus/48000" with no trailing separator; an empty list stores
     * "". commit() writes synchronously before the next drag step.
     */
    private void updateCodecPriorities() {
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < codecs.size(); i++) {
            order.append(codecs.get(i).codecId);
            if (i < codecs.size() - 1) {
                order.append("|");
            }
        }
        App.app.prefs.edit().putString("codecPriority", order.toString()).commit();
        Log.d(TAG, "codecPriority: " + order.toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // The restart is posted on every destroy, including when nothing was reordered.
        EventBus.getDefault().post(new SipEvents.RestartStack());
    }
}
