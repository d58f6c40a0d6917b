/*
 * Holds an animation as an ordered list of frames with a pointer to the current frame, together
 * with the scene's assets, chunk structure, frame selection, speed modifier and metadata. Each
 * method that changes the frame list (add, insert, paste, remove, replace) calls updateSpeedPoints
 * afterwards, so the speed modifier stays sized to the frame count. Most of them also clear the
 * frame selection, and some notify the chunk structure or load assets for the new frames.
 * Navigation and index queries find positions with indexOf on the current frame, so the current
 * frame has to be an element of mFrames for them to give a real position. Frame ids come from
 * generateFrameId, which returns one more than the largest id in use. onLoaded must run once the
 * frames are filled in, because it rebuilds the unit links and makes the first frame current.
 */
package ru.prinoto.stickman.units;

import android.graphics.PointF;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.inject.internal.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.features.audio.AudioData;
import ru.prinoto.stickman.generator.interpolator.ConstantLengthInterpolator;
import ru.prinoto.stickman.units.assets.AssetsOpsImpl;
import ru.prinoto.stickman.units.assets.IAssetsOperator;
import ru.prinoto.stickman.units.chunks.ChunkStructureFabric;
import ru.prinoto.stickman.units.chunks.ChunksStructure;
import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.units.scene.SceneConfig;
import ru.prinoto.stickman.units.speed.SpeedModifier;

public class Scene {

    private static final String TAG = "scene";
    public static final int INVALID_FRAME_ID = -12234;

    private SceneUndoManager mUndoManager = new SceneUndoManager(this);

    public String mLastSavedName;

    public boolean mNoInterpolation;

    public Scene mSource;

    private Frame mCurrentFrame;
    /**
     * Frames in playback order; position lookups use indexOf, which scans the linked list, so they
     * take linear time.
     */
    List<Frame> mFrames = new LinkedList<Frame>();
    public SceneMetadata mMetadata = new SceneMetadata();
    public SceneConfig mConfig = new SceneConfig();
    public AudioData mAudioData = new AudioData();
    public HashMap<String, FBFAnimation> mUnitAnimations = new HashMap<String, FBFAnimation>();
    public SpeedModifier mSpeedModifier = SpeedModifier.empty();
    public Masks mMasks = new Masks();
    /**
     * Per-frame speed multipliers read through getSpeedMod; the array starts empty, so every frame
     * reads as 1 until it is filled.
     */
    public float[] mSpeedMods = new float[0];
    public boolean mIsMovie = false;
    public UnitAssets mUnitsAssets;
    public IAssetsOperator mAssetsOp;
    public ChunksStructure mChunks;
    FaceSet mFaces;
    private FramesSelectionRange mFramesSelection;
    private UnitLatch mUnitSelection;
    public SceneSize mSize;

    public Scene() {
        this(SceneSizes.getDefault());
    }

    /**
     * mAssetsOp and mFaces share the one UnitAssets instance created here; the chunk structure and
     * the selection range are built against this scene.
     */
    public Scene(SceneSize size) {
        mUnitsAssets = new UnitAssets();
        mAssetsOp = new AssetsOpsImpl(mUnitsAssets);
        mChunks = ChunkStructureFabric.empty(this);
        mFaces = new FaceSet(mUnitsAssets);
        mFramesSelection = new FramesSelectionRange(this);
        mUnitSelection = new UnitLatch();
        mSize = size;
    }

    /**
     * For example, "@:hero" is custom.
     */
    public static boolean isItemCustom(String fullName) {
        return fullName.startsWith("@:");
    }

    /**
     * The whole name must be text, a dot, text, a colon and text: "pack.name:item" matches, while
     * "scene:item" (no dot) and "@:x" do not.
     */
    public static boolean isItemFromExternalPack(String fullName) {
        return fullName.matches(".+\\..+:.+");
    }

    public static boolean isItemCommon(String fullName) {
        return !fullName.contains(":");
    }

    /**
     * "scene:item" gives "scene", "a:b:c" gives "a", and a name with no colon gives the empty
     * string.
     */
    public static String extractSceneName(String itemFullName) {
        if (itemFullName.contains(":")) {
            return itemFullName.split(":")[0];
        } else {
            return  "";
        }
    }

    /**
     * "scene:item" gives "item", and "a:b:c" gives only "b". A name ending in the colon, such as
     * "scene:", splits into one piece, so index 1 raises ArrayIndexOutOfBoundsException.
     */
    public static String extractOwnName(String itemFullName) {
        if (itemFullName.contains(":")) {
            return itemFullName.split(":")[1];
        } else {
            return itemFullName;
        }
    }

    /**
     * Called from onLoaded; every frame refreshes its structure before each of its units updates
     * its internal state.
     */
    private void instantiateLinks() {
        for (Frame f : mFrames) {
            f.onStructureChanged();
            for (Unit u : f.getUnits()) {
                u.updateInternalState();
            }
        }
    }

    /**
     * Chooses among three cases. An empty scene gets a new first frame. At the last frame, the
     * current frame is cloned and appended. Otherwise the new frame is element 1 of the
     * interpolator's result for the current frame and the next frame with a count of 2, and it is
     * inserted between them.
     */
    public Frame addFrame() {
        Frame frame;
        if (mFrames.isEmpty()) {
            frame = new Frame(this, 0);
            mFrames.add(frame);
        } else if (isEnd()) {
            frame = currentFrame().clone();
            // generateFrameId runs before the insert, so the new id is one more than the largest
            // id already in the list.
            frame.setId(generateFrameId());
            mFrames.add(getCurrentIndex()+1, frame);
        } else {
            Frame f3 = currentFrame();

            Frame f5 = mFrames.get(getCurrentIndex() + 1);

            frame = new ConstantLengthInterpolator().interpolate(f3, f5, 2, this).get(1);
            frame.setId(generateFrameId());
            frame.updateUnits();
            frame.onStructureChanged();
            mFrames.add(getCurrentIndex()+1, frame);
        }
        mChunks.onFrameAdded(frame);
        updateSpeedPoints();

        // clear selection after inserting new frame
        selectedRange().clear();

        // Moves onto the new frame. In the empty-scene case the current frame was null, indexOf
        // gives -1, -1 < 0 holds, and frame 0 becomes current.
        showNext();

        return frame;
    }

    /**
     * Inserts the frame after the current one and moves to it
     * @param frame
     */
    public void addFrame(Frame frame) {
        // If the current frame is null or not in the list, i is -1 and the frame goes in at
        // position 0.
        int i = mFrames.indexOf(currentFrame());

        frame.mScene = this;
        frame.setId(generateFrameId());
        frame.updateUnits();
        mFrames.add(i + 1, frame);

        updateSpeedPoints();

        showNext();
        // Loads assets for the units of the inserted frame after it has become current.
        updateAssets(Collections.singleton(frame));
    }

    /**
     * Clamps into the frame range: with 5 frames, -3 becomes 0 and 9 becomes 4. With no frames,
     * any non-negative index gives -1.
     */
    public int bound(int index) {
        if (index < 0) {
            return 0;
        }

        return Math.min(index, getFramesNumber() - 1);
    }

    /**
     * True while at least one frame would be left: 5 frames with 4 selected gives true, and 5
     * selected gives false.
     */
    public boolean canDeleteSelection() {
        return getFramesNumber() - mFramesSelection.frames().size() > 0;
    }

    public Frame currentFrame() {
        return mCurrentFrame;
    }

    public FaceSet faces() {
        return mFaces;
    }

    public Frame ffToEnd() {
        // Throws IndexOutOfBoundsException on an empty scene; ffToStart behaves the same way.
        Frame lastFrame = mFrames.get(mFrames.size()-1);
        setCurrentFrame(lastFrame);

        return lastFrame;
    }

    public Frame ffToStart() {
        Frame firstFrame = mFrames.get(0);
        setCurrentFrame(firstFrame);

        return firstFrame;
    }

    /**
     * Flattens the units of all frames before filtering; toSet merges units that are equal.
     */
    public Set<Unit> findUnits(@Nonnull Predicate<Unit> predicate) {
        return FluentIterable.from(getFrames())
                .transformAndConcat(Frame::getUnits)
                .filter(predicate)
                .toSet();
    }

    public int generateFrameId() {
        // Ids 0, 3 and 7 give 8, and an empty scene gives 0; gaps below the maximum are not
        // reused.
        return getFramesNumber() == 0 ? 0 : Ordering.natural().max(Iterables.transform(mFrames, Frame::getId)) + 1;
    }

    /**
     * -1 when there is no current frame or it is not in the list.
     */
    public int getCurrentIndex() {
        return mFrames.indexOf(currentFrame());
    }

    public UnitAssets.EdgeAsset getDrawable(UnitAssets.EdgeKey key, int frameIndex) {
        return mUnitsAssets.getDrawable(key, frameIndex);
    }

    public int getEdgeWeight(String assetName, int p1x, int p1y, int p2x, boolean flag) {
        return mUnitsAssets.getEdgeWeight(assetName, p1x, p1y, p2x, flag);
    }

    public Frame getFrameById(final int frameId) {
        // Returns the first frame with that id, or null if none has it.
        return Iterables.find(mFrames, frame -> frame.getId() == frameId, null);
    }

    public Frame getFrameByIndex(int i) {
        if (i >= 0 && i < mFrames.size()) {
            return mFrames.get(i);
        }

        return null;
    }

    public List<Frame> getFrames() {
        return mFrames;
    }

    public int getFramesNumber() {
        return mFrames.size();
    }

    public List<Frame> getFramesRange(int from, int to) {
        FramesSelectionRange range = selectedRange();
        // confineTo returns an inclusive [from, to] pair, so the end of subList needs +1. toList
        // copies the slice into an immutable list, so later edits to mFrames do not show in the
        // result.
        int[] lft = range.confineTo(from, to);
        List<Frame> subList = mFrames.subList(lft[0], lft[1] + 1);
        return FluentIterable.from(subList).toList();
    }

    public int getIndexOf(int frameId) {
        // An unknown id gives a null frame, and indexOf(null) then gives -1 unless the list holds
        // null.
        Frame frame = getFrameById(frameId);
        return getIndexOf(frame);
    }

    public int getIndexOf(Frame frame) {
        return mFrames.indexOf(frame);
    }

    public synchronized float getSpeedMod(int i) {
        // Indices past the array read as 1, meaning an unchanged speed; a negative index throws.
        return i >= mSpeedMods.length ? 1 : mSpeedMods[i];
    }

    public SceneUndoManager getUndoManager() {
        return mUndoManager;
    }

    public UnitLatch getUnitLatch() {
        return mUnitSelection;
    }

    public void insertFrame(Frame anotherFrame, int i) {
        // The frame is added only below mConfig.mMaxFrames, but the speed update and the selection
        // clear still run when it is not added.
        if (getFramesNumber() < mConfig.mMaxFrames) {
            mFrames.add(i, anotherFrame);
        }

        updateSpeedPoints();

        // clear selection after inserting new frame
        selectedRange().clear();
    }

    public void instantiateItemOnFrames(@Nonnull Item item, @Nonnull PointF where, @Nonnull Iterable<Frame> frames) throws Exception {
        // Assets are loaded before the model is built. One reference unit is then copied onto each
        // frame at the same point and scaled by the item's scale; exceptions propagate to the
        // caller.
        mUnitsAssets.loadAssetsFor(item);

        Unit reference = SceneHelper.loadModelOnly(item, null);
        for (Frame frame : frames) {
            Unit copy = frame.addCopy(reference, where);
            copy.scaleBy(item.mScale, true);
            copy.updateBoundingBox();
        }
    }

    public boolean isEmpty() {
        // Needs exactly one frame with no units. With zero frames the && stops early, so
        // getFrameByIndex's null is never dereferenced.
        return getFramesNumber() == 1 && getFrameByIndex(0).getUnits().isEmpty();
    }

    public boolean isEnd() {
        // Also true for an empty scene with no current frame, since both sides are -1.
        return mFrames.indexOf(currentFrame()) == mFrames.size() - 1;
    }

    public boolean isItemUsed(@Nonnull String itemFullname) {
        return Iterables.any(mFrames, frame -> !frame.findInstancesOfUnitByName(itemFullname).isEmpty());
    }

    public boolean isMovie() {
        return mIsMovie;
    }

    public boolean isStart() {
        return mFrames.indexOf(currentFrame()) == 0;
    }

    public int lastIndex() {
        return mFrames.size() - 1;
    }

    void onLoaded() {
        instantiateLinks();

        for (Frame frame : getFrames()) {
            frame.onUnitsChanged();
        }

        // Throws IndexOutOfBoundsException if the scene has no frames.
        Frame first = mFrames.get(0);
        setCurrentFrame(first);
    }

    /**
     * Paste frames to the position current + 1, shift the rest
     * @param frames
     * @return list of created frames, with proper IDs
     */
    public List<Frame> pasteFrames(@Nonnull List<Frame> frames) {
        // When the current frame is first, or absent, index -1 places the pasted frames at
        // position 0, before it; otherwise they go right after the current frame.
        int index = getCurrentIndex() == 0 ? -1 : getCurrentIndex();
        return pasteFramesAtIndex(frames, index);
    }

    /**
     * Paste frames to the position index +1, shift the rest
     * @param frames
     * @param index
     * @return list of created frames, with proper IDs
     */
    public List<Frame> pasteFramesAtIndex(@Nonnull List<Frame> frames, int index) {
        // Both checks throw IllegalStateException, for an empty paste or an index past the last
        // frame.
        Preconditions.checkState(!frames.isEmpty());
        Preconditions.checkState(lastIndex() >= index);

        List<Frame> copied = new LinkedList<>();
        for (Frame aClipboard : frames) {
            // Each frame is cloned into this scene and gets its id inside the loop, so the ids run
            // on from the current maximum: with a maximum of 7, three frames get 8, 9 and 10.
            // Incrementing index keeps them in order: pasting three at index 2 fills positions 3,
            // 4 and 5.
            Frame copy = aClipboard.clone(this);
            copy.setId(generateFrameId());
            copy.updateUnits();
            mFrames.add(index + 1, copy);
            index++;

            updateSpeedPoints();

            copied.add(copy);
        }

        mChunks.onFramesAdded(copied);
        updateAssets(copied);

        return copied;
    }

    /**
     * @return full movie time in ms
     */
    public long playtimeInMs() {
        return playtimeInMs(getFramesNumber() - 1);
    }

    /**
     * @param frameIndex
     * @return how long does it take to reach frame #frameIndex
     */
    public long playtimeInMs(int frameIndex) {
        // Only valid for movies; otherwise checkArgument throws IllegalArgumentException.
        Preconditions.checkArgument(isMovie());
        Preconditions.checkArgument(frameIndex <= getFramesNumber() -1);

        // Uses a fixed 60 frames per second: frame 30 gives 16.67 × 30 = 500 ms, and frame 1 gives
        // 16 ms after the cast truncates.
        return (long) ((1000 / 60f) * frameIndex);
    }

    public void reloadAssetsForUnit(String name) {
        try {
            // Failures are only printed, so the caller is never told the reload failed.
            mUnitsAssets.loadCustomItemAssets(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeCurrentFrame() {
        removeFrames(Collections.singletonList(currentFrame()));
    }

    public void removeFrames(@Nonnull List<Frame> frames) {
        // Throws when the list is as long as the scene or longer, so at least one frame survives.
        if (frames.size() >= getFramesNumber()) {
            throw new IllegalArgumentException("Cannot delete all frames");
        }

        // int2 is lazy and is evaluated twice (min, then max), both times before anything is
        // removed. The new current frame is picked while the indices still hold: removing indices
        // 2 and 3 makes index 1 current, and removing 0 and 1 makes index 2 current. That frame
        // object stays current after the removal shifts positions.
        FluentIterable<Integer> int2 = FluentIterable.from(frames).transform(this::getIndexOf);
        int left = Ordering.natural().min(int2);
        setCurrentIndex(left == 0 ? Ordering.natural().max(int2) + 1 : left - 1);

        // Chunks get the ids of the doomed frames before the frames leave the list.
        mChunks.onFramesToBeDeleted(FluentIterable.from(frames).transform(Frame::getId).toList());
        Iterables.removeAll(mFrames, frames);

        updateSpeedPoints();

        // clear selection after removing frames
        selectedRange().clear();
    }

    /**
     * reset assets of the named unit on the current frame
     * @param name
     */
    public void resetAssetsForUnit(String name) {
        // Only the current frame's unit with exactly this name is changed; its face id is set to
        // -1.
        currentFrame().findUnitByExactName(name)
                .get().mState.mFaceId = -1;
    }

    public void resetBackgroundMoves() {
        for (Frame f : mFrames) {
            f.mBgMove.reset();
        }
    }

    public FramesSelectionRange selectedRange() {
        return mFramesSelection;
    }

    public void setCurrentFrame(Frame frame) {
        mCurrentFrame = frame;
    }

    public void setCurrentIndex(int index) {
        // Only clamps from above: an index past the end selects the last frame, while a negative
        // index gives a null current frame.
        setCurrentFrame(getFrameByIndex(index >= getFramesNumber() ? getFramesNumber() - 1 : index));
    }

    public void setFrame(int i) {
        // Out-of-range indices are ignored and the current frame stays as it was.
        if (i >= 0 && i < mFrames.size()) {
            setCurrentFrame(mFrames.get(i));
        }
    }

    /**
     * Replace all current frames with the given ones
     * @param frames
     */
    public void setFrames(List<Frame> frames) {
        // Keeps the position, not the frame. With index 3 before the swap, the frame at index 3 of
        // the new list becomes current, or the last one if the new list is shorter. With no
        // current frame (-1), the current frame becomes null. The given frames are copied into the
        // existing mFrames list object.
        int currentIndex = getCurrentIndex();
        mFrames.clear();
        mFrames.addAll(frames);
        updateSpeedPoints();

        selectedRange().clear();

        setCurrentIndex(currentIndex);
    }

    /**
     * Move a frame to next
     */
    public boolean showNext() {
        final int i = mFrames.indexOf(currentFrame());
        // Returns false at the last frame and leaves the current frame unchanged; showPrevious
        // does the same at the first frame.
        if (i < mFrames.size() - 1) {
            setCurrentFrame(mFrames.get(i + 1));
            return true;
        }

        return false;
    }

    /**
     * Move a frame to previous
     */
    public boolean showPrevious() {
        final int i = mFrames.indexOf(currentFrame());
        if (i > 0) {
            setCurrentFrame(mFrames.get(i - 1));
            return true;
        }

        return false;
    }

    @Deprecated
    public void updateAssets(Collection<Frame> frames) {

        try {
            // The set drops duplicate names. Units whose names the Manifest does not know are
            // skipped, and load failures are only printed.
            Set<String> assets = new HashSet<>();
            for (Frame f : frames) {
                for (Unit u : f.getUnits()) {
                    Item item = Manifest.getInstance().findItemByFullName(u.getName());
                    if (item != null) {
                        assets.add(item.makeFullName());
                    }
                }
            }

            SceneHelper.loadResources(assets, mUnitsAssets, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SpeedModifier updateSpeedPoints() {
        // Returns the modifier produced by adjustTo for the current frame count.
        return mSpeedModifier.adjustTo(getFramesNumber());
    }

}
