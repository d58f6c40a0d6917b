/*
 * Models one joint of a stick figure: its coordinates, an orientation, and a parent link that
 * forms a chain ending at a base point, plus flags and attachment metadata. Rotation relative to
 * the parent is checked against min/max limits within a small tolerance. The parent chain is
 * walked to measure depth and to test ancestry. The deprecated attachment queries go through the
 * host unit's frame registry, so they need a host unit set through setOwnUnit first.
 */
package ru.prinoto.stickman.units;

import android.graphics.Matrix;
import android.graphics.PointF;

import ru.prinoto.stickman.editor2.utils.MathUtils;

public class UPoint {
	
	public float x, y;

	public float orientation;

    public boolean mFixed = false;

    /**
     * Copied by copyTo, unlike the mParent reference, so a copied point keeps only this id until
     * something relinks it.
     */
    public int mParentId = -1;

    private boolean mIsBase = false;

    /**
     * Tolerance used by every constraint check below, so a rotation within 0.0001 of a limit
     * counts as reaching it.
     */
    static final float ROTATION_PRECISION = .0001f;

	private Unit mHostUnit;

    private float mMinRotation;

    private boolean mConstrained;


    private UPoint mParent;

    public boolean mKinematicStop;

    private float mMaxRotation;


    public String mSemanticName;

    public SlavesRegistry.ATTACH mAttachable = SlavesRegistry.ATTACH.NON_ATTACHABLE;

    public int mAttachedId = UPoint.UNATTACHED_STATE;

    public String mAttachedUnitName;

    protected int id = -1;

    public final static int UNATTACHED_STATE = -1;


	public UPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Copies only x, y and the parent reference; id stays -1 and all flags, limits and metadata
	 * keep their defaults.
	 */
	public UPoint(UPoint o) {
		this.x = o.x;
		this.y = o.y;
        this.setParent(o.getParent());
	}

    private UPoint() {

    }

    public String stringAddress() {
        // A point with no host unit and the default id gives "free&-1".
        return ((getHostUnit() == null) ? "free" : getHostUnit().getName()) + "&" + getId();
    }

    @Deprecated
    public UPoint getAttached() {
        return getHostUnit().getOwnFrame().mSlavesStr.masterPointOf(getHostUnit());
    }

    @Deprecated
    public boolean isVacant() {
        return getHostUnit().getOwnFrame().mSlavesStr.isVacant(this);
    }

    @Deprecated
    public Unit getSlave() {
        return getHostUnit().getOwnFrame().mSlavesStr.getSlave(this);
    }

    @Deprecated
    public boolean hasSlave() {
        return getHostUnit().getOwnFrame().mSlavesStr.hasSlave(this);
    }

    public PointF coordinates() {
		return new PointF(x, y);
	}

    public UPoint copy() {
        // The result carries id, mParentId, flags, limits and attachment metadata, but no parent
        // reference, host unit or orientation (which stays 0).
        UPoint p = new UPoint();
        copyTo(p);
        return p;
    }

    public void copyTo(UPoint p) {
        p.x = x;
        p.y = y;
        p.mParentId = mParentId;
        p.setId(getId());
        p.setBase(isBase());
        p.setConstrained(isConstrained());
        p.setMinRotation(getMinRotation());
        p.setMaxRotation(getMaxRotation());
        p.mKinematicStop = mKinematicStop;
        p.mFixed = mFixed;
        p.mSemanticName = mSemanticName;
        p.mAttachable = mAttachable;
        p.mAttachedId = mAttachedId;
        p.mAttachedUnitName = mAttachedUnitName;
    }
	
	public void map(Matrix m) {
		// Matrix.mapPoints works on an array, so the point is packed, mapped and unpacked; a
		// translation by (5,0) turns (1,2) into (6,2).
		float pts[] = new float[] {x, y};
		m.mapPoints(pts);
		x = pts[0];
		y = pts[1];
	}

    public float distance(UPoint p) {
        return MathUtils.getLength(x, y, p.x, p.y);
    }

    public float distance(PointF p) {
    	return MathUtils.getLength(x, y, p.x, p.y);
    }
    
    public void translate(float dX, float dY) {
    	x = x + dX;
    	y = y + dY;
    }
    
    public void reset() {
    	x = 0;
    	y = 0;
    }

	@Override public String toString() {
		return "UPoint{" +
				stringAddress() +
				", x=" + x +
				", y=" + y +
				", mFixed=" + mFixed +
				", mIsBase=" + mIsBase +
				", orientation=" + orientation +
				'}';
	}

    public void setFixed(boolean fixed) {
        this.mFixed = fixed;
    }

    public boolean isFixed() {
        return this.mFixed;
    }

    public void setBase(boolean base) {
        mIsBase = base;
    }

    public boolean isBase() {
        return mIsBase;
    }

    public void setConstrained(boolean ctnd) {
    	mConstrained = ctnd;
    }

    public boolean isConstrained() {
    	return mConstrained;
    }

    public void setMinRotation(float minRotation) {
        this.mMinRotation = minRotation;
    }

    public void setMaxRotation(float maxRotation) {
        this.mMaxRotation = maxRotation;
    }

    public float getMinRotation() {
        return mMinRotation;
    }

    public float getMaxRotation() {
        return mMaxRotation;
    }

    public Unit getHostUnit() {
        return mHostUnit;
    }

    public void setOwnUnit(Unit ownUnit) {
        this.mHostUnit = ownUnit;
    }

    /*
     * If the max constraint is trying to be surpassed
     */
    public boolean maxConstraintHit() {
        // An unconstrained point always reports a hit; with max 1.0, a rotation of 0.99995 differs
        // by 0.00005 < 0.0001 and counts as hit.
        return !isConstrained() || Math.abs(rotation() - getMaxRotation()) < ROTATION_PRECISION;
    }

    /*
    * If the max constraint is not violated
    */
    public boolean maxConstraintMet() {
        // Met while rotation ≤ max + 0.0001, so a slight overshoot from float error still passes.
        return !isConstrained() || (rotation() - getMaxRotation() <= ROTATION_PRECISION);
    }

    public boolean minConstraintMet() {
        // Mirror of the max check: met while rotation ≥ min − 0.0001.
        return !isConstrained() || (rotation() - getMinRotation() >= -ROTATION_PRECISION);
    }

    /*
    * If the min constraint is hit
    */
    public boolean minConstraintHit() {
        return !isConstrained() || Math.abs(rotation() - getMinRotation()) < ROTATION_PRECISION;
    }

    /*
     * Angle between [this] and [this.parent], when [this] considered as the second point of a vector.
     * Orientation of the [this.parent] point itself matters, that's why it's called normalized rotation
     */
    public float rotation() {
        // A base point returns 0, so its constraints are compared against zero; a non-base point
        // needs its parent set, since the parent's orientation is read twice.
        if (isBase()) {
            return 0;
        }
        return MathUtils.normalizeAngle(orientation, getParent().orientation) - getParent().orientation;
    }

    public UPoint getParent() {
        return mParent;
    }

    public void setParent(UPoint parent) {
        this.mParent = parent;
    }


    int getProximity() {
        // Counts parent steps up to the first base point: a base gives 0 and a direct child of the
        // base gives 1. Every non-base point's chain must reach a base.
        UPoint p = this;
        int i = 0;
        while (!p.isBase()) {
            p = p.getParent();
            i++;
        }
        return i;
    }

    /*
     * Iterate up until hit the base or hit the target point
     */
    boolean isDescendantOf(UPoint p) {
        // The test happens only after stepping up, so a point is never its own descendant, and a
        // base point returns false for any argument.
        UPoint current = this;
        while (!current.isBase()) {
            current = current.getParent();
            if (current == p) {
                return true;
            }
        }

        return false;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
