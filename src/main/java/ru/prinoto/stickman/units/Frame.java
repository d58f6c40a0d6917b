/*
 * Holds one frame of a scene: its units in list order, each with an arrange value used as z-order,
 * plus a background name, background and camera moves, and a registry of attachments between
 * units. Adding or copying a unit keeps names unique on the frame by renumbering, or by rejecting
 * the unit in the strict variant. The registry is updated either by registering a single free unit
 * or by a full rebuild in onStructureChanged. Bounding boxes are refreshed through the scene's
 * asset operations or onUnitsChanged. Lookups find units by name, arrange value, containing point
 * or nearest draggable point, and next/previous step through the scene's index order.
 */
package ru.prinoto.stickman.units;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.core.PictureMove;

public class Frame implements Cloneable {

    private int mId;

    /**
     * List order drives iteration in lookups and in autoArrange; z-order itself lives in each
     * unit's arrange value.
     */
    private ArrayList<Unit> mUnits = new ArrayList<>();

    public Scene mScene;

    public PictureMove mBgMove = new PictureMove();

    public PictureMove mCameraMove = new PictureMove();

    /**
     * name of the background of this frame
     */
    public String mBgName = BackgroundData.WHITE_SOLID;

    /**
     * internal speed modifier, not serialized
     */
    public transient float mSpeedMod = 1.0f;

    public SlavesRegistry mSlavesStr = new SlavesRegistry();

    /**
     * Starts equal to the id given to the constructor; transient, so it is not serialized.
     */
    public transient int mOriginFrameIndex;

    public Frame(Scene scene, int id) {
        mId = id;
        mScene = scene;
        mOriginFrameIndex = id;
    }

    private void clear() {
        mUnits.clear();
        mBgMove.reset();
        mBgName = BackgroundData.WHITE_SOLID;
        mCameraMove.reset();
    }

    /*
     * Returns true if provided point can be associated with drag operation
     */
    public static boolean canBeDragged(UPoint p) {
        // A point is draggable unless it is fixed, or it is a base point of a unit that the
        // registry reports as enslaved.
        return !(p.isFixed() || (p.isBase() && SlavesRegistry.isEnslaved(p.getHostUnit())));
    }

    public static List<Unit> copyStructure(Iterable<Unit> units) {
        // Each unit is copied with Unit::copy; Guava's toList returns an immutable list.
        return FluentIterable.from(units).transform(Unit::copy).toList();
    }

    private Optional<Unit> findUnitByArrange(int arrange) {
        return FluentIterable.from(getUnits())
                .firstMatch(unit -> unit.getArrange() == arrange);
    }

    public static Optional<Unit> findUnitByExactName(List<Unit> units, @Nonnull String name) {
        return FluentIterable.from(units).firstMatch(unit -> name.equals(unit.getName()));
    }

    public static Frame makeDummy() {
        return new Frame(null, 0);
    }

    // Renames the unit with a free number if its name is already taken on this frame
    private Unit resolveNumberConflict(@Nonnull Unit unit) {
        Optional<Unit> conflicting = findUnitByExactName(unit.getName());
        if (conflicting.isPresent()) {
            unit.setName(generateUnitNameWithNumber(unit));
        }
        return unit;
    }

    private Unit throwOnConflict(@Nonnull Unit unit) {
        Optional<Unit> conflicting = findUnitByExactName(unit.getName());
        if (conflicting.isPresent()) {
            throw new IllegalStateException("conflict: " + unit.getName());
        }
        return unit;
    }

    /**
     * Adds a copy of the unit to this frame, moved by the given offset
     *
     * @param source who is copied
     * @param offset where to place the copied unit on destination
     * @return newly created unit (with new name and number assigned)
     */
    public Unit addCopy(@Nonnull Unit source, @Nonnull PointF offset) {
        // The copy is renamed before it is added, so its name is free on this frame even when the
        // source lives here.
        Unit unitCopy = resolveNumberConflict(source.copy(this));

        // unit must appear above other ones
        unitCopy.setArrange(mUnits.isEmpty() ? 0: getMaxArrange() + 1);

        mUnits.add(unitCopy);
        // Registered in the slave registry directly rather than through a full rebuild in
        // onStructureChanged.
        mSlavesStr.addFreeUnit(unitCopy);
        for (UPoint point: unitCopy.getPoints()) {
            point.translate(offset.x, offset.y);
        }
        // The bounding box is updated after the translation so that it covers the moved points;
        // getScene() must return a scene here.
        getScene().mAssetsOp.updateBoundingBoxFor(unitCopy);
        return unitCopy;
    }

    /**
     * Safely add unit with possibly non-unique name
     *
     * @param unit unit to add
     * @return actual name of the added unit
     */
    public String addUnit(@Nonnull Unit unit) {
        Unit save = resolveNumberConflict(unit);
        mUnits.add(save);
        mSlavesStr.addFreeUnit(save);
        save.setOwnFrame(this);
        // resolveNumberConflict returns its argument, so unit and save are the same object.
        getScene().mAssetsOp.updateBoundingBoxFor(unit);
        return save.getName();
    }

    /**
     * Safely add unit, checking whether a unit with the same name is already present
     *
     * @param unit unit to add
     * @param allowConflicts true to renumber the unit on a name conflict, false to throw
     * @return actual name of the added unit
     */
    public String addUnit(@Nonnull Unit unit, boolean allowConflicts) {
        Unit save;
        if (allowConflicts) {
            save = resolveNumberConflict(unit);
        } else {
            // With conflicts disallowed, a duplicate name throws IllegalStateException before the
            // frame is changed.
            save = throwOnConflict(unit);
        }
        save.setOwnFrame(this);
        mUnits.add(save);
        // Unlike the single-argument version, this rebuilds the whole attachment registry from the
        // unit list.
        onStructureChanged();
        getScene().mAssetsOp.updateBoundingBoxFor(save);
        return save.getName();
    }

    /**
     * WARNING: want to add a unit, use the version that does not require an offset
     */
    @Deprecated
    public void addUnit(Unit unit, PointF offset) {
        // Points are shifted after the unit is added, so the bounding box computed inside addUnit
        // is computed again below.
        addUnit(unit);
        for (UPoint point: unit.getPoints()) {
            point.translate(offset.x, offset.y);
        }
        getScene().mAssetsOp.updateBoundingBoxFor(unit);
    }

    void autoArrange() {
        // Assigns 0, 1, 2 and so on in list order, replacing the previous arrange values.
        int arrange = 0;
        for (Unit unit: getUnits()) {
            unit.setArrange(arrange++);
        }
    }

    /**
     * Indicates whether unit can be moved once up or down on the frame
     *
     * @param unit Unit to check
     * @param up true if testing up move
     * @return true if such move is possible
     */
    public boolean canRearrange(Unit unit, boolean up) {
        if (up) {
            // Moving up is allowed only below the current maximum and moving down only above the
            // minimum, so a lone unit cannot move either way.
            return unit.getArrange() < getMaxArrange();
        } else {
            return unit.getArrange() > getMinArrange();
        }
    }

    @Override
    @Deprecated
    public Frame clone() {
        return clone(getScene());
    }

    public Frame clone(Scene ofScene) {
        // Keeps the id; the constructor also resets mOriginFrameIndex to that id.
        return new Frame(ofScene, getId()).copyFrom(this);
    }

    public Frame copyFrom(Frame otherFrame) {
        clear();
        // Each copy goes through addUnit, so duplicate names in the source would be renumbered;
        // the registry is rebuilt once at the end.
        for (Unit unit: otherFrame.getUnits()) {
            addUnit(unit.copy());
        }
        mBgMove = otherFrame.mBgMove.clone();
        mBgName = otherFrame.mBgName;
        mCameraMove = otherFrame.mCameraMove.clone();
        onStructureChanged();

        return this;
    }

    public void delete(@Nonnull Unit unit) {
        // An enslaved unit is detached first; then every unit in its connected set is removed from
        // this frame's list.
        if (unit.isEnslaved()) {
            unit.doDetach();
        }
        for(Unit connected: unit.getAllConnected()) {
            mUnits.remove(connected);
        }
        onStructureChanged();
    }

    public UPoint findCloseMasterPoint(UPoint point) {
        // Returns the first vacant master point on any unit other than the point's own whose
        // distance result is below 25, or null when none is.
        return FluentIterable.from(getUnits())
                .filter(u -> point.getHostUnit() != u)
                .transformAndConcat(Unit::getMasterPoints)
                .firstMatch(p -> p.isVacant() && (p.distance(point) < 5f * 5f))
                .orNull();
    }

    /**
     * Both sides are compared with the number stripped by SceneHelper.removeNumber, so all
     * numbered instances of one base name match.
     */
    public List<Unit> findInstancesOfUnitByName(String removeNumber) {
        LinkedList<Unit> collected = new LinkedList<>();
        return FluentIterable.from(getUnits())
                .filter(u -> removeNumber.equals(SceneHelper.removeNumber(u.getName())))
                .copyInto(collected);
    }

    public Optional<UPoint> findNearestDraggablePoint(float x, float y) {
        return findNearestDraggablePoint(x, y, null);
    }

    public Optional<UPoint> findNearestDraggablePoint(float x, float y,
                                                      @Nullable Collection<String> includeOnly) {
        UPoint tPoint = null;
        // A null or empty includeOnly means no filter; otherwise points are kept only when their
        // stringAddress is listed.
        for (UPoint point: FluentIterable.from(getUnits())
                .transformAndConcat(Unit::getPoints)
                .filter(Frame::canBeDragged)
                .filter(p -> includeOnly == null || includeOnly.isEmpty()
                        || includeOnly.contains(p.stringAddress()))) {
            // Strict less-than keeps the earlier point on ties; e.g. from (0,0), points at (3,4)
            // and (0,5) are both 5 away, and the first one found stays.
            if (tPoint == null || (Math.hypot(point.x - x, point.y - y) < Math.hypot(tPoint.x - x, tPoint.y - y))) {
                tPoint = point;
            }
        }
        return Optional.fromNullable(tPoint);
    }

    public Optional<UPoint> findPoint(String unitName, int pointId) {
        return findPoint(getUnits(), unitName, pointId);
    }

    public Optional<UPoint> findPoint(List<Unit> units, String unitName, int pointId) {
        Optional<Unit> u = findUnitByExactName(units, unitName);
        if (u.isPresent()) {
            // Absent both when no unit has this name and when the unit has no point with this id.
            return Optional.fromNullable(u.get().findPointById(pointId));
        }
        return  Optional.absent();
    }

    public Optional<Unit> findUnitByExactName(@Nonnull String name) {
        return findUnitByExactName(getUnits(), name);
    }

    public Unit findUnitContainingPoint(UPoint point, Unit currentUnit, boolean ignoreEnslaved) {
        Unit ret = null;

        Iterator<Unit> iter = getUnits().iterator();
        while (iter.hasNext()) {
            Unit next = iter.next();

            if (ignoreEnslaved && next.isEnslaved()) {
                continue;
            }

            // Later matches replace earlier ones, so the last containing unit wins unless
            // currentUnit also contains the point; e.g. with A, B and C all containing it,
            // currentUnit B gives B and currentUnit null gives C.
            if (next.isPointInside(point)) {
                ret = next;
                if (currentUnit == next) {
                    break;
                }
            }
        }

        return ret;
    }

    public String generateUnitNameWithNumber(Unit unit) {
        final int number = getNumberForInsertingItem(unit.getName());
        final String prefix = SceneHelper.removeNumber(unit.getName());
        // Number 0 means the base name is unused, so the bare prefix is kept; otherwise "#" and
        // the number are appended, e.g. 3 gives prefix#3.
        return prefix + (number == 0? "" : "#" + number);
    }

    public String getBg() {
        return mBgName;
    }

    public int getId() {
        return mId;
    }

    /**
     * Used to resolve z-order
     */
    public int getMaxArrange() {
        return ArrangeValuesResolver.getMaxArrange(Collections2.transform(getUnits(), Unit::getArrange));
    }

    public int getMinArrange() {
        return ArrangeValuesResolver.getMinArrange(Collections2.transform(getUnits(), Unit::getArrange));
    }

    public int getNumberForInsertingItem(String origName) {
        List<Unit> instances = findInstancesOfUnitByName(SceneHelper.removeNumber(origName));
        if (instances.isEmpty()) {
            return 0;
        }

        // The next number is one above the largest existing one; e.g. instances numbered 0 and 2
        // give 3.
        Integer max = Ordering.natural().max(FluentIterable.from(instances)
                .transform(Unit::getNumber));

        return max + 1;
    }

    public Scene getScene() {
        return mScene;
    }

    /**
     * Use carefully
     */
    public List<Unit> getUnits() {
        // Returns the live list rather than a copy, so changes made through it bypass renaming and
        // the registry.
        return mUnits;
    }

    public boolean hasTransparency() {
        return FluentIterable.from(mUnits).filter(u -> u.getAlpha() < 1.0f).size() > 0;
    }

    /**
     * True if a range of frames is selected and this frame is outside of it
     */
    public boolean isUnselected() {
        return !getScene().selectedRange().isEmpty() && !getScene().selectedRange().contains(this);
    }

    public RectF joinedBB() {
        RectF ret = new RectF();
        for (Unit u: getUnits()) {
            UPoint[] bb = u.getBoundingBox();
            // bb[0] and bb[1] are used as opposite corners; RectF.union ignores empty boxes and
            // replaces an empty result, so a frame with no units gives an empty rect at 0,0.
            ret.union(bb[0].x, bb[0].y, bb[1].x, bb[1].y);
        }
        return ret;
    }

    public Frame next() {
        // Returns null at the scene end; otherwise the frame at the next index after this one.
        if (getScene().isEnd()) {
            return null;
        } else {
            return getScene().getFrameByIndex(getScene().getIndexOf(this) + 1);
        }
    }

    public void onStructureChanged() {
        // Structure changes rebuild the attachment registry, while onUnitsChanged below only
        // recomputes bounding boxes.
        refreshAttachments();
    }

    public void onUnitsChanged() {
        updateBoundingBoxes();
    }

    public Frame previous() {
        if (getScene().isStart()) {
            return null;
        } else {
            return getScene().getFrameByIndex(getScene().getIndexOf(this) - 1);
        }
    }

    public void rearrange(Unit unit, boolean up) {
        if (!canRearrange(unit, up)) {
            return;
        }
        final int oldArrange = unit.getArrange();
        // Example: arrange 2 moved up becomes 3, and a unit that held 3 takes 2; if no unit held
        // 3, only the moved unit changes.
        final int newArrange = oldArrange + (up ? 1: -1);

        // swap
        Optional<Unit> another = findUnitByArrange(newArrange);
        if (another.isPresent()) {
            another.get().setArrange(oldArrange);
        }

        unit.setArrange(newArrange);
    }

    public void refreshAttachments() {
        mSlavesStr.populate(getUnits());
    }

    public void setBg(String bgName) {
        // A null or empty name falls back to the white solid background and logs an error.
        if (TextUtils.isEmpty(bgName)) {
            bgName = BackgroundData.WHITE_SOLID;
            Log.e("Stickman error", "null background passed");
        }
        // Solid backgrounds reset the background move.
        if (BackgroundData.isSolid(bgName)) {
            mBgMove.reset();
        }
        mBgName = bgName;
    }

    public void setId(int id) {
        mId = id;
    }

    public SlavesRegistry slaves() {
        return mSlavesStr;
    }

    public Set<Unit> structureOf(Unit unit) {
        HashSet<Unit> collected = new HashSet<>();
        // The root master plus every slave of it, i.e. the whole attached structure; the set
        // removes duplicates.
        collected.add(unit.getRootMaster());
        collected.addAll(unit.getRootMaster().getAllSlaves());
        return collected;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "Frame %d (%d units)", getId(), mUnits.size());
    }

    public boolean tryDeleteUnit(String unitname) {
        // Returns false without changes when no unit has this name; otherwise delete removes the
        // unit together with its connected units.
        Optional<Unit> unit = findUnitByExactName(unitname);
        if (unit.isPresent()) {
            delete(unit.get());
            return true;
        }
        return false;
    }

    public void updateBoundingBoxes() {
        for(Unit u: mUnits) {
            u.updateBoundingBox();
        }
    }

    public void updateUnits() {
        for(Unit u: getUnits()) {
            u.updateInternalState();
        }
    }

}
