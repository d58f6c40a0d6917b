/*
 * Models a figure built from UPoints and edges held in a UnitState, placed on a frame whose slaves
 * registry links units through master attachment points. Move, scale, flip and alpha change the
 * state and usually pass the change on to slave units found through that registry; bounding boxes
 * are then refreshed through the scene assets. After the state is replaced or relinked,
 * updateInternalState must run to rebuild point links, the descendants cache and subclass
 * metadata. Copies are built through the overridable factory method instance, so a subclass copy
 * keeps its own type.
 */
package ru.prinoto.stickman.units;

import android.graphics.RectF;
import android.util.Pair;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Unit implements Comparable<Unit> {


    private String mName;

    /*
     * State is a part of a Unit object that is usually copied while copying a Unit object.
     */
    public UnitState mState = new UnitState();

    protected UnitsFactory.TYPE mType;

    private Frame mHostFrame;

    public boolean mUseKinematics = false;

    /**
     * Two corners, read as top-left [0] and bottom-right [1] by isPointInside and getCenter; null
     * until getBoundingBox or updateBoundingBox asks the scene assets to fill it.
     */
    public @Nullable UPoint[] mBoundingBox;

    /**
     * Keyed by point id; each key lists every point below that point in the parent chain.
     */
    public ListMultimap<Integer, UPoint> mDescendants = MultimapBuilder.hashKeys().arrayListValues().build();

    /**
     * Offset applied to both axes when a slave is detached.
     */
    public final static int ATTACH_RADIUS = 25;

    /*
     * Descendants for every point
     */
    private void cacheDescendants() {
        // Cleared first so a rebuild never adds duplicates. For a chain base(0)→1→2, key 0 gets
        // points 1 and 2, key 1 gets 2, and key 2 gets nothing. This relies on the parent links
        // set by doLinkage.
        mDescendants.clear();
        for (UPoint ascendant : mState.mPoints) {
            for (UPoint check : mState.mPoints) {
                if (check.isDescendantOf(ascendant)) {
                    mDescendants.put(ascendant.getId(), check);
                }
            }
        }
    }

    public UnitsFactory.TYPE getType() {
        return mType;
    }

    public boolean isFlipped() {
        return mState.mFlipped;
    }

    public void setFlipped(boolean flipped) {
        mState.mFlipped = flipped;
    }

    private void flipBitmaps() {
        // The flag is toggled before the box refresh so the assets compute the box for the new
        // side.
        setFlipped(!isFlipped());
        getScene().mAssetsOp.updateBoundingBoxFor(this);
    }

    private void flipBones(UPoint flipAxis) {
        // Mirrors x around the axis as 2·axis − x, so with axis 10 a point at 13 moves to 7. A
        // base point is skipped unless its unit is enslaved: a unit's own base lies on the axis,
        // while a slave's base must follow the master's mirror.
        float axis = flipAxis.x;

        for (UPoint p : getPoints()) {
            if (!p.isBase() || p.getHostUnit().isEnslaved()) {
                p.x = axis - p.x + axis;
            }
        }
    }

    /*
     * Deep copy
     */
    @Deprecated
    public Unit copy() {
        // Same as copy(Frame) but keeps the source frame as the copy's host.
        Unit u = this.instance(mHostFrame);
        u.setName(mName);

        u.mState = copyState(u, true);
        u.updateInternalState();

        u.mUseKinematics = mUseKinematics;

        return u;
    }

    public Unit copy(@Nonnull Frame targetFrame) {
        // The copied state is bound to the new unit before updateInternalState, so the linkage and
        // descendants cache are built over the copy's own points.
        Unit u = this.instance(targetFrame);
        u.setName(mName);

        u.mState = copyState(u, true);
        u.updateInternalState();

        u.mUseKinematics = mUseKinematics;

        return u;
    }

    public static class ArrangeComparator implements Comparator<Unit> {

        @Override
        public int compare(Unit lhs, Unit rhs) {
            return Integer.compare(lhs.getArrange(), rhs.getArrange());
        }
    }

    @Override
    public int compareTo(Unit other) {
        // Orders by arrange value, lower first, matching ArrangeComparator.
        return getArrange() - other.getArrange();
    }

    public UnitState copyState(@Nullable Unit ownUnit, boolean deepCopy) {
        UnitState copiedState = mState.copy(deepCopy);
        // With a null owner, the copied state keeps whatever owner mState.copy gives it.
        if (ownUnit != null) {
            copiedState.setOwnUnit(ownUnit);
        }
        return copiedState;
    }

    /*
     * Factory method
     */
    public Unit instance(Frame ownFrame) {
        Unit u = new Unit(ownFrame);
        return u;
    }

	public Unit(Frame f) {
        mHostFrame = f;
        mType = UnitsFactory.TYPE.UNIT;
	}

    public void onFinishMove() {
        // After a drag, the box of this unit and of every slave is recomputed, since slaves move
        // with their master.
        updateBoundingBox();
        for (Unit u : getAllSlaves()) {
            u.updateBoundingBox();
        }
    }

    public void onStartMove() {

    }

    /*
     * Call this to make up to date all connections between different fields
     */
    public void updateInternalState() {
        // The order matters: links first so that cacheDescendants can walk parents, then metadata
        // for subclasses.
        mState.doLinkage();
        cacheDescendants();
        readMetadataFromState();
    }

    // Update internal fields of Unit subclasses from the state
    public void readMetadataFromState() {
    }

    public void updateBoundingBox() {
        getScene().mAssetsOp.updateBoundingBoxFor(this);
    }

    public Face getFace() {
        return getScene().faces().findFaceById(getFaceId());

    }

    public Scene getScene() {
        return mHostFrame.getScene();
    }

    public AbstractMeta getMeta() {
        return mState.mMeta;
    }

    public UPoint getCenter() {
        // Computes the box if it is missing; corners (0,0) and (10,4) give a centre of (5,2).
        UPoint[] bb = getBoundingBox();
        float cx = (bb[1].x + bb[0].x) / 2f;
        float cy = (bb[1].y + bb[0].y) / 2f;
        return new UPoint(cx, cy);
    }

    public boolean is(String name) {
        return mName.equals(name);
    }


    public Frame getOwnFrame() {
        return mHostFrame;
    }

    public Unit setOwnFrame(@Nonnull Frame f) {
        mHostFrame = f;
        return this;
    }

    public boolean isOnFrame() {
        // True only when the frame holds a unit with exactly this name.
        return getOwnFrame() != null && (getOwnFrame().findUnitByExactName(getName()).isPresent());
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public int getNumber() {
        // The text after the last '#' is parsed: "arm#3" gives 3, "a#b#2" gives 2, and "arm" gives
        // 0. A suffix that is not a number throws NumberFormatException.
        if (getName().contains("#")) {
            // name#number
            String[] parts = getName().split("#");
            return Integer.parseInt(parts[parts.length - 1]);
        } else {
            // name without a number
            return 0;
        }
    }

    public String setNumber(int num) {
        String baseName = SceneHelper.removeNumber(getName());
        // The name with its number removed by SceneHelper.removeNumber, plus "#num" unless num is
        // 0, in which case no suffix is added.
        String newName = baseName + ((num == 0) ? "" : "#" + num);
        setName(newName);
        return newName;
    }
	
	@Override
    public String toString() {
        return getName();
    }

    public Unit getMaster(@Nonnull SlavesRegistry buddiesMap) {
        // Returns null when the given registry has no master point for this unit.
        UPoint fromPoint = buddiesMap.masterPointOf(this);

        if (fromPoint == null) {
            return null;
        } else {
            return fromPoint.getHostUnit();
        }
    }

    public UPoint getMasterPoint() {
        return getOwnFrame().mSlavesStr.masterPointOf(this);
    }

    public Unit getMaster() {
        UPoint fromPoint = getMasterPoint();
        if (fromPoint == null) {
            return null;
        } else {
            return fromPoint.getHostUnit();
        }
    }

    public Unit getRootMaster() {
        return getOwnFrame().mSlavesStr.getRootUnit(this);
    }

    public boolean doesBelongToStructure(final UPoint p) {
        // Compares by identity: true when p's host unit is this unit or any unit connected to it.
        return Iterables.any(getAllConnected(), new Predicate<Unit>() {
            @Override
            public boolean apply(@Nullable Unit u) {
                return u == p.getHostUnit();
            }
        });
    }

    public boolean isMaster() {
        return SlavesRegistry.isMaster(this);
    }

    public boolean isEnslaved() {
        return SlavesRegistry.isEnslaved(this);
    }


    public List<Unit> getAllConnected() {
        return getOwnFrame().mSlavesStr.getAllConnected(this);
    }

    public List<Unit> getAllSlaves() {
        return getOwnFrame().mSlavesStr.getAllSlaves(this);
    }

    public void moveToMaster() {
        // Does nothing for a unit that is not enslaved; otherwise it moves the base onto the
        // master point.
        if (!isEnslaved()) {
            return;
        }
        UPoint lc = getMasterPoint();
        moveTo(lc.x, lc.y);
    }

    public List<UPoint> getMasterPoints() {
        return findPoints(new Predicate<UPoint>() {
            @Override
            public boolean apply(UPoint p) {
                // Only master-attachable points whose mAttachedId still holds UNATTACHED_STATE
                // count as free master points.
                return p.mAttachable == SlavesRegistry.ATTACH.ATTACHABLE_MASTER && (p.mAttachedId == UPoint.UNATTACHED_STATE);
            }

        });
    }

    public List<UPoint> findPoints(Predicate<UPoint> pred) {
        LinkedList<UPoint> ppoints = new LinkedList<>();
        for (UPoint p : getPoints()) {
            if (pred.apply(p)) {
                ppoints.add(p);
            }
        }
        return ppoints;
    }

    public void flip() {
        // This unit is mirrored around its own base, which stays put, and then each slave is
        // mirrored around that same base. Edges are re-sorted after mirroring; slave boxes are
        // refreshed by their own flipBitmaps.
        flipBones(getBasePoint());
        flipBitmaps();

        for (Unit slave : getAllSlaves()) {
            slave.flipBones(getBasePoint());
            slave.flipBitmaps();
        }

        mState.sortEdges();
        updateBoundingBox();
    }



    public void doAttachTo(UPoint lc) {
        Unit slave = this;
        // The slave is registered before it moves, then the frame is told that its units changed.
        slave.getOwnFrame().mSlavesStr.attach(lc, slave);
        slave.moveTo(lc.x, lc.y);
        slave.getOwnFrame().onUnitsChanged();
    }

    public void doDetach() {
        Unit slave = this;
        slave.getOwnFrame().mSlavesStr.detach(slave);
    }

    public void detach() {
        doDetach();
        // The base is shifted by ATTACH_RADIUS on both axes, so (100,50) becomes (125,75) and the
        // unit leaves its former master point.
        moveTo(getBasePoint().x + ATTACH_RADIUS, getBasePoint().y + ATTACH_RADIUS);
        getOwnFrame().onUnitsChanged();
    }

    public boolean canAttachTo(UPoint master) {
        // Rejects a null point, an occupied point, and any point on a unit already connected to
        // this one.
        return master != null && master.isVacant() && (!doesBelongToStructure(master));
    }

    public boolean attemptAttach() {
        Unit slave = this;

        // Only a straying slave tries to attach, using the master point the frame finds close to
        // this unit's base.
        if (!SlavesRegistry.isStraying(slave)) {
            return false;
        }

        UPoint master = slave.getOwnFrame().findCloseMasterPoint(slave.getBasePoint());

        if (canAttachTo(master)) {
            slave.doAttachTo(master);
            return true;
        }

        return false;
    }

    public boolean isOutOfSight(RectF limits) {
        // RectF.intersect changes the temporary rect, not limits, and returns false when the two
        // do not overlap.
        return !new RectF(getBoundingBox()[0].x, getBoundingBox()[0].y, getBoundingBox()[1].x, getBoundingBox()[1].y).intersect(limits);
    }

    public boolean isPointInside(float x, float y) {
        UPoint[] box = getBoundingBox();
        // The inequalities are strict, so a point on the box edge counts as outside.
        return x > box[0].x && x < box[1].x && y > box[0].y && y < box[1].y;
    }

    public boolean isPointInside(UPoint point) {
        return isPointInside(point.x, point.y);
    }

    public void moveTo(float newX, float newY) {
        // Every point shifts by the base's offset to the target: moving a base at (10,20) to
        // (15,18) shifts all points by (5,−2).
        float deltaX = newX - getBasePoint().x;
        float deltaY = newY - getBasePoint().y;
        mState.shiftBy(deltaX, deltaY, true);
    }

    public UPoint getBasePoint() {
        return mState.getBase();
    }

    public void addPoint(UPoint p) {
        p.setOwnUnit(this);
        mState.insertPoint(p);
    }

    public UPoint findPointById(int id) {
        return mState.findPointById(id);
    }

    public List<UEdge> getEdges() {
        return mState.mEdges;
    }

    public List<UPoint> getPoints() {
        return mState.mPoints;
    }

    public int getArrange() {
        return mState.mArrange;
    }

    public Unit setArrange(int arrange) {
        this.mState.mArrange = arrange;
        return this;
    }

    public void setMetadata(String metadata) {
    }

    public int getFaceId() {
        return mState.mFaceId;
    }

    public void setFaceId(int faceId) {
        mState.mFaceId = faceId;
    }

    public UPoint[] getBoundingBox() {
        // Computed lazily the first time it is asked for; later calls return the cached corners
        // until updateBoundingBox runs.
        if (mBoundingBox == null) {
            getScene().mAssetsOp.updateBoundingBoxFor(this);
        }
        return mBoundingBox;
    }

    public void scaleBy(float scale, boolean propagate) {
        // Scales around the base. Slaves are scaled with propagation off and then moved back to
        // their master points, which moved with the scaling.
        mState.scaleBy(getBasePoint().x, getBasePoint().y, scale);
        if (propagate) {
            for (Unit u : getAllSlaves()) {
                u.scaleBy(scale, false);
                u.moveToMaster();
            }
        }
    }

    public float getScale() {
        return mState.mScale;
    }

    public int getAssetsState() {
        return mState.mAssetsState;
    }

    public void setAssetsState(int state) {
        mState.mAssetsState = state;
    }

    /*
     * Set alpha to the unit and to all connected slaves if required
     */
    public void setAlpha(float alpha, boolean propagate) {
        // Capped at 1 with no lower bound; slaves receive the capped value.
        mState.mAlpha = Math.min(alpha, 1);
        if (propagate) {
            for (Unit u: getAllSlaves()) {
                u.setAlpha(mState.mAlpha, false);
            }
        }
    }

    public float getAlpha() {
        return mState.mAlpha;
    }

    public Pair<Integer,Boolean> nextState(Pair<Integer,Boolean> current, boolean cycle) {
        // current.first is a state value, not a position; a value that is not listed falls back to
        // the first state.
        LinkedList<Integer> states = new LinkedList<>(getScene().mUnitsAssets.getStates(getName()));

        // the current state, or the first one if it's not among the states
        int currentIndex = states.contains(current.first) ? current.first : states.getFirst();
        int currentAdjustedIndex = states.indexOf(currentIndex);

        // Rotating by 1 makes position i hold the old element i−1. With states [0,1,2] and
        // (1,true), the list becomes [2,0,1] and position 1 yields 0.
        Collections.rotate(states, current.second ? 1 : -1);

        int newState = states.get(currentAdjustedIndex);
        mState.mAssetsState = newState;

        boolean direction = current.second;

        if (cycle) {
            // When cycling, the direction flips at the smallest or largest state value. From
            // (1,true): 0 with direction false, then 1, then 2 with direction true, a ping-pong.
            if (current.second && newState == Collections.min(states)) {
                direction = false;
            } else if (!current.second && newState == Collections.max(states)) {
                direction = true;
            }
        }

        return new Pair<>(newState, direction);
    }


}
