/*
 * Lets long-pressed rows of the frames panel be dragged up or down only while the panel's
 * rearranging flag is set. Each step of a drag moves the frame in the model and tells the adapter.
 * Swiping is off.
 */
package reorder;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import ru.prinoto.stickman.editor2.bonepaper.ui.BonePaperFramesPanel;

/**
 * Drags frames up and down the frames panel while it is rearranging.
 */
public class ReorderCallback extends ItemTouchHelper.Callback {

    private final BonePaperFramesPanel mPanel;

    public ReorderCallback(BonePaperFramesPanel panel) {
        mPanel = panel;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return mPanel.rearranging;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // With rearranging off the drag flags are 0, so no drag can start.
        return makeMovementFlags(mPanel.rearranging ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        // With no frame model the move is refused and the row stays put.
        if (mPanel.frameModel == null) return false;
        // The model and the adapter are moved by the same from and to positions, so the list stays
        // in step with the model.
        mPanel.frameModel.move(from.getAdapterPosition(), to.getAdapterPosition());
        mPanel.adapter.notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
