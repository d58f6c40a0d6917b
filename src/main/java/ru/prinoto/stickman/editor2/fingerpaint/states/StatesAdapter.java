/*
 * Binds an IStatesPresenter's frame states to rows that show a Glide thumbnail, a drag handle and
 * a context menu, followed by a final row that adds an empty state. update() pulls the states from
 * the presenter, sorts them and appends a null placeholder, and binding turns that placeholder
 * into the add button. Select, copy, delete and create go to the presenter on the io scheduler and
 * come back on the main thread, where update() rebuilds the list. Drag reordering arrives from
 * ItemMoveCallback through onRowMoved, which reorders mStates locally and sends fresh weights back
 * to the presenter.
 */
package ru.prinoto.stickman.editor2.fingerpaint.states;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bugsnag.android.Bugsnag;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.collect.Ordering;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.fingerpaint.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.fingerpaint.model.FrameState;
import ru.prinoto.stickman.editor2.fingerpaint.model.IStatesPresenter;
import ru.prinoto.stickman.editor2.images.TimestampSignature;

public class StatesAdapter extends RecyclerView.Adapter<StatesAdapter.StateViewHolder>
        implements ItemMoveCallback.ItemTouchHelperContract {

    private final Context mCtx;

    private final StartDragListener mStartDragListener;
    private final IStatesPresenter mPresenter;

    /**
     * After each update() this holds the sorted states followed by one null entry, so the last
     * adapter position is the add button.
     */
    private final List<FrameState> mStates = new LinkedList<>();

    private int dimColor;
    private int brightColor;

    private final Map<Integer, Long> mTimestamps = new HashMap<>();

    /**
     * Turns a state index into the number shown in toasts: state 0 appears as 1, and state 4 as 5.
     */
    private static int displayState(int st) {
        return st + 1;
    }

    public static class StateViewHolder extends RecyclerView.ViewHolder {

        View rowView;
        ImageView image;
        ImageView drag;
        TextView debug;

        public StateViewHolder(View view) {
            super(view);
            rowView = view;
            image = view.findViewById(R.id.unit_state_elem_label);
            drag = view.findViewById(R.id.unit_state_elem_drag);
            debug = view.findViewById(R.id.unit_state_elem_number_debug);
        }

    }

    /**
     * dimColor marks unselected rows and the add button, and brightColor marks the selected row
     * and thumbnail backgrounds. ts is taken only here and is the Glide signature for every
     * thumbnail this adapter loads.
     */
    public StatesAdapter(Context ctx, @Nonnull IStatesPresenter presenter, StartDragListener listener) {
        mCtx = ctx;
        mStartDragListener = listener;
        mPresenter = presenter;
        dimColor = ctx.getResources().getColor(R.color.dark_grey_heavy_shade);
        brightColor = Color.WHITE;
        ts = System.currentTimeMillis();
    }

    /**
     * Built for each bound row with that row's state value, so menu actions act on the state the
     * row showed when it was bound, not on a position.
     */
    private class ContextMenuListener implements View.OnCreateContextMenuListener {

        final int COPY = 1;
        final int DELETE = 2;

        int state;

        ContextMenuListener(int state) {
            this.state = state;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(Menu.NONE, COPY, 0, R.string.copy);
            menu.add(Menu.NONE, DELETE, 0, R.string.delete);
            // One handler serves both items and tells them apart by item id; returning true marks
            // the click as handled.
            MenuItem.OnMenuItemClickListener handler = item -> {
                if (item.getItemId() == COPY) {
                    doCopy(state);
                } else if (item.getItemId() == DELETE) {
                    doDelete(state);
                }
                return true;
            };

            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setOnMenuItemClickListener(handler);
            }
        }
    }

    private void doCopy(int state) {
        // The emitted integer is shown next to the source state, both passed through displayState,
        // so values 0 and 3 read as 1 and 4. The list is refreshed from the presenter before the
        // toast, and an error goes to UIUtils.unknownError without touching the list.
        mPresenter.onCopyFrameRequested(state)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> {
                    update();
                    UIUtils.niceToast(String.format(Locale.getDefault(), mCtx.getString(R.string.copied_state),
                            displayState(state), displayState(integer)), UIUtils.TOAST_KIND.INFO);
                }, UIUtils::unknownError);
    }

    private void doDelete(int state) {
        // Deletion completes without a value, so the toast uses the state passed in; the list is
        // then rebuilt from the presenter.
        mPresenter.onDeleteStateRequested(state)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    UIUtils.niceToast(String.format(Locale.getDefault(), mCtx.getString(R.string.deleted_state),
                            displayState(state)), UIUtils.TOAST_KIND.INFO);
                    update();
                }, UIUtils::unknownError);
    }

    /**
     * Walks every entry except the trailing null placeholder, writes each state's position into
     * its weight and returns copies for the presenter. For [A, B, C, null], A gets 0, B gets 1 and
     * C gets 2. A null found before the end is reported to Bugsnag and skipped, so no copy carries
     * that position.
     */
    private List<FrameState> reassignWeights() {
        List<FrameState> res = new LinkedList<>();
        for (int i = 0; i < mStates.size() - 1; i++) {
            FrameState fs = mStates.get(i);
            if (fs == null) {
                Bugsnag.notify(new IllegalStateException("state adapter " + i));
            } else {
                // The weight is written on the adapter's own object as well as on the copy, so the
                // local list and what the presenter receives agree.
                fs.weight = i;
                res.add(new FrameState(fs));
            }
        }
        return res;
    }

    public FrameState getItem(int pos) {
        return mStates.get(pos);
    }

    @Override
    public int getItemCount() {
        return mStates.size();
    }

    @Override
    public void onBindViewHolder(StateViewHolder itemHolder, int position) {
        FrameState item = getItem(position);
        // Null is the placeholder appended by update(). It gets no drag handle and no context menu
        // because it is not a real state.
        if (item == null) {
            itemHolder.image.setImageResource(R.drawable.add_state);
            itemHolder.rowView.setBackgroundColor(dimColor);
            itemHolder.image.setBackgroundColor(dimColor);
            itemHolder.drag.setVisibility(View.INVISIBLE);
            itemHolder.image.setOnCreateContextMenuListener(null);
            itemHolder.debug.setVisibility(View.GONE);

            // Creating a state refreshes the list and then selects the emitted state. The extra
            // notifyDataSetChanged redraws the rows after that selection so the new highlight
            // shows.
            itemHolder.image.setOnClickListener(v -> {
                mPresenter.onCreateEmptyFrameRequested()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(integer -> {
                            update();
                            mPresenter.onStateSelected(integer);
                            notifyDataSetChanged();
                        }, UIUtils::unknownError);
            });

        } else {
            // The Glide model is a string key made from the bone picture id and the state value:
            // for picture id P and state 2 it is bonestate:P+2.
            String type = "bonestate:" + mPresenter.getBonePicture().mId + "+" + item.state;

            Glide.with(mCtx)
                    .load(type)
                    .apply(new RequestOptions().signature(new TimestampSignature(ts)))
                    .transition(DrawableTransitionOptions.withCrossFade(100))
                    .into(itemHolder.image);

            // Selection compares state values, not positions, so the highlight stays with its
            // state after reordering.
            boolean selected = mPresenter.getSelectedState() == item.state;
            itemHolder.rowView.setBackgroundColor(selected ? brightColor : dimColor);
            itemHolder.image.setBackgroundColor(brightColor);
            itemHolder.image.setOnClickListener(
                    v -> {
                        // Redraws every row so the old selection loses its highlight and the new
                        // one gains it.
                        mPresenter.onStateSelected(item.state);
                        notifyDataSetChanged();
                    }
            );
            itemHolder.drag.setVisibility(View.VISIBLE);
            // The drag starts on ACTION_DOWN. This is the only way a drag begins, because
            // long-press dragging is off in ItemMoveCallback. Returning false leaves the touch
            // event unconsumed.
            itemHolder.drag.setOnTouchListener((v, event) -> {
                if (event.getAction() ==
                        MotionEvent.ACTION_DOWN) {
                    mStartDragListener.requestDrag(itemHolder);
                }
                return false;
            });
            itemHolder.image.setOnCreateContextMenuListener(new ContextMenuListener(item.state));
            itemHolder.debug.setVisibility(View.GONE);
            itemHolder.debug.setText(Integer.toString(item.state));
            itemHolder.debug.setTextColor(selected ? dimColor : brightColor);
        }
    }

    @Override
    public StateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.paint_select_state, parent, false);

        return new StateViewHolder(view);
    }

    @Override
    public void onRowMoved(int fromPosition, int toPosition) {
        // Adjacent swaps shift the rows in between by one, as notifyItemMoved expects: moving 0 to
        // 2 turns [A, B, C] into [B, C, A]. The trailing "add state" button keeps its place.
        if (toPosition >= mStates.size() - 1) {
            return;
        }
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mStates, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mStates, i, i - 1);
            }
        }

        // Runs after the list has already changed, so the RecyclerView animates against data that
        // matches the move.
        notifyItemMoved(fromPosition, toPosition);

        // Weights are sent after every hover step of a drag, not only when the row is dropped.
        mPresenter.onWeightsChanged(reassignWeights());
    }

    @Override
    public void onRowSelected(StateViewHolder myViewHolder) {
    }

    @Override
    public void onRowClear(StateViewHolder myViewHolder) {
    }

    long ts;

    /**
     * Replaces the whole list with the presenter's states sorted by FrameState's natural order,
     * then redraws everything. It is called at setup, after each presenter change made from this
     * adapter, and through StatesFragment.update.
     */
    void update() {
        mStates.clear();
        mStates.addAll(Ordering.natural().immutableSortedCopy(mPresenter.getFrameStates()));
        // trailing null item is shown as the "add state" button
        mStates.add(null);

        notifyDataSetChanged();
    }
}
