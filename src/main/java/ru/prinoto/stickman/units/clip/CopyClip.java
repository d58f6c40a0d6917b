package ru.prinoto.stickman.units.clip;

import com.google.common.collect.FluentIterable;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.features.editor.MainEditor;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.FramesSelectionRange;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SlavesRegistry;
import ru.prinoto.stickman.units.Unit;

/**
 * Copies the motion of a unit on one range of frames onto another range of the same scene. The
 * poses are replayed in a cycle, each placed at the unit's own base point and scale on the
 * destination frame.
 */
public class CopyClip {

    @Nonnull
    private final Scene mScene;

    @Nonnull
    private final String mUnitName;

    private final int mClipStart;

    private final int mClipEnd;

    /**
     * @param clipStart first frame index of the clip, inclusive
     * @param clipEnd last frame index of the clip, inclusive
     */
    public CopyClip(@Nonnull Scene scene, @Nonnull String unitName, int clipStart, int clipEnd) {
        mScene = scene;
        mUnitName = unitName;
        mClipStart = clipStart;
        mClipEnd = clipEnd;
    }

    /**
     * Replays the clip on frames start..end, both inclusive; frames without the unit are skipped.
     * Nothing changes if the unit is missing on a clip frame or differs in structure from the
     * clip on a destination frame.
     */
    public void propagateTo(int start, int end) throws MainEditor.NotImplementedException {
        // The poses are taken before any frame changes, so the ranges may overlap.
        SimpleClip clip = SimpleClip.makeFromScene(mUnitName,
                FramesSelectionRange.fromRange(mScene, mClipStart, mClipEnd));

        int last = mScene.bound(end);
        for (int i = start; i <= last; i++) {
            Unit unit = mScene.getFrameByIndex(i).findUnitByExactName(mUnitName).orNull();
            if (unit != null && !clip.checkIntegrity(unit)) {
                throw new MainEditor.NotImplementedException("Clip does not fit " + mUnitName + " on frame " + i);
            }
        }

        clip.propagate(mScene, mUnitName, start, last);

        // Slaves follow their master points, masters first.
        for (int i = start; i <= last; i++) {
            Frame frame = mScene.getFrameByIndex(i);
            Unit unit = frame.findUnitByExactName(mUnitName).orNull();
            if (unit == null) {
                continue;
            }
            for (Unit slave : FluentIterable.from(unit.getAllSlaves())
                    .toSortedList(new SlavesRegistry.SlaveryComparator())) {
                slave.moveToMaster();
            }
            unit.onFinishMove();
        }
    }
}
