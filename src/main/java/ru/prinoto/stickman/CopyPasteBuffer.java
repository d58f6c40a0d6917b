/*
 * Holds one copied set of units and one copied batch of frames, together with the scene's per-unit
 * animations, for later pasting. copyFrames clones the frames and deep-copies the animation map.
 * pasteFrames inserts the frames into a scene and rebinds each animation's frame range to the ids
 * of the new frames. copyUnits and pasteUnits do the same for unit structures through
 * Frame.copyStructure and UnitPaster, and clear drops both buffers.
 */
package ru.prinoto.stickman;

import com.google.common.collect.FluentIterable;
import com.google.inject.internal.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.units.FBFAnimation;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.clip.UnitPaster;

/**
 * Class that stores copied unit structures and frames (with their animations) for pasting.
 */
public class CopyPasteBuffer {

    /**
     * Snapshot of the copied frames plus the animations, keyed by unit name.
     */
    public static class PasteFrames {
        private List<Frame> mFrames;
        Map<String, FBFAnimation> mAnimations = new HashMap<>();

        public boolean isEmpty() {
            return mFrames.isEmpty();
        }

        public int number() {
            // Reports 0 when no frame list has been set.
            return mFrames == null ? 0 : mFrames.size();
        }
    }

    private List<Unit> mStructure;
    private PasteFrames mPasteFrames;

    private Map<String, FBFAnimation> makeCopyOf(Map<String, FBFAnimation> anims) {
        // Each value is a new FBFAnimation built from the original and keyed by its unitname, so
        // later edits in the scene leave the buffer unchanged.
        Map<String, FBFAnimation> ms = new HashMap<>();
        for (FBFAnimation f : anims.values()) {
            ms.put(f.unitname, new FBFAnimation(f));
        }

        return ms;
    }

    public void clear() {
        mStructure = null;
        mPasteFrames = null;
    }

    public void copyFrames(@Nonnull Scene sc, @Nonnull Iterable<Frame> frames) {
        // Replaces any earlier frame buffer, and each frame is cloned against sc.
        PasteFrames ff = mPasteFrames = new PasteFrames();
        ff.mFrames = FluentIterable.from(frames).transform(f -> f.clone(sc)).toList();
        ff.mAnimations = makeCopyOf(sc.mUnitAnimations);
    }

    public void copyUnits(@Nonnull Iterable<Unit> dw) {
        // Replaces any earlier unit structure.
        mStructure = Frame.copyStructure(dw);
    }

    public int framesInBuffer() {
        // Requires a prior copyFrames, because mPasteFrames stays null until then.
        return mPasteFrames.number();
    }

    public boolean hasFrameToPaste() {
        return mPasteFrames != null && !mPasteFrames.isEmpty();
    }

    public boolean hasUnitsToPaste() {
        return mStructure != null && !mStructure.isEmpty();
    }

    public List<Frame> pasteFrames(@Nonnull Scene sc) {
        // Throws IllegalStateException when the buffer holds no frames.
        Preconditions.checkState(!mPasteFrames.mFrames.isEmpty());
        List<Frame> created = sc.pasteFrames(mPasteFrames.mFrames);

        // Maps ids of buffered frames to ids of the pasted ones
        Map<Integer, Integer> frameMapping = new HashMap<>();
        // Pairs frames by index, so the i-th created frame is taken as the copy of the i-th
        // buffered frame.
        for (int i = 0; i < mPasteFrames.mFrames.size() ; i++) {
            frameMapping.put(mPasteFrames.mFrames.get(i).getId(), created.get(i).getId());
        }

        for (FBFAnimation fa : mPasteFrames.mAnimations.values()) {
            // A fresh copy per paste keeps the buffered animation reusable for later pastes.
            FBFAnimation replacement = new FBFAnimation(fa);
            if (!fa.hasNoRange()) {
                // A range of 3–4 becomes 10–11. Ranges reaching outside the copied frames are skipped.
                if (!frameMapping.containsKey(fa.startId()) || !frameMapping.containsKey(fa.endId())) {
                    continue;
                }
                replacement.setIds(frameMapping.get(fa.startId()), frameMapping.get(fa.endId()));
            }
            // Overwrites any animation the target scene already has for that unit. Animations
            // without a range are copied with their ids untouched.
            sc.mUnitAnimations.put(fa.unitname, replacement);
        }

        return mPasteFrames.mFrames;
    }


    public Collection<Unit> pasteUnits(@Nonnull Frame f) {
        // Returns an empty list when nothing has been copied, without calling UnitPaster.
        if (mStructure == null) {
            return Collections.emptyList();
        }
        return UnitPaster.pasteOnFrame(mStructure, f);
    }


}
