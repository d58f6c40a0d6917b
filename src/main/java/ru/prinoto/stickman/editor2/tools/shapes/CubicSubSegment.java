package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.PointF;
import android.graphics.RectF;

import com.google.common.base.Preconditions;

/**
 * Represents small part of a {@link CubicSegment}.
 * Helps to deal with Bezier parameter roaming in [0..1] dists by normalizing one to
 * [a..b] and allowing to "forget" about it.
 * <p>Contains pre-computed values (such as BB) which helps to reduce computations durijng tree traversal.
 *
 */
class CubicSubSegment {

  final CubicSegment segment;
  /**
   * Parameters within the original segment, with 0 <= lower < upper <= 1 enforced by the
   * constructor.
   */
  final float lower, upper; // indexes in original segment
  final PointF start, end; // original points

  /**
   * Previously calculated and applied to original segment bezier points graph
   */
  final PointF startControl, endControl;

  CubicSubSegment(CubicSegment segment) {
    this(segment, 0, 1);
  }

  CubicSubSegment(CubicSegment segment, float lower, float upper) {
    BezierMath.checkCurveParameter(lower);
    BezierMath.checkCurveParameter(upper);
    Preconditions.checkArgument(lower < upper);
    this.segment = segment;
    this.lower = lower;
    this.upper = upper;
    this.start = segment.pointAt(lower);
    this.end = segment.pointAt(upper);

    // apply ratio changes to whole segment
    PointF q1 = BezierMath.between(segment.start.mControl2, segment.end.mControl1, lower);
    PointF q2 = BezierMath.between(segment.end.mControl1, segment.end, lower);
    PointF q3 = BezierMath.between(q1, q2, lower);

    // Re-expresses upper inside the remaining [lower, 1] range. For example, lower 0.5 and upper
    // 0.75 give 0.5.
    float nParam = BezierMath.paramCutStart(upper, lower);
    PointF h1 = BezierMath.between(start, q3, nParam);
    PointF h2 = BezierMath.between(q3, q2, nParam);

    // Equal to h1.
    this.startControl = BezierMath.between(start, q3, nParam);
    this.endControl = BezierMath.between(h1, h2, nParam);
  }

  /**
   * @return bottom part of cutted segment
   */
  CubicSubSegment lowerHalf() {
    // The halves meet at the middle parameter. For example, [0.25, 0.75] splits into [0.25, 0.5]
    // and [0.5, 0.75].
    return new CubicSubSegment(segment, lower, middleParam());
  }

  float middleParam() {
    return (lower + upper) / 2;
  }

  /**
   * @return pessimistic segment's BoundingBox, enclosing end and control points
   */
  RectF pessimisticBB() {
    // Encloses the end points and both control points, so it may be larger than the curve itself.
    RectF res = new RectF(start.x, start.y, start.x, start.y);
    res.union(end.x, end.y);
    res.union(startControl.x, startControl.y);
    res.union(endControl.x, endControl.y);
    return res;
  }

  @Override
  public String toString() {
    return "CubicSubSegment{" +
            "start=" + start +
            ", startControl=" + startControl +
            ", endControl=" + endControl +
            ", end=" + end +
            '}';
  }

  /**
   * @return upper part of cutted segment
   */
  CubicSubSegment upperHalf() {
    return new CubicSubSegment(segment, middleParam(), upper);
  }


}
