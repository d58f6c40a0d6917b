/*
 * Connects ItemTouchHelper to a small adapter contract so rows of the states list can be reordered
 * by vertical drag only. Swiping and long-press dragging are both off, so a drag starts only when
 * something calls ItemTouchHelper.startDrag. Each hover over a new target is forwarded as
 * onRowMoved, and the start and end of a drag are reported through onRowSelected and onRowClear.
 */
package ru.prinoto.stickman.editor2.fingerpaint.states;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ItemMoveCallback extends ItemTouchHelper.Callback {

    /**
     * Receives every move, select and clear event; StatesAdapter is the implementation in this
     * package, and its select and clear handlers do nothing.
     */
    private final ItemTouchHelperContract mAdapter;

    public ItemMoveCallback(ItemTouchHelperContract adapter) {
        mAdapter = adapter;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        if (viewHolder instanceof StatesAdapter.StateViewHolder) {
            StatesAdapter.StateViewHolder myViewHolder =
                    (StatesAdapter.StateViewHolder) viewHolder;
            mAdapter.onRowClear(myViewHolder);
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Off, so a drag begins only from an explicit startDrag call, which StatesAdapter issues
        // when a row's drag handle is touched.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {

        // Only vertical drags are allowed. The zero swipe flags match isItemViewSwipeEnabled
        // returning false, which is why onSwiped can stay empty.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // Positions are read at each hover step, so one long drag arrives as several calls, each
        // starting from the row's current position. Returning true makes the helper treat the step
        // as done.
        mAdapter.onRowMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    public interface ItemTouchHelperContract {
        void onRowMoved(int fromPosition, int toPosition);
        void onRowSelected(StatesAdapter.StateViewHolder myViewHolder);
        void onRowClear(StatesAdapter.StateViewHolder myViewHolder);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        // The idle state is reported when a drag ends; that case is left to clearView, so only the
        // start of a drag reaches onRowSelected.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof StatesAdapter.StateViewHolder) {
                StatesAdapter.StateViewHolder myViewHolder =
                        (StatesAdapter.StateViewHolder) viewHolder;
                mAdapter.onRowSelected(myViewHolder);
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

}
