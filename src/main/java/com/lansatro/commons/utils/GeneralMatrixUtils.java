/*
 * Hands out reusable Matrix instances, one per thread in each of two separate slots, and reads the
 * scale and translation entries from a matrix.
 */
package com.lansatro.commons.utils;

import android.graphics.Matrix;

public class GeneralMatrixUtils {
    private static ThreadLocal<Matrix> sOpsMatrixRef = new ThreadLocal<>();
    private static ThreadLocal<Matrix> sAuxMatrixRef = new ThreadLocal<>();

    public static Matrix auxMatrix() {
        // Created lazily on first call per thread, and later callers on that thread get the same
        // instance with whatever state the last user left.
        if (sAuxMatrixRef.get() == null) sAuxMatrixRef.set(new Matrix());
        return sAuxMatrixRef.get();
    }

    public static float getMatrixMultiplier(Matrix matrix) {
        final float[] values = new float[9];
        matrix.getValues(values);
        // Only the X scale entry is read, so under rotation or skew this differs from the overall
        // scale.
        return values[Matrix.MSCALE_X];
    }

    public static float[] getOffset(Matrix matrix) {
        final float[] values = new float[9];
        matrix.getValues(values);
        // Result is the translation as {x, y}.
        return new float[]{values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]};
    }

    public static Matrix matrix() {
        if (sOpsMatrixRef.get() == null) sOpsMatrixRef.set(new Matrix());
        return sOpsMatrixRef.get();
    }
}
