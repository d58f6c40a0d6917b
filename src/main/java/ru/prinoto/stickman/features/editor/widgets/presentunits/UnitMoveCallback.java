/*
 * Wires row dragging in the unit list to the adapter through ItemTouchHelperContract: each step of
 * a drag reports the old and new adapter positions with onRowMoved, and the end of the drag calls
 * onDraggingFinished. Because long-press drag is off, a drag starts only when other code asks the
 * ItemTouchHelper to start one.
 */
package ru.prinoto.stickman.features.editor.widgets.presentunits;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical drag of unit rows. Dragging starts from the row's handle only (no long press), rows
 * can't be swiped away, and the adapter is told when the drag is over.
 */
public class UnitMoveCallback extends ItemTouchHelper.Callback {

    public interface ItemTouchHelperContract {
        void onRowMoved(int fromPosition, int toPosition);

        void onDraggingFinished();
    }

    private final ItemTouchHelperContract mAdapter;

    public UnitMoveCallback(ItemTouchHelperContract adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Swipe flags are 0, so the only gestures allowed are up and down drags.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the move was applied, so it keeps dragging the row
        // from its new position.
        mAdapter.onRowMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // clearView runs when the user lets go and the row settles, so onDraggingFinished follows
        // the last onRowMoved of that drag.
        super.clearView(recyclerView, viewHolder);
        mAdapter.onDraggingFinished();
    }
}
