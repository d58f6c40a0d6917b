/*
 * Keeps a pile of scene snapshots, each an IState tagged with a WHAT kind that knows how to write
 * itself back into a Scene. commitThrottled builds the snapshot for the requested kind, pushes it
 * through the base class and posts an UndoEvent carrying the pile size. restore pops the newest
 * snapshot, applies it to the scene and posts that state's own event object. rollback collapses a
 * run of same-kind snapshots at the top into the oldest one of that run. The manager is bound to a
 * single scene from construction onward.
 */
package ru.prinoto.stickman.units;

import android.util.Log;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.events.UndoEvent;
import ru.prinoto.stickman.editor2.utils.SimpleUndoManager;
import ru.prinoto.stickman.features.background.BgUndoManager;
import ru.prinoto.stickman.features.background.BgUndoState;
import ru.prinoto.stickman.features.camera.CameraUndoManager;
import ru.prinoto.stickman.features.camera.CameraUndoState;
import ru.prinoto.stickman.features.editor.events.ScenePropsEvent;
import ru.prinoto.stickman.units.chunks.ChunksStructure;
import ru.prinoto.stickman.units.speed.SpeedModifier;

public class SceneUndoManager extends SimpleUndoManager<SceneUndoManager.IState> {

    /**
     * Names which part of the scene a snapshot covers and selects the builder used in
     * commitThrottled.
     */
    public static enum WHAT {
        ALL_FRAMES, SELECTION, BGS, CAMERA,
        SCENE_PROPS,
        SPEED_EFFECTS,
    }

    interface IState {
        void restore(Scene target);
        WHAT type();

        /**
         * By default the event carries the pile size after the change; PropertiesState overrides
         * it.
         */
        default Object makeEventObj(int size) {
            return new UndoEvent(size);
        }

        default boolean is(WHAT type) {
            return type == type();
        }
    }

    /**
     * Reuses the frame list of SelectedStates, but restores the whole frame list rather than
     * copying frames by id, and adds a copy of the chunk structure.
     */
    private static class AllFramesState extends SelectedStates {
        private ChunksStructure mChunkStr;

        AllFramesState(@Nonnull ImmutableList<Frame> sceneCopy, @Nonnull ChunksStructure chunkStr) {
            super(sceneCopy);
            mChunkStr = chunkStr;
        }

        @Override
        public void restore(Scene target) {
            // setFrames puts these snapshot frame objects themselves into the scene's list and
            // keeps the current index.
            target.setFrames(mFrames);
            target.mChunks.copyFrom(mChunkStr);
        }

        @Override
        public WHAT type() {
            return WHAT.ALL_FRAMES;
        }

        @Override
        public String toString() {
            return "ALL(" + mFrames.size() + ")";
        }
    }

    private static class BackgroundsState implements IState {
        private final BgUndoState mBgState;

        BackgroundsState(BgUndoState s) {
            mBgState = s;
        }

        @Override
        public void restore(Scene target) {
            BgUndoManager.restore(mBgState, target);
        }

        @Override
        public WHAT type() {
            return WHAT.BGS;
        }

        @Override
        public String toString() {
            return "BGS";
        }
    }

    private static class CameraState implements IState {
        private final CameraUndoState mCameraState;

        CameraState(CameraUndoState s) {
            mCameraState = s;
        }

        @Override
        public void restore(Scene target) {
            CameraUndoManager.restore(mCameraState, target);
        }

        @Override
        public WHAT type() {
            return WHAT.CAMERA;
        }

        @Override
        public String toString() {
            return "CAM";
        }
    }

    /**
     * Holds a copy taken at commit time; restore sets that copy into the scene's existing modifier
     * instead of swapping the field.
     */
    private static class SpeedState implements IState {
        private final SpeedModifier mSpeedState;

        SpeedState(SpeedModifier state) {
            mSpeedState = state;
        }

        @Override
        public void restore(Scene target) {
            target.mSpeedModifier.set(mSpeedState);
        }

        @Override
        public WHAT type() {
            return WHAT.SPEED_EFFECTS;
        }

        @Override
        public String toString() {
            return "SPEED";
        }
    }

    /**
     * Restores by frame id into the live frames with copyFrom. Frames deleted since the snapshot
     * are skipped, and frames added since then are left alone.
     */
    private static class SelectedStates implements IState {

        final ImmutableList<Frame> mFrames;

        SelectedStates(ImmutableList<Frame> selected) {
            mFrames = selected;
        }

        @Override
        public void restore(Scene target) {
            for (Frame f : mFrames) {
                Frame exists = target.getFrameById(f.getId());
                if (exists != null) {
                    exists.copyFrom(f);
                }
            }
        }

        @Override
        public WHAT type() {
            return WHAT.SELECTION;
        }

        @Override
        public String toString() {
            return "SEL(" + mFrames.size() + ")";
        }
    }

    /**
     * Covers scene size, the speed given as an interframe count, and the no-interpolation flag; on
     * undo it posts a ScenePropsEvent instead of an UndoEvent.
     */
    private static class PropertiesState implements IState {
        final SceneSize mSceneSize;
        final int mInterframesNum;
        final boolean mNoInterpolation;

        public PropertiesState(SceneSize size, int interframesNum, boolean noInterpolation) {
            mSceneSize = size;
            mInterframesNum = interframesNum;
            mNoInterpolation = noInterpolation;
        }

        @Override
        public void restore(Scene target) {
            target.mSize = mSceneSize;
            target.mConfig.setSpeedByInterframesNumber(mInterframesNum);
            target.mNoInterpolation = mNoInterpolation;
        }

        @Override
        public WHAT type() {
            return WHAT.SCENE_PROPS;
        }

        @Override
        public String toString() {
            return "PROPS(" + mSceneSize + ", " + mInterframesNum + ")";
        }

        @Override
        public Object makeEventObj(int poolSize) {
            return new ScenePropsEvent();
        }
    }

    private Scene mScene;

    private static final String TAG = "sceneUndoManager";

    SceneUndoManager(Scene scene) {
        mScene = scene;
    }

    /**
     * Newest snapshot; callers check hasSnapshots first, because peekLast gives null on an empty
     * pile.
     */
    private IState last() {
        return mStates.peekLast();
    }

    @Nonnull
    private IState makeBgState(Scene scene) {
        return new BackgroundsState(BgUndoManager.makeBgState(scene));
    }

    @Nonnull
    private IState makeCameraState(Scene scene) {
        return new CameraState(CameraUndoManager.makeCamState(scene));
    }

    @Nonnull
    private IState makeScenePropsState(Scene scene) {
        return new PropertiesState(
                scene.mSize,
        scene.mConfig.mSpeed.mInterframesNumber,
                scene.mNoInterpolation);
    }

    @Nonnull
    private IState makeSpeedState(Scene target) {
        return new SpeedState(target.mSpeedModifier.copy());
    }

    /**
     * Clones every frame into the scene and copies the chunk structure, so later edits do not
     * reach the snapshot.
     */
    @Nonnull
    private IState makeState(Scene scene) {
        ImmutableList<Frame> copies = FluentIterable.from(FramesSelectionRange.all(scene).frames())
                .transform(f -> {
                    Frame c = f.clone(scene);
                    return c;
                }).toList();
        return new AllFramesState(copies, scene.mChunks.copy());
    }

    /**
     * Clones only the frames in the given range.
     */
    @Nonnull
    private IState makeState(Scene scene, FramesSelectionRange range) {
        ImmutableList<Frame> copies = FluentIterable.from(range.frames())
                .transform(f -> {
                    Frame c = f.clone(scene);
                    return c;
                }).toList();
        return new SelectedStates(copies);
    }

    /**
     * Saves a snapshot of the given part of the scene and adds it to the pile
     * @param mayChange
     * @return itself
     */
    public SceneUndoManager commit(WHAT mayChange) {
        return commitThrottled(mayChange, false);
    }

    /**
     * With throttle set, the base class's timestamped commit receives the current time in
     * milliseconds. The event is posted after the push, so it carries the new size.
     */
    public SceneUndoManager commitThrottled(WHAT mayChange, boolean throttle) {
        IState state;
        switch (mayChange) {
            case ALL_FRAMES:
                state = makeState(mScene);
                break;
            case SELECTION:
                state = makeState(mScene, mScene.selectedRange());
                break;
            case BGS:
                state = makeBgState(mScene);
                break;
            case CAMERA:
                state = makeCameraState(mScene);
                break;
            case SCENE_PROPS:
                state = makeScenePropsState(mScene);
                break;
            case SPEED_EFFECTS:
                state = makeSpeedState(mScene);
                break;
            default:
                throw new IllegalStateException();
        }
        if (throttle) {
            super.commit(state, System.currentTimeMillis());
        } else {
            super.commit(state);
        }
        EventBus.getDefault().post(new UndoEvent(size()));

        return this;
    }

    /**
     * True only when the newest snapshot is of the given kind.
     */
    public boolean hasToRestore(WHAT type) {
        if (!hasSnapshots()) {
            return false;
        }

        return last().is(type);
    }

    public void restore() {
        if (!hasSnapshots()) {
            return;
        }

        // undo removes the newest state, so size() in the event already excludes it.
        IState state = super.undo();
        state.restore(mScene);

        EventBus.getDefault().post(state.makeEventObj(size()));
    }

    public void rollback(WHAT type) {
        if (!hasSnapshots()) {
            return;
        }

        // Walks from the newest snapshot down while the kind matches, removing each one and
        // remembering the last removed, then puts that one back. With [ALL, SEL1, SEL2] and
        // SELECTION, SEL2 and SEL1 are removed and SEL1 is re-added, giving [ALL, SEL1]. If the
        // newest snapshot is of another kind, nothing is removed and only a warning is logged.
        Iterator<IState> it = mStates.descendingIterator();
        IState last = null;
        while (it.hasNext()) {
            IState state = it.next();
            if (state.type() != type) {
                break;
            }
            // it is right state type
            it.remove();
            last = state;
        }

        if (last == null) {
            Log.w("sceneUndoManager", "last is null");
            return;
        }

        mStates.add(last);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Lists the states in the deque's forward order, each followed by " -> ", for example
        // "ALL(5) -> SEL(2) -> ".
        for (IState state : mStates) {
            sb.append(state.toString());
            sb.append(" -> ");
        }
        return sb.toString();
    }
}
