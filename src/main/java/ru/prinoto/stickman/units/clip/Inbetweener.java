/*
 * Fills a frame range with the motion of one unit structure: a master plus the units connected to
 * it. ensureStructureOnRange makes sure every frame holds that structure, pasting copies through
 * UnitPaster where it is missing, and changes nothing if any frame has clashing names. propagateTo
 * then interpolates the master, and the slaves attached the same way on both end frames, from the
 * start state to the end state, and finally moves slaves onto their masters.
 */
package ru.prinoto.stickman.units.clip;

import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.inject.internal.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

import ru.prinoto.stickman.generator.interpolator.ConstantLengthInterpolator;
import ru.prinoto.stickman.generator.interpolator.Easing;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SlavesRegistry;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitState;

public class Inbetweener {

    private static final String TAG = "inb_clip";

    private Inbetweener() {
    }

    public static Collection<Unit> copyStructureOnFrame(Iterable<Unit> template, Frame destination) {
        Collection<Unit> copied = deepCopy(template);
        return UnitPaster.pasteOnFrame(copied, destination);
    }

    public static Collection<Unit> deepCopy(Iterable<Unit> stucture) {
        // FluentIterable.toList returns an immutable list, so callers that remove elements must
        // wrap it first.
        return FluentIterable.from(stucture)
                .transform(Unit::copy)
                .toList();
    }

    /**
     * Overwrites the unit of that name on every frame from start to end inclusive, both ends
     * included, and returns those units keyed by frame. Each frame in the range must already hold
     * the unit, or Optional.get throws.
     */
    private static Map<Frame, Unit> doInbetween(Scene scene,
                                                final Unit startSubj,
                                                final Unit endSubj,
                                                int start,
                                                int end,
                                                Easing.EASING easingType) {
        String objName = startSubj.getName();
        Preconditions.checkState(objName.equals(endSubj.getName()));

        // The states are copied before linking so that doLinkage leaves the start and end units
        // themselves untouched.
        UnitState startState = startSubj.mState.copy(true);
        UnitState endState = endSubj.mState.copy(true);
        startState.doLinkage(scene, objName);
        endState.doLinkage(scene, objName);

        Map<Frame, Unit> res = new HashMap<>();
        // Inclusive length: start 3 and end 7 give 5 frames, so step i runs from 0 to 4 over a
        // cycle of 5.
        final int cycleLen = end - start + 1;
        for (int i = 0; i < cycleLen; i++) {

            ConstantLengthInterpolator interpolator = new ConstantLengthInterpolator();

            UnitState inbetweened = interpolator.inbetweenStates(startState, endState, i, cycleLen, easingType);
            Frame f = scene.getFrameByIndex(start + i);
            Optional<Unit> optSubject = f.findUnitByExactName(objName);
            Unit subject = optSubject.get();

            subject.mState.setReusingPoints(inbetweened);
            subject.mState.setOwnUnit(subject);
            subject.setName(objName);
            subject.updateInternalState();

            res.put(f, subject);
        }

        return res;
    }

    /**
     * All or nothing: every frame is checked first, and copies are pasted only if no frame in
     * start..end conflicts. Returns an empty list on success; otherwise it returns the conflicting
     * frame indices and leaves every frame unchanged. A slave template throws
     * IllegalArgumentException.
     */
    public static List<Integer> ensureStructureOnRange(@Nonnull Scene it, @Nonnull Unit template, int start, int end) {
        Preconditions.checkArgument(!template.isEnslaved());

        List<Unit> str = template.getAllConnected();

        LinkedList<Integer> problemFrames = new LinkedList<>();
        for (int i = start; i <= end; i++) {
            if (hasConflicts(str, it.getFrameByIndex(i))) {
                problemFrames.add(i);
            }
        }

        if (problemFrames.isEmpty()) {
            for (int j = start; j <= end; j++) {
                Frame frame = it.getFrameByIndex(j);
                // Every frame that is not intact holds none of the structure's names at this
                // point, so the paste cannot clash.
                if (!structureIntact(str, frame)) {
                    copyStructureOnFrame(str, frame);
                }
            }
            return Collections.emptyList();
        }

        return problemFrames;
    }

    private static boolean hasConflicts(Iterable<Unit> str, Frame frame) {
        // A conflict is a frame where the structure is not intact but at least one of its names is
        // already taken; a frame that holds none of the names is simply pasted onto.
        return !structureIntact(str, frame) && hasIntersection(str, frame.getUnits());
    }

    static boolean hasIntersection(Iterable<Unit> unit, Iterable<Unit> scene) {
        return !Sets.intersection(FluentIterable.from(unit).transform(Unit::getName).toSet(),
                FluentIterable.from(scene).transform(Unit::getName).toSet()).isEmpty();
    }

    public static boolean propagateTo(@Nonnull Scene scene, @Nonnull Unit unit, int startIndex, int endIndex, Easing.EASING easingType) {
        Preconditions.checkState(!unit.isEnslaved());

        // Both end frames must hold the unit, or get throws before anything is changed.
        Unit startSubj = scene.getFrameByIndex(startIndex).findUnitByExactName(unit.getName()).get();
        Unit endSubj = scene.getFrameByIndex(endIndex).findUnitByExactName(unit.getName()).get();

        if (!ensureStructureOnRange(scene, unit, startIndex, endIndex).isEmpty()) {
            return false;
        }

        // inbetween struture master elements
        Map<Frame, Unit> res = doInbetween(scene, startSubj, endSubj, startIndex, endIndex, easingType);

        // inbetween slaves present on both frames
        Set<AttachedUnit> startSlaves = new HashSet<>();
        // AttachedUnit equality uses name and attachment, so the intersection keeps only slaves
        // with the same name and the same attachment on both frames.
        Set<AttachedUnit> endSlaves = new HashSet<>();
        for (Unit unit1 : startSubj.getAllSlaves()) {
            startSlaves.add(new AttachedUnit(unit1, SlavesRegistry.getAttachment(unit1)));
        }
        for (Unit unit1 : endSubj.getAllSlaves()) {
            endSlaves.add(new AttachedUnit(unit1, SlavesRegistry.getAttachment(unit1)));
        }
        for (AttachedUnit pairing : Sets.intersection(startSlaves, endSlaves)) {
            // The returned map is discarded; the loop below walks only the master units recorded
            // in res.
            doInbetween(scene,
                    startSubj.getOwnFrame().findUnitByExactName(pairing.mUnit.getName()).get(),
                    endSubj.getOwnFrame().findUnitByExactName(pairing.mUnit.getName()).get(),
                    startIndex, endIndex, easingType);
        }

        // on each frame, move the slaves of the inbetweened unit to their masters, in slavery order
        for (Frame f1 : res.keySet()) {
            Unit newStruc = res.get(f1);
            Preconditions.checkNotNull(newStruc);

            Iterable<Unit> deepslaves = FluentIterable.from(newStruc.getAllSlaves())
                    .toSortedList(new SlavesRegistry.SlaveryComparator());
            for (Unit slave : deepslaves) {
                slave.moveToMaster();
            }
        }

        return true;
    }

    static boolean structureIntact(Iterable<Unit> structure, Frame frame) {
        // The master is the first unit without an attachment; Iterables.find throws if there is
        // none.
        Unit masterUnit = Iterables.find(structure, unit -> SlavesRegistry.getAttachment(unit) == null);
        Optional<Unit> masterOnFrame = frame.findUnitByExactName(masterUnit.getName());
        if (!masterOnFrame.isPresent()) {
            return false;
        }

        // The frame's structure goes into a mutable list because deepCopy returns an immutable one
        // and names are removed from it below.
        Collection<Unit> localStruc = new LinkedList<>(deepCopy(masterOnFrame.get().getAllConnected()));

        // intact if every requested unit is on the frame with the same attachment
        // and the frame's structure holds no other units
        for (Unit unit : FluentIterable.from(structure).toSortedList(new SlavesRegistry.SlaveryComparator())) {
            Optional<Unit> onFrame = frame.findUnitByExactName(unit.getName());
            if (!onFrame.isPresent()) {
                return false;
            }
            Unit uf = onFrame.get();
            if (!SlavesRegistry.Attachment.equal(SlavesRegistry.getAttachment(unit), SlavesRegistry.getAttachment(uf))) return false;
            // Crosses off every unit of the frame's structure that has this name; whatever remains
            // is an extra unit.
            Iterables.removeIf(localStruc, unit1 -> StringUtils.equals(unit.getName(), unit1.getName()));
        }

        return localStruc.isEmpty();
    }

    /**
     * Pairs a slave with its attachment so that sets treat two slaves as equal when they share a
     * name and an attachment; hashCode combines the same two values.
     */
    static class AttachedUnit {
        Unit mUnit;

        SlavesRegistry.Attachment mAttachment;

        AttachedUnit(Unit mUnit, SlavesRegistry.Attachment mAttachment) {
            this.mUnit = mUnit;
            this.mAttachment = mAttachment;
        }

        @Override
        public boolean equals(Object o) {
            AttachedUnit a2 = (AttachedUnit) o;
            return mUnit.getName().equals(a2.mUnit.getName()) && mAttachment.equals(a2.mAttachment);
        }

        @Override
        public int hashCode() {
            return mAttachment.hashCode() + mUnit.getName().hashCode();
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%s [id %d, to %s]", mUnit.toString(), mAttachment.mMasterPointId, mAttachment.mMasterName);
        }
    }
}
