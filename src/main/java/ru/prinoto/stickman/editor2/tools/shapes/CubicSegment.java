package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.PointF;

import com.google.common.base.Preconditions;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;

/**
 * Represents a single segment from whole Bezier curve
 *
 */
public class CubicSegment {

  public final BezierPoint start;
  public final BezierPoint end;

  /**
   * Start and end points are assumed to be real BPs
   */
  public CubicSegment(BezierPoint start, BezierPoint end) {
    // pointAt uses start's outgoing and end's incoming control points as the curve's inner points,
    // so both must exist.
    Preconditions.checkArgument(start.mControl2 != null);
    Preconditions.checkArgument(end.mControl1 != null);
    this.start = start;
    this.end = end;
  }

  /**
   * Calculates a segment's point corresponding <b>param</b> bezier parameter.
   */
  public PointF pointAt(float param) {
    // Only parameters in [0, 1] are accepted.
    BezierMath.checkCurveParameter(param);
    return BezierMath.bezier(start, start.mControl2, end.mControl1, end, param);
  }

  @Override
  public String toString() {
    return "CubicSegment{" +
            "start=" + start +
            ", end=" + end +
            '}';
  }
}
