/*
 * Lets freehand strokes built on BezierCurve be joined: appendLine and prependLine take the other
 * line's points from its clone(), optionally smoothed, clear the START or END markers where the
 * lines meet, splice them in and rebuild the path. smooth() thins the list and turns neighbouring
 * points into control points.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;

/**
 * Free hand line based on a bezier curve; other lines can be appended or prepended to it.
 */

public class FreehandLine2 extends BezierCurve {

  public FreehandLine2() {
    super();
  }

  public FreehandLine2(BezierCurve source) {
    super(source);
  }

  public void appendLine(FreehandLine2 line, boolean doSmooth) {
    try {
      FreehandLine2 toAdd = line.clone();
      if (doSmooth) {
        toAdd.smooth();
      }

      // Clearing this END marker makes the joined points continue the same sub-line; the appended
      // line's last point keeps its own marker.
      getLastPoint().mProp = BezierPoint.PROP.NO;
      mPoints.addAll(toAdd.mPoints);
      updatePath(true);
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }

  }

  @Override
  public FreehandLine2 clone() throws CloneNotSupportedException {
    return new FreehandLine2(this);
  }

  public void prependLine(FreehandLine2 line, boolean doSmooth) {
    try {
      FreehandLine2 toAdd = line.clone();
      if (doSmooth) {
        toAdd.smooth();
      }

      // Both markers at the join are cleared; the prepended line's first point keeps its marker.
      getFirstPoint().mProp = BezierPoint.PROP.NO;
      toAdd.getLastPoint().mProp = BezierPoint.PROP.NO;
      mPoints.addAll(0, toAdd.mPoints);
      updatePath(true);
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void smooth() {
    // keep every third point, using its neighbours as control points, then the tail
    List<BezierPoint> toDel = new LinkedList<BezierPoint>();
    mPath.reset();
    mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);

    int i=0;
    // Keeps points 0, 3, 6, and so on while i < size - 4, copying the previous and next points
    // into their controls. For 10 points it keeps 0 and 3 and stops at i = 6. It requires a
    // non-empty list.
    for (i=0; i<mPoints.size() - 4; i+=3) {
      BezierPoint p1 = mPoints.get(i);
      p1.mProp = BezierPoint.PROP.NO;
      toDel.add(p1);

      if (i!=0) {
        BezierPoint p1_1 = mPoints.get(i - 1);
        p1.mControl1.set(p1_1.x, p1_1.y);
      }
      if (i!=mPoints.size()-1) {
        BezierPoint p1_2 = mPoints.get(i + 1);
        p1.mControl2.set(p1_2.x, p1_2.y);
      }
    }

    // Appends the last size - i points unchanged: for 10 points these are 6 to 9, so 6 points
    // remain, the first marked START and the last END.
    for (int k=mPoints.size() - i; k>0; k--) {
      toDel.add(mPoints.get(mPoints.size()-k));
    }

    mPoints = toDel;

    mPoints.get(0).mProp = BezierPoint.PROP.START;
    mPoints.get(mPoints.size()-1).mProp = BezierPoint.PROP.END;
  }
}
