/*
 * Movable point with an integer identity and a PointHandler whose bounding box is rebuilt from the
 * position whenever the point is transformed. Identity comes from mId alone: equals and hashCode
 * ignore coordinates, so points at different places with the same id are equal. Ids come from a
 * static counter unless passed in.
 */
package ru.prinoto.stickman.editor2.tools.points;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.Objects;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.utils.MathUtils;

public class DraggablePoint extends PointF {
    
    public float DEFAULT_POINT_BB_SIZE = 100.0F;

    /**
     * DO NOT USE it.
     */
    @Deprecated 
    private static int ID_COUNT = 0;

    public final int mId;
    public PointHandler mHandler;

    public DraggablePoint(float x, float y) {
        this(ID_COUNT++, x, y);
    }

    public DraggablePoint(int id, float x, float y) {
        super(x, y);
        mId = id;
        mHandler = new PointHandler(this);
        updateHandlers();
    }

    public DraggablePoint(PointF from) {
        this(ID_COUNT++, from.x, from.y);
    }

    public float distanceTo(PointF point) {
        return MathUtils.getLength(x, y, point.x, point.y);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DraggablePoint)) {
            return false;
        }
        return mId == ((DraggablePoint) o).mId;
    }

    public TYPE getType() {
        return TYPE.DRAGGABLE;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId);
    }

    public boolean isControl() {
        return false;
    }

    /**
     * Reused scratch buffer, since Matrix.mapPoints rewrites a float array in place.
     */
    private float[] mOps = new float[2];
    public void map(Matrix m) {
        mOps[0] = x;
        mOps[1] = y;
        m.mapPoints(mOps);
        set(mOps[0], mOps[1]);
        updateHandlers();
    }

    public void updateHandlers() {
        mHandler.updateBB();
    }

    public boolean mXPinned = false;
    public boolean mYPinned = false;


    public enum TYPE {
        DRAGGABLE, BEZIER, CONTROL, INTERACTIVE;

        public boolean is(@Nonnull DraggablePoint point) {
            // compareTo is zero only for the same constant, so this checks the point's reported
            // type.
            return this.compareTo(point.getType()) == 0;
        }
    }

}
