/*
 * An inclusive range of frame indices in one scene, which set always confines to existing indices
 * through confineTo. A range whose start equals its end counts as no selection, and frames() then
 * yields only the scene's current frame. apply runs an operation on the same-named unit in each
 * selected frame.
 */
package ru.prinoto.stickman.units;

import com.google.common.base.Optional;
import com.google.inject.internal.Preconditions;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class FramesSelectionRange {

    public static final int DEFAULT_PAD = 10;

    public int start;

    public int end;

    private Scene scene;

    FramesSelectionRange(Scene scene_) {
        scene = scene_;
    }

    public static FramesSelectionRange all(Scene scn) {
        FramesSelectionRange range = new FramesSelectionRange(scn);
        // Selects every frame, from index 0 to the last.
        range.set(0, range.max());
        return range;
    }

    public static FramesSelectionRange fromRange(Scene scn, int from, int to) {
        FramesSelectionRange range = new FramesSelectionRange(scn);
        range.set(from, to);
        return range;
    }

    private int max() {
        return scene.getFramesNumber() - 1;
    }

    public void apply(String unitName, @Nonnull IUnitOp op) {
        for (Frame f: frames()) {
            Optional<Unit> u = f.findUnitByExactName(unitName);
            // Optional.transform is used only for its side effect; frames without a unit of that
            // name are skipped.
            u.transform(unit -> {
                op.apply(unit);
                return true;
            });
        }
    }

    public void clear() {
        set(scene.getCurrentIndex(), scene.getCurrentIndex());
    }

    // in: the best position, out: confined
    int[] confineTo(int start, int end) {
        // Clamping order: start into [0, max], then end into [0, max], then end raised to start;
        // e.g. with max 9, (-3, 15) gives (0, 9) and (7, 4) gives (7, 7).
        if (start < 0) {
            start = 0;
        }
        if (start > max()) {
            start = max();
        }
        if (end > max()) {
            end = max();
        }
        if (end < 0) {
            end = 0;
        }
        if (end < start) {
            end = start;
        }
        return new int[] {start, end};
    }

    public boolean contains(int index) {
        return index >= start && index <= end;
    }

    public boolean contains(Frame frame) {
        // Checks the list returned by frames(), so with no selection only the current frame is
        // contained.
        return frames().contains(frame);
    }

    /**
     * Frame range for selection or current frame for non-selection
     */
    public List<Frame> frames() {
        if (isEmpty()) {
            return Collections.singletonList(scene.currentFrame());
        }
        return scene.getFramesRange(start, end);
    }

    public Frame getSingleFrame() {
        // Fails the state check when a range is selected.
        Preconditions.checkState(!isRange());
        return scene.currentFrame();
    }

    public boolean isEmpty() {
        return end == start;
    }

    public boolean isRange() {
        return end != start;
    }

    /**
     * Returns [from, from + length] confined to existing frames
     */
    public int[] pad(int from, int length) {
        // Example: with max 9, pad(8, 10) asks for [8, 18] and returns [8, 9].
        return confineTo(from, length + from);
    }

    public Scene scene() {
        return scene;
    }

    public FramesSelectionRange set(int i, int j) {
        int[] points = confineTo(i, j);
        start = points[0];
        end = points[1];
        return this;
    }

}
