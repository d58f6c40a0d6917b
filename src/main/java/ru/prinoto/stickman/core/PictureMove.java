/*
 * Holds one 2D transform as a uniform scale, a rotation in degrees and an x/y translation, where
 * identity is scale 1 with the rest 0. Fields are public, copied between instances by set, written
 * to and read from a space-separated text form by serialize and deserialize, and turned into an
 * Android Matrix by toMatrix. toMatrix applies the scale first, then the rotation about the
 * origin, then the translation.
 */
package ru.prinoto.stickman.core;

import android.graphics.Matrix;

import java.util.Scanner;

public class PictureMove implements Cloneable {
    public float scale;
    public float rotate;
    public float[] translate = new float[2];

    public PictureMove() {
        reset();
    }

    public PictureMove(PictureMove other) {
        reset();
        set(other);
    }

    @Override
    public PictureMove clone() {
        PictureMove pm = new PictureMove();
        pm.set(this);
        return pm;
    }

    /**
     * Expects four whitespace-separated floats in the order serialize writes them. If any is
     * missing or unparsable, the stack trace is printed and the object keeps its previous values,
     * because fields are assigned only after all four parse.
     */
    public void deserialize(String val) {

        float ls;
        float rotate;
        float translateX;
        float translateY;

        try {
            Scanner s = new Scanner(val);
            ls = Float.parseFloat(s.next());
            rotate = Float.parseFloat(s.next());
            translateX = Float.parseFloat(s.next());
            translateY = Float.parseFloat(s.next());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        this.scale = ls;
        this.rotate = rotate;
        this.translate[0] = translateX;
        this.translate[1] = translateY;
    }


    @Override
    public boolean equals(Object other) {
        PictureMove m = (PictureMove)other;
        return (m.scale == scale && m.rotate == rotate && m.translate[0] == translate[0] && m.translate[1] == translate[1]);
    }

    /**
     * Tolerance check against identity: each component must be within 0.01. For example, scale
     * 1.005 with rotate 0.009 still counts as zero, whereas equals compares exactly.
     */
    public boolean isZero() {
        return (Math.abs(this.scale - 1) < 0.01f && Math.abs(translate[0]) < 0.01f && Math.abs(translate[1]) < 0.01f && Math.abs(this.rotate) < 0.01f);
    }

    public void reset() {
        rotate = 0;
        translate[0] = 0;
        translate[1] = 0;
        scale = 1.0f;
    }

    /**
     * Uses Float.toString output; scale 1 with translation (5, -3) gives "1.0 0.0 5.0 -3.0", which
     * deserialize reads back.
     */
    public String serialize() {
        return scale+" "+rotate+" "+translate[0]+" "+translate[1];
    }

    public void set(PictureMove other) {
        reset();
        rotate = other.rotate;
        translate[0] = other.translate[0];
        translate[1] = other.translate[1];
        scale = other.scale;
    }

    public void toMatrix(Matrix out) {
        out.reset();
        out.setScale(scale, scale);
        out.postRotate(rotate);
        out.postTranslate(translate[0], translate[1]);
    }

    /**
     * Same order as above, but the scale is multiplied. Scale 2 with additionalScale 0.5 gives no
     * scaling, and the translation is not affected.
     */
    public void toMatrix(Matrix out, float additionalScale) {
        out.reset();
        out.setScale(scale*additionalScale, scale*additionalScale);
        out.postRotate(rotate);
        out.postTranslate(translate[0], translate[1]);
    }

    public String toString() {
        return "r: "+rotate+" t: "+translate[0]+" "+translate[1]+" s:"+scale;
    }
}
