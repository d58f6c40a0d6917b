/*
 * Draws a freehand stroke from a flat list of points in which an END point closes each sub-line.
 * updatePath() cuts the list at END points and draws each sub-line as cubic curves taking points
 * three at a time, then straight lines through its last three points. Points after the final END
 * point belong to no sub-line and are not drawn. Scaling maps the points through the shape's
 * matrix, and rotation and shifting do nothing.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Path;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;

/**
 * Free hand line made of bezier points; a point with END property closes a sub-line.
 */

public class FreeHandLine extends Shape {

    public void add(BezierPoint point) {
     // nothing here
    }


    @Override
    public FreeHandLine clone() throws CloneNotSupportedException {
        // Copies each point with BezierPoint's copy constructor, plus the stroke and fill
        // settings. It then rebuilds the path, whose true flag also refreshes the box, and the
        // handlers.
        FreeHandLine clone = new FreeHandLine();
        for (int i=0; i<mPoints.size(); i++) {
            clone.mPoints.add(new BezierPoint(mPoints.get(i)));
        }
        clone.mStrokeColor = this.mStrokeColor;
        clone.mFillColor = this.mFillColor;
        clone.mStrokeWidth = this.mStrokeWidth;
        clone.updatePath(true);
        clone.updateHandlers();
        return clone;
    }

    @Override
    public boolean containsQuick(float x, float y) {
        return mBb.contains(x, y);
    }

    /**
     * Builds cubic curves over the whole list, ignoring END markers and the tail lines that
     * updatePath() adds. It does not refresh the bounding box.
     */
    public void optimize() {
        mPath.reset();
        mPath.incReserve(mPoints.size());

        if (mPoints.size() == 0) {
            return;
        }

        mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);

        for (int i=0; i<mPoints.size()-4; i+=3) {
            BezierPoint b1 = mPoints.get(i);
            BezierPoint b2 = mPoints.get(i+1);
            BezierPoint b3 = mPoints.get(i+2);
            BezierPoint b4 = mPoints.get(i+3);
            mPath.cubicTo(b2.x, b2.y, b3.x, b3.y, b4.x, b4.y);
        }
    }

    @Override
    public void rotate(float angle) {
    }

    @Override
    public void scale(float kx, float ky) {

        // Shrinking stops once the box width minus both paddings drops below 25: a width of 60
        // gives 20, so a kx below 1 becomes 1. Growth is never blocked.
        if (kx < 1 && mBb.getWidth() - 2 * BoundingBox.PADDING < 25) {
            kx = 1;
        }
        if (ky < 1 && mBb.getHeight() - 2 * BoundingBox.PADDING < 25) {
            ky = 1;
        }

        mOpsMatrix.reset();
        mOpsMatrix.postScale(kx, ky, mBb.getCentre().x, mBb.getCentre().y);
        mapPoints();
        // False skips the box refresh; BoundingBox.handleRescaling calls update() right after
        // this.
        updatePath(false);
    }

    @Override
    public void shiftBy(float dx, float dy) {
        // not applicable to polyline, as we don't have little bb visible in editor
    }

    @Override
    public Path updatePath(boolean fillPath) {
        mPath.reset();
        mPath.incReserve(mPoints.size());

        if (mPoints.size() != 0) {
            // split to subpaths
            List<List<BezierPoint>> lines = new LinkedList<List<BezierPoint>>();
            List<BezierPoint> currentLine = new LinkedList<BezierPoint>();
            // Each END point ends the current sub-line and is included in it; a new list then
            // starts.
            for (int i=0; i<mPoints.size(); i++) {
                BezierPoint point = mPoints.get(i);
                if (BezierPoint.PROP.END == point.mProp) {
                    currentLine.add(point);
                    lines.add(currentLine);
                    currentLine = new LinkedList<BezierPoint>();
                } else {
                    currentLine.add(point);
                }
            }

            for (List<BezierPoint> line : lines) {
                mPath.moveTo(line.get(0).x, line.get(0).y);
                // Point i is the start of each curve and i+1, i+2, i+3 give two controls and an
                // end. For 7 points only i = 0 runs, drawing to point 3, and the tail then draws
                // lines to points 4, 5 and 6. With 4 or fewer points no curve is drawn.
                for (int i=0; i<line.size()-4; i+=3) {
                    BezierPoint b1 = line.get(i);
                    BezierPoint b2 = line.get(i+1);
                    BezierPoint b3 = line.get(i+2);
                    BezierPoint b4 = line.get(i+3);
                    mPath.cubicTo(b2.x, b2.y, b3.x, b3.y, b4.x, b4.y);
                }

                // finish with straight lines through the last three points
                BezierPoint last1 = line.get(Math.max(0, line.size()-3));
                // Indexes are clamped at 0, so a one-point sub-line repeats lines to its only
                // point.
                BezierPoint last2 = line.get(Math.max(0, line.size()-2));
                BezierPoint last3 = line.get(line.size()-1);
                mPath.lineTo(last1.x, last1.y);
                mPath.lineTo(last2.x, last2.y);
                mPath.lineTo(last3.x, last3.y);
            }
        }

        if (fillPath) {
            mBb.update();
        }

        return mPath;
    }

    public Path updateRoughPath(boolean fillPath) {
        mPath.reset();
        if (mPoints.size() != 0) {
            mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);
            for (int i=1; i<mPoints.size(); i++) {
                // Polyline over all points. An END point that is not last is replaced by a move to
                // the next point, so sub-lines are not joined; the next iteration then draws a
                // zero-length line to that point.
                if (mPoints.get(i).mProp == BezierPoint.PROP.END && i != mPoints.size()-1) {
                    BezierPoint nextPoint = mPoints.get(i+1);
                    mPath.moveTo(nextPoint.x, nextPoint.y);
                } else {
                    mPath.lineTo(mPoints.get(i).x, mPoints.get(i).y);
                }
            }
        }

        if (fillPath) {
            mBb.update();
        }

        return mPath;
    }
}
