/*
 * Holds a short motion for one item as a list of unit states, one per source frame, stored
 * relative to the unit's base point. makeFromScene cuts such a clip from a frame selection,
 * ClipHelper saves and loads it, and propagate replays the states onto a range of frames, looping
 * when the range is longer than the clip.
 */
package ru.prinoto.stickman.units.clip;

import android.graphics.Matrix;
import android.util.Log;

import com.google.common.collect.FluentIterable;
import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.GeneralMatrixUtils;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.features.editor.MainEditor;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.FramesSelectionRange;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SlavesRegistry;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitState;
import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.Manifest;

public class SimpleClip {

    private static final String TAG = "simple_clip";

    final Item mItem;

    /**
     * Kept in frame order; propagate plays the states in this order.
     */
    final List<Structure> mStructures = new LinkedList<>();

    protected SimpleClip(Item gifCirclingItem) {
        Preconditions.checkNotNull(gifCirclingItem);
        mItem = gifCirclingItem;
    }

    public static boolean canCutClipFrom(String itemName, FramesSelectionRange selectionRange) {
        // True for an empty range, since allMatch holds vacuously.
        return FluentIterable.from(selectionRange.frames())
                .allMatch(input -> input.findUnitByExactName(itemName).isPresent());
    }

    public static SimpleClip makeFromScene(String name, FramesSelectionRange range) throws MainEditor.NotImplementedException {
        List<Frame> frames = range.frames();

        if (!canCutClipFrom(name, range)) {
            throw new MainEditor.NotImplementedException("Cannot extract a clip");
        }

        // If the manifest has no item of this name, the constructor's null check throws.
        SimpleClip sc = new SimpleClip(Manifest.getInstance().findItemByFullName(name));

        for (Frame frame : frames) {
            Unit subj = frame.findUnitByExactName(name).get();
            UnitState snapshot = subj.copyState(null, true);
            Matrix mm = GeneralMatrixUtils.matrix();
            // Translating by minus the base point makes the pose independent of where the unit
            // stood; a base at (120, 80) gives a shift of (-120, -80). propagate later translates
            // by the target unit's base point.
            mm.setTranslate(-subj.getBasePoint().x, -subj.getBasePoint().y);
            snapshot.applyMatrix(mm, false);
            // Attachments are stripped so that the stored state does not refer to units of the
            // source scene.
            sc.mStructures.add(new Structure(SlavesRegistry.stripAttachment(snapshot)));
        }

        return sc;
    }

    public boolean checkIntegrity(@Nonnull Unit subject) {
        // True only if every stored state has the same quick hash as the subject's state; an empty
        // clip always passes.
        return FluentIterable.from(mStructures)
                .transform(input -> input.mState.quickHash())
                .allMatch(h -> h.equals(subject.mState.quickHash()));
     }

    public void propagate(Scene scene, String name, int start, int end) {

        Log.d(TAG, "propagating " + mStructures.size());

        int curr = 0;
        // Frames without the named unit are skipped and do not advance curr. With three states
        // over seven frames that hold the unit, states 0, 1, 2, 0, 1, 2, 0 are used. The clip must
        // hold at least one state.
        for (int i = start; i <= end; i++) {

            Unit u = scene.getFrameByIndex(i).findUnitByExactName(name).orNull();
            if (u == null) {
                continue;
            }

            float targetScale = u.getScale();
            UnitState part = mStructures.get(curr).mState;
            // scaleAt is called on the stored state itself, not on a copy.
            part.scaleAt(part.getBase().x, part.getBase().y, targetScale);
            Matrix mm = GeneralMatrixUtils.matrix();
            // The translation is taken from the unit's base point before the next line replaces
            // its points.
            mm.setTranslate(u.getBasePoint().x, u.getBasePoint().y);

            u.mState.setReusingPoints(part);
            u.mState.applyMatrix(mm, false);

            Log.d(TAG, i + " -> " + curr);
            curr = (curr < mStructures.size() - 1) ? curr + 1 : 0;
            Log.d(TAG, "to " + i);
        }
    }

    static class Structure {

        @Nonnull
        final UnitState mState;

        public Structure(UnitState state) {
            mState = state;
        }
    }
}
