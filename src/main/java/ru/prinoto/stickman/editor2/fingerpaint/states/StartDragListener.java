/*
 * Lets the adapter ask its host to start an ItemTouchHelper drag for a row.
 */
package ru.prinoto.stickman.editor2.fingerpaint.states;

import androidx.recyclerview.widget.RecyclerView;

public interface StartDragListener {
    void requestDrag(RecyclerView.ViewHolder viewHolder);
}
