/*
 * Value passed from a crop fragment to its activity: the cropped bitmap, an outline curve and x/y
 * padding, with both shown producers setting padding to zero.
 */
package ru.prinoto.stickman.editor2.crop;

import android.graphics.Bitmap;

import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

class CropResult {
    public Bitmap bitmap;
    public BezierCurve curve;
    public float xpad;
    public float ypad;

    CropResult(Bitmap bmp, BezierCurve curve, float xpad, float ypad) {
        this.bitmap = bmp;
        this.curve = curve;
        this.xpad = xpad;
        this.ypad = ypad;
    }
}
