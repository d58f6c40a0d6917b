/*
 * Applies one Android Matrix to every point of every unit in every frame, then refreshes each
 * unit's bounding box; moveBy builds a translation and scale builds a uniform scale.
 */
package ru.prinoto.stickman.units;

import android.graphics.Matrix;

public class SceneOps {

    public static void moveBy(Scene scene, float dx, float dy) {
        Matrix m = new Matrix();
        m.setTranslate(dx, dy);
        applyMatrix(scene, m);
    }

    public static void scale(Scene scene, float scale, float[] center) {
        Matrix m = new Matrix();
        // center holds x then y: scaling by 2 about (10, 10) maps (15, 10) to (20, 10).
        m.setScale(scale, scale, center[0], center[1]);
        applyMatrix(scene, m);
    }

    private static void applyMatrix(Scene scene, Matrix m) {
        for (Frame frame : scene.getFrames()) {
            for (Unit unit : frame.getUnits()) {
                for (UPoint point : unit.getPoints()) {
                    point.map(m);
                }
                unit.updateBoundingBox();
            }
        }
    }

}
