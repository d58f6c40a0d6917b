/*
 * Holds a polygon as parallel x and y arrays of unboxed floats and tests whether a point lies
 * inside it; contains reads the first polySides entries of each array, which must be at least that
 * long.
 */
package ru.prinoto.stickman.editor2.utils;

import android.util.Log;

public class PolygonBounds {

  private float[] polyX;
  private float[] polyY;
  private int polySides;

  public PolygonBounds(Float[] polyX, Float[] polyY, int polySides) {
    setValues(polyX, polyY, polySides);
  }

  /**
   * Null input gives null, and null elements become def.
   */
  public static float[] toPrimitive(Float[] array, float def) {
    if (array == null) {
      return null;
    } else if (array.length == 0) {
      return new float[0];
    }
    final float[] result = new float[array.length];
    for (int i = 0; i < array.length; i++) {
      final Float element = array[i];
      result[i] = element == null ? def : element.floatValue();
    }
    return result;
  }

  // Even-odd ray casting: toggles on every polygon edge crossed to the left of the point
  public boolean contains(float x, float y) {
    int i, j;
    boolean res = false;
    int n = 0;

    for (i = 0, j = polySides - 1; i < polySides; j = i++) {
      // Edges with both ends on the same side of y are skipped, which also excludes horizontal
      // edges and so avoids dividing by zero. Example: square (0,0),(2,0),(2,2),(0,2) and point
      // (1,1): only the edge at x = 0 crosses left of the point, so one toggle gives true.
      if (((polyY[i] < y && polyY[j] >= y) || (polyY[j] < y && polyY[i] >= y)) &&
              polyX[i] + (y - polyY[i]) / (polyY[j] - polyY[i]) * (polyX[j] - polyX[i]) < x) {
        n++;
        Log.e("!!!!!!!!", n + "");
        res = !res;
      }
    }
    return res;
  }

  public void setValues(Float[] polyX, Float[] polyY, int polySides) {
    this.polyX = toPrimitive(polyX, 0f);
    this.polyY = toPrimitive(polyY, 0f);
    this.polySides = polySides;
  }
}
