/*
 * Reads the scale as the length of the matrix's first column, so a rotation leaves it unchanged,
 * and reads the shift from the translation entries.
 */
package editorwidgets;

import android.graphics.Matrix;

/**
 * The zoom and shift the picture's matrix holds.
 */
public class Transform {

    public float scale = 1f;
    public float dx;
    public float dy;

    public void readFrom(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        scale = (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
        dx = v[Matrix.MTRANS_X];
        dy = v[Matrix.MTRANS_Y];
    }
}
