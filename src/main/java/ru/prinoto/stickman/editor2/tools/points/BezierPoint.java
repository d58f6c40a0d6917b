/*
 * Anchor point of a Bezier path that owns two BezierControl handles mastered by itself. Unless
 * told not to, constructors place both handles on the anchor, and copies take over handle
 * coordinates into fresh handles. Mapping and handler updates are forwarded to both handles so
 * they move with the anchor.
 */
package ru.prinoto.stickman.editor2.tools.points;

import android.graphics.Matrix;
import android.graphics.PointF;

public class BezierPoint extends DraggablePoint {

    public enum PROP {
        START, NO, END
    }

    public BezierControl mControl1;
    public BezierControl mControl2;

    /**
     * START, NO or END tag; defaults to NO and is carried over by both copy constructors.
     */
    public PROP mProp = PROP.NO;

    public BezierPoint(int id, PointF from, boolean handlers) {
        super(id, from.x, from.y);
        DEFAULT_POINT_BB_SIZE = 45.0F;
        if (handlers) {
            ensureControlPoints();
        }
    }

    public BezierPoint(PointF from, boolean handlers) {
        super(from.x, from.y);
        DEFAULT_POINT_BB_SIZE = 45.0F;
        if (handlers) {
            ensureControlPoints();
        }
    }

    public BezierPoint(PointF from) {
        this(from, true);
    }

    /**
     * Takes a fresh id from the shared counter, so the copy is not equal to the source; its
     * handles are new objects mastered by the copy, with only their coordinates copied.
     */
    public BezierPoint(BezierPoint point) {
        super(point.x, point.y);
        DEFAULT_POINT_BB_SIZE = 45.0F;
        mProp = point.mProp;

        ensureControlPoints();
        mControl1.set(point.mControl1.x, point.mControl1.y);
        mControl2.set(point.mControl2.x, point.mControl2.y);
    }

    public BezierPoint(int id, BezierPoint point) {
        super(id, point.x, point.y);
        DEFAULT_POINT_BB_SIZE = 45.0F;
        mProp = point.mProp;

        ensureControlPoints();
        mControl1.set(point.mControl1.x, point.mControl1.y);
        mControl2.set(point.mControl2.x, point.mControl2.y);
    }

    /**
     * Keeps mId, so the copy equals this point and hashes the same.
     */
    public BezierPoint copy() {
        return new BezierPoint(mId, this);
    }

    public BezierPoint(float x, float y) {
        super(x, y);
        DEFAULT_POINT_BB_SIZE = 45.0F;
        ensureControlPoints();
    }

    public BezierPoint(int id, float x, float y) {
        super(id, x, y);
        DEFAULT_POINT_BB_SIZE = 45.0F;
        ensureControlPoints();
    }

    /**
     * Creates only missing handles, placing them on the anchor, so repeated calls keep existing
     * handles.
     */
    public void ensureControlPoints() {
        if (mControl1 == null) {
            mControl1 = new BezierControl(this, x, y);
        }

        if (mControl2 == null) {
            mControl2 = new BezierControl(this, x, y);
        }
    }

    @Override
    public TYPE getType() {
        return TYPE.BEZIER;
    }

    /**
     * True when both handles lie within one unit of the anchor, meaning neither handle is pulled
     * out.
     */
    public boolean isSharp() {
        return distanceTo(mControl1) < 1 && distanceTo(mControl2) < 1;
    }

    @Override
    public void map(Matrix m) {
        super.map(m);
        if (mControl1 != null) {
            mControl1.map(m);
        }
        
        if (mControl2 != null) {
            mControl2.map(m);
        }
    }

    @Override
    public String toString() {
        return "BezierPoint "+mId+"("+x+", "+y+")";
    }

    @Override
    public void updateHandlers() {
        super.updateHandlers();
        if (mControl1 != null) {
            mControl1.updateHandlers();
        }
        
        if (mControl2 != null) {
            mControl2.updateHandlers();
        }
    }
}
