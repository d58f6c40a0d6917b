/*
 * Keeps a stroke as a mutable point list that callers move in place, by an offset or by a matrix,
 * or duplicate through a deep copy.
 */
package dv;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * A freehand stroke of the vector editor's picture: its points, colour and width.
 */
public class SketchObject {
    public final ArrayList<PointF> points = new ArrayList<>();
    public int color;
    public float width;

    /**
     * Each point is copied into a new PointF, so moving the copy leaves this stroke's points
     * untouched.
     */
    public SketchObject copy() {
        SketchObject copy = new SketchObject();
        for (PointF p : points) {
            copy.points.add(new PointF(p.x, p.y));
        }
        copy.color = color;
        copy.width = width;
        return copy;
    }

    public void translate(float dx, float dy) {
        for (PointF p : points) {
            p.offset(dx, dy);
        }
    }

    public void transform(Matrix matrix) {
        // One two-element buffer is reused for every point, since mapPoints works on float arrays
        // and writes the mapped x and y back into it.
        float[] xy = new float[2];
        for (PointF p : points) {
            xy[0] = p.x;
            xy[1] = p.y;
            matrix.mapPoints(xy);
            p.set(xy[0], xy[1]);
        }
    }

    /**
     * Empty for a stroke without points.
     */
    public RectF bounds() {
        RectF bounds = new RectF();
        for (int i = 0; i < points.size(); i++) {
            PointF p = points.get(i);
            // The first point seeds a zero-size rectangle; unioning into the initial empty RectF
            // would pull the origin into the bounds.
            if (i == 0) {
                bounds.set(p.x, p.y, p.x, p.y);
            } else {
                bounds.union(p.x, p.y);
            }
        }
        return bounds;
    }
}
