/*
 * Base for on-screen handles that act on a controlled unit. Each handle keeps a fixed point,
 * mCenter, and a square touch box around it. Subclasses decide where the handle sits relative to
 * the unit and how a drag step changes it. move applies one drag step, and onFinishMove refreshes
 * the box afterwards.
 */
package ru.prinoto.stickman.units.handlers;

import javax.annotation.Nullable;

import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.handlers.manipulators.PointManipulator;

/**
 * This is a class for unit handlers - navigation points
 *
 */
public abstract class AbstractHandler {
	final static int DEF_OFFSET = 80;

	@Nullable
	Unit mControlled;

	/**
	 * Side of the touch box in density-independent units. calculateBoundingBox divides it by
	 * scale, so the box shrinks in scene units as scale grows.
	 */
	private final float FIXED_HEIGHT_IN_DPI = 65f;

	/**
	 * User defines this handler by name
	 */
	public String mName;

	public float mScrDensity = 1f;

	UPoint mCenter;

	/**
	 * Stored as left, top, right, bottom; all zeros means there is no box.
	 */
	public float[] mBoundingBox = { 0f, 0f, 0f, 0f };

	public abstract void onStartMove();

	protected abstract void translateControlledUnit(float deltaX, float deltaY);
	public abstract void updateBoundingBox(float scaleFactor);

	static float[] emptyBB() {
		return new float[] { 0f, 0f, 0f, 0f };
	}
	
	/**
	 * Example: density 2 at scale 1 gives a half width of 65, so a center at (100,100) yields
	 * (35,35,165,165). At scale 2 the half width is 32.5.
	 */
	float[] calculateBoundingBox(UPoint at, float scale) {
		float halfWidth = mScrDensity * FIXED_HEIGHT_IN_DPI / scale / 2f;
                
        return new float[] { at.x - halfWidth, at.y - halfWidth,
                             at.x + halfWidth, at.y + halfWidth};
	}

	/**
	 * init can be overridden and runs here, before subclass field initialisers, so an override may
	 * only use state set up in this class.
	 */
	AbstractHandler() {
		init();
	}

	protected void init() {
		mCenter = new UPoint(0f, 0f);
		mCenter.mFixed = true;
		mCenter.setBase(true);
	}

	public UPoint center() {
		return mCenter;
	}

	public Unit getControlled() {
		return mControlled;
	}
	
	public void setControlled(Unit unit) {
		mControlled = unit;
	}

	private boolean isPointInside(float x, float y) {
		// The comparisons are strict: a point on the edge counts as outside, and the all-zero box
		// contains nothing.
		return x > mBoundingBox[0] && x < mBoundingBox[2] && y > mBoundingBox[1] && y < mBoundingBox[3];
	}

	public boolean isPointInside(float[] pt) {
		return isPointInside(pt[0], pt[1]);
	}

	public void move(UPoint pointTouched, float newX, float newY) {
		// Deltas are taken before PointManipulator.move, so they use pointTouched's coordinates
		// from before that call.
		float deltaX = newX - pointTouched.x;
		float deltaY = newY - pointTouched.y;

		PointManipulator.move(this, newX, newY);
		translateControlledUnit(deltaX, deltaY);
	}
	
	public void onFinishMove(float scale) {
		if (mControlled != null) {
			mControlled.onFinishMove();
			updateBoundingBox(scale); // we update it as unit might be translated, scaled
		}
	}
}
