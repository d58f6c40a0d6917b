/*
 * Represents one joint of the skeleton: its coordinates, kinematic and attachment flags, a parent
 * link kept both as an id and as a reference, and a list of descendants. The id is what persists:
 * copy() carries mParentId but not the references. EditUnit.setParentsAndDescendants later
 * resolves the references and fills mDescendants with every point below, not only direct children.
 * Equality and hash use only mId, and tree walks stop at the point flagged as base.
 */
package ru.prinoto.stickman.editor2.skeleton.model;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.utils.MathUtils;

/**
 * Точка для редактирования
 */
public class EditPoint {

    public static final int NON_ATTACHABLE = 0;
    /**
     * the point can be attached to another edge (link an edge to it)
     */
    public static final int ATTACHABLE_MASTER = 1;
    /**
     * the point can attach an edge to it
     */
    public static final int ATTACHABLE_SLAVE = 2;


    // координаты точки
    public float x;
    public float y;

    /**
     * если true, то куски этой кости не двигаются в KinematicMode
     */
    public boolean mFixed = false;

    /**
     * can attach edges to it or to some point on it
     */
    public int mAttachable = NON_ATTACHABLE;

    /**
     * can not be extended (like the head)
     */
    public boolean mKinematicStop = false;

    /**
     * kinematics start from here
     */
    public boolean mKinematicStart = false;

    /**
     * the bone ending here may change its length
     */
    public boolean mStretchable = false;

    /**
     * Предок
     */
    public int mParentId = -1;

    /**
     * Семантика
     */
    public String mSemanticName;

    /**
     * After EditUnit.setParentsAndDescendants, this holds every point whose parent chain passes
     * through this one, at any depth.
     */
    public List<EditPoint> mDescendants = new LinkedList<>();

    // базовая ли это точка
    private boolean mIsBase = false;
    private boolean mSelected = false;

    // IMPORTANT: the base point must always have id 0 !
    public int mId = -1;

    public boolean mDeleted = false;

    private EditPoint mParent;
    private EditUnit mOwnUnit;

    public void add(EditPoint other) {
        this.x += other.x;
        this.y += other.y;
    }

    /**
     * Takes the coordinates and the parent of the given point. That parent must be non-null,
     * because setParent reads its id and appends this point to its descendants.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    EditPoint(EditPoint from) {
        x = from.x;
        y = from.y;
        setParent(from.getParent());
    }

    public EditPoint(float absoluteX, float absY) {
        x = absoluteX;
        y = absY;
    }

    /**
     * Copies coordinates, id, parent id, base flag and the kinematic and attachment flags. The
     * parent reference, descendants, semantic name, selection and owning unit are left unset for
     * the owning unit to rebuild.
     */
    protected EditPoint copy() {
        EditPoint point = new EditPoint(x, y);
        point.mParentId = mParentId;
        point.setId(mId);
        point.setBase(isBase());
        point.mFixed = mFixed;
        point.mAttachable = mAttachable;
        point.mKinematicStop = mKinematicStop;
        point.mKinematicStart = mKinematicStart;
        point.mStretchable = mStretchable;
        return point;
    }

    public void copyCoordFrom(EditPoint other) {
        x = other.x;
        y = other.y;
    }

    public float distance(EditPoint other) {
        return MathUtils.getLength(x, y, other.x, other.y);
    }

    public float distance(float x, float y) {
        return MathUtils.getLength(this.x, this.y, x, y);
    }

    /**
     * Points with the same id are equal regardless of position.
     */
    @Override
    public boolean equals(Object o) {
        EditPoint other = (EditPoint) o;
        return mId == other.mId;
    }

    public float getDistanceFromParent() {
        if (isBase()) {
            return 0;
        }
        float dX = getParent().x - x;
        float dY = getParent().y - y;
        return (float) Math.sqrt(dX * dX + dY * dY);
    }

    public int getId() {
        return mId;
    }

    public EditUnit getOwnUnit() {
        return mOwnUnit;
    }

    public EditPoint getParent() {
        return mParent;
    }

    /**
     * Counts parent steps up to the base. If b's parent is a and a's parent is the base, b gives 2
     * and the base gives 0. The chain must reach a base point, otherwise getParent returns null
     * and the walk fails.
     */
    public int getProximity() {
        int level = 0;
        EditPoint point = this;
        while (!point.isBase()) {
            point = point.getParent();
            level++;
        }
        return level;
    }

    @Override
    public int hashCode() {
        return mId;
    }

    public boolean isBase() {
        return mIsBase;
    }

    /**
     * Walks up starting from the parent, so a point is never its own descendant and the base is
     * never a descendant of anything. Any non-base point in the tree is a descendant of the base.
     */
    public boolean isDescendantOf(EditPoint other) {
        if (other == this) {
            return false;
        }
        EditPoint point = this;
        while (!point.isBase()) {
            point = point.getParent();
            if (point == other) {
                return true;
            }
        }
        return false;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void minus(EditPoint other) {
        this.x -= other.x;
        this.y -= other.y;
    }

    public void reset() {
        x = y = 0;
    }

    public void setBase(boolean isBase) {
        mIsBase = isBase;
    }

    public void setFixed(boolean isFixed) {
        mFixed = isFixed;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setOwnUnit(EditUnit unit) {
        mOwnUnit = unit;
    }

    /**
     * Only appends to the new parent's list; it neither removes this point from an earlier
     * parent's list nor checks for duplicates, which is why the unit clears and rebuilds all lists
     * afterwards.
     */
    public void setParent(EditPoint parent) {
        mParent = parent;
        mParentId = parent.mId;
        mParent.mDescendants.add(this);
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

}
