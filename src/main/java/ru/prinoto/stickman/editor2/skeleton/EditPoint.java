/*
 * Represents one node of a skeleton tree: a position, editing flags, and links to a parent and
 * descendants. setParent links a child to its parent and also appends the child to the parent's
 * descendant list; EditUnit later rebuilds these lists to hold every transitive descendant.
 * Equality and hashing use only mId, so points from different units with the same id are equal.
 * Upward walks stop only at a base point, so every parent chain must end at one.
 */
package ru.prinoto.stickman.editor2.skeleton;

import java.util.LinkedList;
import java.util.List;

public class EditPoint {
	public float x;
	public float y;
	public boolean mFixed = false;
	/**
	 * Holds one of the three constants below.
	 */
	public int mAttachable = 0;
	public static final int NON_ATTACHABLE = 0;
	public static final int ATTACHABLE_MASTER = 1;
	public static final int ATTACHABLE_SLAVE = 2;
	
	public boolean mKinematicStop = false;
	public String mSemanticName;
	private EditUnit mOwnUnit;

	/**
	 * Kept alongside mParent so that a copied point, whose parent object is not carried over, can
	 * be relinked by id.
	 */
	public int mParentId = -1;
	private EditPoint mParent;
	protected List<EditPoint> mDescendants = new LinkedList<EditPoint>();
	private boolean mIsBase = false;

	private boolean mSelected = false;

	/**
	 * for working with points in scene
	 */
	public int mId = -1;
	
	/**
	 * if deleted
	 */
	public boolean mDeleted = false;
	
	public EditPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Shares the source's parent and joins its descendant list; the id stays -1. The source must
	 * have a non-null parent, since setParent reads it.
	 */
	EditPoint(EditPoint point) {
		this.x = point.x;
		this.y = point.y;
		setParent(point.getParent());
	}
	
	public void add(EditPoint point) {
		this.x += point.x;
		this.y += point.y;
	}
	
	protected EditPoint copy() {
		// The copy carries mParentId but no parent object, owner, selection or semantic name, so
		// the owning unit must relink it afterwards.
		EditPoint p = new EditPoint(x, y);
		p.mParentId = mParentId;
		p.setId(mId);
		p.setBase(isBase());
		p.mFixed = this.mFixed;
		p.mAttachable = this.mAttachable;
		p.mKinematicStop = this.mKinematicStop;
		
		return p;
	}
	
	public void copyCoordFrom(EditPoint other) {
		this.x = other.x;
		this.y = other.y;
	}

	public float distance(float x2, float y2) {
		return MathUtils.getLength(this.x, this.y, x2, y2);
	}
	
	public float distance(EditPoint myPoint) {
		return MathUtils.getLength(x, y, myPoint.x, myPoint.y);
	}
	
	@Override
	public boolean equals(Object o) {
		EditPoint p = (EditPoint) o;
		return this.mId == p.mId;
	}

	public float getDistanceFromParent() {
		if (isBase()) {
			return 0;
		} else {
			// A non-base point must have a parent here.
			float dx = getParent().x - x; 
			float dy = getParent().y - y;
			return (float) Math.sqrt(dx*dx + dy*dy);
		}
	}

	public int getId() {
		return mId;
	}

	public EditUnit getOwnUnit() {
		return mOwnUnit;
	}

	/**
	 * 
	 * @return parent of this point or null if this point is on the base
	 */
	public EditPoint getParent() {
		return mParent;
	}

	public int getProximity() {
		// Counts steps up to the base: a point whose parent's parent is the base returns 2.
		EditPoint base = this;
		int ret = 0;
		while (!base.isBase()) {
			base = base.getParent();
			ret++;
		}
		return ret; 
	}

	@Override
	public int hashCode() {
		return mId;
	}

	public boolean isBase() {
		return mIsBase;
	}
	
	public boolean isDescendantOf(EditPoint point) {
		// A point is not its own descendant.
		if (point == this)
			return false;
		EditPoint p = this;
		while (!p.isBase()) {
			p = p.getParent();
			if (p == point)
				return true;
		}
		return false;
	}
	
	public boolean isSelected() {
		return mSelected;
	}

	public void minus(EditPoint p2) {
		this.x -= p2.x;
		this.y -= p2.y;	
	}
	
	public void reset() {
		x = 0;
		y = 0;
	}

	public void setBase(boolean isBase) {
		mIsBase = isBase;
	}
	
	public void setFixed(boolean fixed) {
		this.mFixed = fixed;
	}

	public void setId(int mId) {
		this.mId = mId;
	}
	
	public void setOwnUnit(EditUnit edited) {
		mOwnUnit = edited;
	}

	public void setParent(EditPoint parent) {
		mParent = parent;
		// Appends without checking for duplicates; EditUnit.setParentsAndDescendants clears and
		// rebuilds these lists afterwards.
		mParentId = mParent.mId;
		mParent.mDescendants.add(this);
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	
}
