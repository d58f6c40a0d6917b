/*
 * Keeps undo snapshots of the background name and move of every frame in a scene, on top of the
 * generic undo stack. Each commit captures all frames at once. Undo pops the latest snapshot and
 * writes it back into the frames. Clear, commit and a real undo each post an UndoEvent carrying
 * the new stack size.
 */
package ru.prinoto.stickman.features.background;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.events.UndoEvent;
import ru.prinoto.stickman.editor2.utils.SimpleUndoManager;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;

public class BgUndoManager extends SimpleUndoManager<BgUndoState> {

    /**
     * Snapshot entries are keyed by frame index, from 0 to getFramesNumber() - 1, so a scene with
     * no frames yields an empty state.
     */
    public static BgUndoState makeBgState(Scene scene) {
        BgUndoState bgs = new BgUndoState();
        for (int i = 0; i < scene.getFramesNumber(); i++) {
            Frame frame = scene.getFrameByIndex(i);
            BgUndoState.BgState bgState = new BgUndoState.BgState();
            bgState.mBgString = frame.mBgName;
            bgState.mMove = frame.mBgMove.clone();
            bgs.mBgStates.put(i, bgState);
        }
        return bgs;
    }

    /**
     * Frames are looked up by the saved indices, so every saved index must still exist in the
     * scene. Frames added after the snapshot keep their current background.
     */
    public static void restore(BgUndoState state, Scene scene) {
        for (Integer i : state.mBgStates.keySet()) {
            Frame frame = scene.getFrameByIndex(i);
            BgUndoState.BgState bgState = state.mBgStates.get(i);
            frame.setBg(bgState.mBgString);
            frame.mBgMove.set(bgState.mMove);
        }
    }

    @Override
    public void clear() {
        super.clear();
        EventBus.getDefault().post(new UndoEvent(size()));
    }

    public void commit(Scene scene) {
        super.commit(makeBgState(scene));
        EventBus.getDefault().post(new UndoEvent(size()));
    }

    /**
     * Same as the plain commit, but returns whatever the base class reports for the tagged commit.
     */
    public boolean commit(Scene scene, long tag) {
        boolean result = super.commit(makeBgState(scene), tag);
        EventBus.getDefault().post(new UndoEvent(size()));
        return result;
    }

    public void undo(Scene scene) {
        // With an empty stack this returns early, so nothing is popped and no event is posted.
        if (!hasSnapshots()) return;

        BgUndoState undoItem = super.undo();
        restore(undoItem, scene);
        EventBus.getDefault().post(new UndoEvent(size()));
    }
}
