/*
 * Small 2D geometry helpers on raw floats, float pairs and PointF for directions, distances and
 * angle wrapping, all in radians.
 */
package ru.prinoto.stickman.editor2.utils;

import android.graphics.PointF;

public class MathUtils {

  /**
   * Direction from the first point to the second, from atan2, in the range -π to π.
   */
  public static double getAngle(float x, float y, float x2, float y2) {
    return Math.atan2(y2 - y, x2 - x);
  }

  public static double getAngle(float[] v1, float[] v2) {
    float x1 = v1[0];
    float y1 = v1[1];
    float x2 = v2[0];
    float y2 = v2[1];
    return Math.atan2(y2 - y1, x2 - x1);
  }

  public static float getLength(float x1, float y1, float x2, float y2) {
    return (float) Math.hypot(x2 - x1, y2 - y1);
  }

  public static float getLength(PointF first, PointF second) {
    return getLength(first.x, first.y, second.x, second.y);
  }

  /**
   * Unsigned angle from 0 to π via acos of the dot product over the product of lengths; a
   * zero-length vector gives 0/0, so NaN.
   */
  public static double getAngleBetweenVector(float[] v1, float[] v2) {
    float dotProd = v1[0] * v2[0] + v1[1] * v2[1];
    double detTorque = Math.hypot(v1[0], v1[1]) * Math.hypot(v2[0], v2[1]);
    return Math.acos(dotProd / detTorque);
  }

  /** The angle plus a whole number of turns, in radians, within [center - π, center + π). */
  public static float normalizeAngle(float angle, float center) {
    // Example: angle 4, center 0 gives floor((4 + π) / 2π) = 1, so the result is 4 - 2π ≈ -2.28.
    return (float) (angle - 2 * Math.PI * Math.floor((angle + Math.PI - center) / (2 * Math.PI)));
  }
}
