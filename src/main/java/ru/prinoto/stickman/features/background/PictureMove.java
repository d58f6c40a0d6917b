/*
 * Holds a picture transform as one uniform scale, a rotation in degrees and an x/y translation,
 * and writes it into an Android Matrix that scales first, then rotates, then translates. Instances
 * are copied field by field through set and clone. They are stored as four space-separated floats
 * by serialize and read back by deserialize. tween builds intermediate transforms by easing each
 * of the four values separately between two instances.
 */
package ru.prinoto.stickman.features.background;

import android.graphics.Matrix;

import androidx.annotation.Keep;

import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import ru.prinoto.stickman.generator.interpolator.Easing;

/**
 * Represents transform matrix in concrete semantics
 *
 */
@Keep
public class PictureMove implements Cloneable {
	/**
	 * Index 0 is x and index 1 is y; tween gives each generated step its own array.
	 */
	public float translate[] = new float[2];
	public float scale;
	public float rotate;
	
	public PictureMove() {
		reset();
	}
	
	public PictureMove(PictureMove m) {
		reset();
		set(m);
	}
	
	/**
	 * Matrix <- m
	 * @param m
	 */
	public void set(PictureMove m) {
		reset();
		rotate = m.rotate;
		translate[0] = m.translate[0];
		translate[1] = m.translate[1];
		scale = m.scale;
	}
	
	/**
	 * Returns list of movements, which will animate from start to dest in the given number of steps
	 * @param start
	 * @param dest
	 * @param steps
	 * @param easing
	 * @return
	 */
	public static List<PictureMove> tween(PictureMove start, PictureMove dest, int steps, Easing.EASING easing) {
		List<PictureMove> result = new LinkedList<PictureMove>();
		// Each component is eased independently, and the loop reads the first steps values of each
		// array, so the list has exactly steps entries.
		float[] ss = Easing.make(easing, start.scale, dest.scale, steps);
		float[] rr = Easing.make(easing, start.rotate, dest.rotate, steps);
		float[] tx = Easing.make(easing, start.translate[0], dest.translate[0], steps);
		float[] ty = Easing.make(easing, start.translate[1], dest.translate[1], steps);
		for(int i=0;i<steps;++i) {
			PictureMove pm = new PictureMove();
			pm.scale = ss[i];
			pm.rotate = rr[i];
			// A fresh array per step keeps the generated moves from sharing translation storage.
			pm.translate = new float[]{tx[i], ty[i]};
			result.add(pm);
		}
		return result;
	}
	
	public void reset() {
		rotate = 0;
		translate[0] = 0;
		translate[1] = 0;
		scale = 1;
	}
	
	/**
	 * Each value may be off by less than 0.01, so scale 1.005 with no rotation or translation
	 * still counts as identity.
	 */
	public boolean isZero() {
		return Math.abs(scale - 1) < 0.01f
			&& Math.abs(translate[0]) < 0.01f
			&& Math.abs(translate[1]) < 0.01f
			&& Math.abs(rotate) < 0.01f;
	}
	
	/**
	 * m <- Matrix
	 * @param m
	 */
	public void toMatrix(Matrix m) {
		// Translation is applied last, so it is neither scaled nor rotated: with scale 2, rotate
		// 90 and translate (10, 0), the point (1, 0) becomes (2, 0), then (0, 2), then (10, 2).
		m.reset();
		m.setScale(scale, scale);
		m.postRotate(rotate);
		m.postTranslate(translate[0], translate[1]);
	}
	
	/**
	 * m <- Matrix. Дополнительно масштабирет как множитель
	 * @param m
	 */
	public void toMatrix(Matrix m, float M) {
		// M multiplies only the scale, not the translation; scale 2 with M 0.5 gives a unit scale
		// at the same offset.
		m.reset();
		m.setScale(scale * M, scale * M);
		m.postRotate(rotate);
		m.postTranslate(translate[0], translate[1]);
	}
	
	/**
	 * Serialization
	 * @return
	 */
	public String serialize() {
		// Field order is scale, rotate, x, y, the same order deserialize reads.
		return scale + " " + rotate + " " + translate[0] + " " + translate[1];
	}
	
	/**
	 * Deserialization
	 * @param s
	 */
	public void deserialize(String s) {
		// Fields are assigned only after all four tokens parse, so a short or malformed string
		// leaves the object unchanged and only prints the exception.
		try {
			Scanner sc = new Scanner(s);
			float s1 = Float.parseFloat(sc.next());
			float s2 = Float.parseFloat(sc.next());
			float s3 = Float.parseFloat(sc.next());
			float s4 = Float.parseFloat(sc.next());
			scale = s1;
			rotate = s2;
			translate[0] = s3;
			translate[1] = s4;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean equals(Object b) {
		PictureMove another = (PictureMove) b;
		// Floats are compared exactly, unlike the 0.01 tolerance in isZero.
		return another.scale == scale && another.rotate == rotate 
				&& another.translate[0] == translate[0] && another.translate[1] == translate[1];
	}
	
	@Override
	public String toString() {
		return "r: " + rotate + " t: " + translate[0] + " " + translate[1] + " s:" + scale;
	}

	@Override
	public PictureMove clone() {
		// Builds through set rather than super.clone, so the copy gets its own translate array.
		PictureMove move = new PictureMove();
		move.set(this);
		return move;
	}
}
