/*
 * Camera undo on top of SimpleUndoManager: a snapshot holds the camera move of every frame by
 * index, and undo writes the saved moves back into the scene. Every commit, clear or undo that
 * reaches the stack posts an UndoEvent with the new snapshot count, so listeners can update.
 */
package ru.prinoto.stickman.features.camera;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.core.PictureMove;
import ru.prinoto.stickman.editor2.events.UndoEvent;
import ru.prinoto.stickman.editor2.utils.SimpleUndoManager;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;

public class CameraUndoManager extends SimpleUndoManager<CameraUndoState> {

    public static CameraUndoState makeCamState(Scene scene) {
        CameraUndoState res = new CameraUndoState();
        for (int i = 0; i < scene.getFramesNumber(); i++) {
            PictureMove m = scene.getFrameByIndex(i).mCameraMove.clone();
            // Stored under the frame index; restore matches frames by that same index.
            res.mCamStates.put(i, m);
        }
        return res;
    }

    public static void restore(CameraUndoState from, Scene to) {
        for (Integer i : from.mCamStates.keySet()) {
            Frame f = to.getFrameByIndex(i);
            PictureMove saved = from.mCamStates.get(i);
            f.mCameraMove.set(saved);
        }
    }

    @Override
    public void clear() {
        super.clear();
        EventBus.getDefault().post(new UndoEvent(size()));
    }

    public void commit(Scene scene) {
        super.commit(makeCamState(scene));
        EventBus.getDefault().post(new UndoEvent(size()));
    }

    public boolean commit(Scene scene, long throttle) {
        // Returns the throttled commit's result from super, and the event is posted either way.
        boolean res = super.commit(makeCamState(scene), throttle);
        EventBus.getDefault().post(new UndoEvent(size()));
        return res;
    }

    public void undo(Scene scene) {
        // With no snapshots this returns without restoring or posting an event.
        if (!hasSnapshots())
            return;
        restore(super.undo(), scene);
        EventBus.getDefault().post(new UndoEvent(size()));
    }
}
