/*
 * Saves and restores snapshots of the scene's EditUnit through a SimpleUndoManager. commit stores
 * a deep copy of the current unit. undo takes a snapshot back and writes it into the same unit
 * object in place. Each change posts an UndoEvent carrying the stored count, or 0 after clear.
 */
package ru.prinoto.stickman.editor2.skeleton.model;

import com.google.common.base.Preconditions;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.events.UndoEvent;
import ru.prinoto.stickman.editor2.utils.SimpleUndoManager;

/**
 * Keeps a stack of previous states and manages EditUnit copying to/from it.
 */
public class SkeletonUndoManager {

    private UnitDrawingScene mUnitDrawingScene;
    private SimpleUndoManager<EditUnit> mInnerManager = new SimpleUndoManager<>();

    public SkeletonUndoManager(UnitDrawingScene paintScene) {
        mUnitDrawingScene = paintScene;
    }

    /**
     * Copies into the existing unit, so references to it see the restored state. The active edge
     * is dropped because set() rebuilds the edges, and the old one would no longer be in mEdges.
     */
    private void doRestore(EditUnit restored) {
        EditUnit current = mUnitDrawingScene.unit();
        current.set(restored);
        current.mActiveEdge = null;
    }

    protected void clear() {
        mInnerManager.clear();
        EventBus.getDefault().post(new UndoEvent(0));
    }

    public void commit() {
        Preconditions.checkNotNull(mUnitDrawingScene.unit());
        EditUnit copy = mUnitDrawingScene.unit().copy();
        mInnerManager.commit(copy);

        EventBus.getDefault().post(new UndoEvent(mInnerManager.size()));
    }

    public boolean hasSnapshots() {
        return mInnerManager.hasSnapshots();
    }

    public void undo() {
        if (!mInnerManager.hasSnapshots()) {
            return;
        }
        doRestore(mInnerManager.undo());

        EventBus.getDefault().post(new UndoEvent(mInnerManager.size()));
    }

}
