/*
 * Provides Bezier curve helpers: linear and cubic interpolation, argument checks, nearest-point
 * search by sampling, remapping of curve parameters onto a cut part of a segment, an angle between
 * vectors, a polynomial root solver and a two-chord arc length estimate. The methods hold no
 * state. The cubic solver passes to the quadratic solver when the leading coefficient is zero, and
 * the cut helpers feed each other.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.PointF;
import android.util.Pair;

import com.google.common.base.Preconditions;

import ru.prinoto.stickman.editor2.utils.MathUtils;

/**
 * Utilities incapsulating formulas of calculation of various Bezier curves parameters.
 */
public final class BezierMath {

    /**
     * Sampling step for distance(): about one hundred evenly spaced parameters, so the parameter
     * it finds is accurate only to within this step.
     */
    private static final float BEZIER_SEARCH_STEP = 0.01f;

    /**
     * Linear interpolation: param 0 yields p1, param 1 yields p2, and 0.5 the midpoint. Values
     * outside [0..1] extrapolate, because nothing here checks them.
     */
    public static PointF between(PointF p1, PointF p2, float param) {
      return new PointF(p1.x * (1 - param) + p2.x * param , p1.y * (1 - param) + p2.y * param);
    }

    /**
     * Bernstein form of a cubic Bezier, with p1 and p4 as ends and p2 and p3 as controls. At param
     * 0.5 the weights are 1/8, 3/8, 3/8 and 1/8.
     */
    public static PointF bezier(PointF p1, PointF p2, PointF p3, PointF p4, float param) {
      return new PointF((float) (Math.pow(1-param, 3) * p1.x + 3 * param * Math.pow(1-param, 2) * p2.x + 3 * Math.pow(param, 2) * (1-param) * p3.x + Math.pow(param, 3) * p4.x),
                       (float) (Math.pow(1-param, 3) * p1.y + 3 * param * Math.pow(1-param, 2) * p2.y + 3 * Math.pow(param, 2) * (1-param) * p3.y + Math.pow(param, 3) * p4.y));
    }

    public static void checkCurveParameter(float param) {
      Preconditions.checkArgument(param >= 0 && param <= 1, "Bezier arg value %f", param);
    }

    /**
     * Rejects infinities and NaN: Double.compare orders NaN above every value, so only values with
     * an absolute value up to MAX_VALUE pass.
     */
    public static void checkFinite(double v) {
      //noinspection SuspiciousNameCombination
      Preconditions.checkArgument(Double.compare(Math.abs(v), Double.MAX_VALUE) <= 0);
    }

    public static void checkFinite(float v) {
      //noinspection SuspiciousNameCombination
      Preconditions.checkArgument(Float.compare(Math.abs(v), Float.MAX_VALUE) <= 0);
    }

    /**
     * Evaluates distance between segment and a point
     * @param p a point in question
     * @return tuple (distance, bezier-parameter-for-shortest-point)
     */
    static Pair<Float, Float> distance(PointF p, PointF b1, PointF b2, PointF b3, PointF b4) {
      final float MIN_DIST = Float.MAX_VALUE;
      float min = MIN_DIST;
      float arg = 0;
      // Brute-force scan: keeps the first sample with a strictly smaller distance, so on ties the
      // lower parameter wins. The returned parameter is one of the sampled values.
      for (float t = 0; t <= 1; t += BEZIER_SEARCH_STEP) {
        PointF b = BezierMath.bezier(b1, b2, b3, b4, t);
        float len = MathUtils.getLength(p.x, p.y, b.x, b.y);
        if (len < min) {
          min = len;
          arg = t;
        }
      }
      return new Pair<Float, Float>(min, arg);
    }

    /**
     * Returns param corresponding to highest parameter value cut
     */
    public static float paramCutEnd(float param, float upper) {
      Preconditions.checkArgument(param <= upper);
      // Maps [0..upper] onto [0..1]: param 0.3 with upper 0.6 gives 0.5. The result is checked, so
      // upper 0 or a negative param fails.
      float res = param / upper;
      checkCurveParameter(res);
      return res;
    }

    /**
     * Returns param corresponding to cutted segment.
     * Valid results are in [0..1] interval
     */
    public static float paramCutMiddle(float param, float lower, float upper) {
      checkCurveParameter(param);
      checkCurveParameter(lower);
      checkCurveParameter(upper);

      Preconditions.checkArgument(lower <= param && param <= upper);

      if (lower == 0) {
        return paramCutEnd(param, upper);
      }
      if (upper == 1) {
        return paramCutStart(param, lower);
      }
      // Composes both cuts to get (param - lower) / (upper - lower). With lower 0.2, upper 0.6 and
      // param 0.4, paramCutStart yields 0.25 and 0.5, and paramCutEnd gives 0.25 / 0.5 = 0.5.
      return paramCutEnd(paramCutStart(param, lower), paramCutStart(upper, lower));
    }

    public static float paramCutStart(float param, float lower) {
      Preconditions.checkArgument(param >= lower);
      // Maps [lower..1] onto [0..1]. Lower 1 divides by zero, and the resulting NaN or infinity
      // then fails checkCurveParameter.
      float res = (param - lower) / (1 - lower);
      checkCurveParameter(res);
      return res;
    }

    public static double smallestAngle(PointF p1, PointF p2) {
      // Treats both points as vectors from the origin. A zero-length vector gives a zero
      // denominator, and acos then returns NaN.
      double ang = (double) (p1.x * p2.x + p1.y * p2.y) / (p1.length() * p2.length());
      return Math.acos(ang);
    }

    /**
     * @return an array of cubic's roots
     */
    public static double[] solveCubic(double a, double b, double c, double d) {
      checkFinite(a);
      checkFinite(b);
      checkFinite(c);
      checkFinite(d);

      // Degrades by degree: a nonzero a is divided out for the monic cubic, otherwise a nonzero b
      // gives the monic quadratic, otherwise the linear root is -d / c.
      if (a != 0) {
        return solveNormalCubic(b / a, c / a, d / a);
      }

      if (b != 0) {
        return solveNormalQuadratic(c / b, d / b);
      }

      // Constant case: no roots are reported.
      if (c == 0) {
        return new double[]{};
      }

      return new double[]{-d / c};
    }

    /**
     * Solves cubic equation in form x^3 + Ax^2 + Bx + C = 0
     */
    private static double[] solveNormalCubic(double a, double b, double c) {
      checkFinite(a);
      checkFinite(b);
      checkFinite(c);

      // Cardano's substitution x = y - a/3 removes the square term. p and q are the coefficients
      // of the depressed cubic, and acc is its discriminant, which picks the branch below.
      double p = b / 3 - a * a / 9;
      double q = a * a * a / 27 - a * b / 6 + c / 2;
      double acc = p * p * p + q * q;

      double[] res;

      // Repeated-root case: two values are returned, the simple root 2t and the double root -t.
      if (Double.compare(acc, 0.) == 0) {
        double t = Math.cbrt(-q);
        res = new double[]{2 * t, -t};
      } else if (Double.compare(acc, 0.) > 0) {
        res = new double[]{
                Math.cbrt(-q + Math.sqrt(acc)) + Math.cbrt(-q - Math.sqrt(acc))
        };
      } else {
        // Trigonometric case with three real roots. For x^3 - 6x^2 + 11x - 6, p = -1/3, q = 0 and
        // phi = pi/2, which give y = -1, 1, 0. The shift by a/3 = -2 then turns these into 1, 3,
        // 2.
        double phi = Math.acos(-q / Math.sqrt(-p * p * p));
        double r = 2 * Math.sqrt(-p);
        res = new double[3];
        for (int k = -1; k <= 1; k++) {
          res[k + 1] = r * Math.cos((phi - 2 * Math.PI * k)/3);
        }
      }

      double shift = a / 3;
      for (int i = 0; i < res.length; i++) {
        res[i] -= shift;
      }

      return res;
    }

    /**
     * Solves x^2 + bx + c
     */
    private static double[] solveNormalQuadratic(double b, double c) {
      checkFinite(b);
      checkFinite(c);

      // For x^2 - 3x + 2, d = 1 and the roots are 2 and 1. A negative d returns an empty array.
      double d = b * b - 4 * c;
      double[] res;

      if (Double.compare(d, 0.) == 0) {
        res = new double[]{-b / 2};
      } else if (Double.compare(d, 0.) > 0) {
        res = new double[]{
                (-b + Math.sqrt(d)) / 2,
                (-b - Math.sqrt(d)) / 2
        };
      } else {
        res = new double[]{
        };
      }

      return res;
    }
    
    public float estimateArcLength(PointF c1, PointF c2, PointF c3, PointF c4, float from, float to) {
      checkCurveParameter(from);
      checkCurveParameter(to);
      
      // Approximates the length with two chords through the mid-parameter point. It is exact only
      // for straight curves, and because chord lengths are symmetric, swapping from and to gives
      // the same value.
      PointF mb1 = bezier(c1, c2, c3, c4, from);
      PointF mb2 = bezier(c1, c2, c3, c4, (from + to) / 2);
      PointF mb3 = bezier(c1, c2, c3, c4, to);
      
      return MathUtils.getLength(mb1, mb2) +
              MathUtils.getLength(mb2, mb3);
    }
}
