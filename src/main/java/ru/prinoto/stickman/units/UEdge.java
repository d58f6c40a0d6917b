/*
 * Directed edge between two unit points. Point ids are cached at construction, so equality and
 * hashing depend only on those ids, while length and angle read the live point coordinates. The
 * two comparators order edges by start-point proximity or by a layer weight that the scene
 * supplies.
 */
package ru.prinoto.stickman.units;

import java.util.Comparator;

import ru.prinoto.stickman.editor2.utils.MathUtils;

public class UEdge {
	
	public String mName = "";
    public UPoint mStart;
    public UPoint mEnd;

    /**
     * Cached once in the constructor, so a later change to a point's id is not reflected here.
     */
    public int mStartId;
    public int mEndId;

    public UEdge(UPoint startPoint, UPoint endPoint) {
        mStart = startPoint;
        mEnd = endPoint;
        mStartId = startPoint.getId();
        mEndId = mEnd.getId();
    }

    public boolean doesPointBelong(UPoint p) {
        // Compares by identity, not by equals.
        return mStart == p || mEnd == p;
    }

    @Override
    public boolean equals(Object edgeObj) {

        if (!(edgeObj instanceof UEdge)) {
            return false;
        }

        UEdge a = (UEdge) edgeObj;
        // Direction matters: ids (1, 2) and (2, 1) are different edges, and the name and point
        // objects are ignored.
        return a.mStartId == mStartId && a.mEndId == mEndId;
    }

    public float getAngle() {
        double radAngle = MathUtils.getAngle(mStart.x, mStart.y, mEnd.x, mEnd.y);
        return (float) Math.toDegrees(radAngle);
    }

    private int getProximity() {
        return mStart.getProximity();
    }

    public double getLength() {
        return Math.hypot(mStart.x - mEnd.x, mStart.y - mEnd.y);
    }

    public int getWeight() {
        Unit u = mEnd.getHostUnit();
        String n = SceneHelper.removeNumber(u.getName());
        // The weight comes from the end point's host unit: its scene is queried with the unit name
        // minus its number, both ids, the assets state and the flip flag.
        return u.getScene().getEdgeWeight(n, mStartId, mEndId, u.getAssetsState(), u.isFlipped());
    }

    @Override
    public int hashCode() {
        // For example, ids 2 and 5 hash to 2679.
        return mStartId*1337 + mEndId;
    }

    public boolean isRootEdge() {
        return mStart.isBase();
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return "Edge[" + mName + "], start:" + this.mStart + ", end:" + this.mEnd;
    }

    public static class ProximityComparator implements Comparator<UEdge> {

        @Override
        public int compare(UEdge lhs, UEdge rhs) {
            return lhs.getProximity() - rhs.getProximity();
        }
    }

    public static class LinkedLayerComparator implements Comparator<UEdge> {

        @Override
        public int compare(UEdge lhs, UEdge rhs) {
            return Integer.compare(lhs.getWeight(), rhs.getWeight());
        }
    }
}
