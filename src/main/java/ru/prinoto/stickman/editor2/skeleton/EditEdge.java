/*
 * Represents one bone of a skeleton, joining a start and an end EditPoint and carrying a draw
 * weight and a bone picture. The geometry methods read and write the shared point objects
 * directly, so moving an edge also moves those points for every edge and unit holding them.
 * matrix() and moveEndPoint() share one static Matrix, so a matrix returned by matrix() is
 * overwritten by the next such call on any edge. Equality and hashing come from the point ids, not
 * from the edge's own id.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Matrix;
import android.graphics.RectF;

public class EditEdge implements Cloneable {
	
	/**
	 * Each new edge takes the next value of the static counter, so a clone gets a fresh id rather
	 * than the source's.
	 */
	private int mId = EDGE_ID++;
	
	private static int EDGE_ID = 0;
	
	public EditPoint mStart;
	public EditPoint mEnd;

	/**
	 * These ids are recorded only by setPoints when the two point ids differ; otherwise they keep
	 * their earlier values, and toString prints them.
	 */
	int mStartId = -1;
	int mEndId = -1;

	public int mWeight = 0;

	private int mPictureId = 0;
	
	public Matrix mBitmapMatrix = new Matrix();
	
	/**
	 * Replaced by the scene's picture whenever setPictureId runs.
	 */
	BonePicture mPicture = BonePicture.empty();
	
	boolean mDeleted = false;

	public static final int DEFAULT_LENGTH = 40;
	
	EditEdge() {}
	
	@Override
	protected EditEdge clone() throws CloneNotSupportedException {
		// The object from super.clone() is discarded; the duplicate is built by hand below.
		super.clone();
		// Only loose edges whose points belong to no unit are cloned; EditUnit.set relies on this
		// when copying its free edges.
		if (mStart.getOwnUnit() != null || mEnd.getOwnUnit() != null) {
			throw new CloneNotSupportedException();
		}
		
		EditEdge dup = new EditEdge();
		// Copies keep the source point ids, so setPoints may renumber them if both ids are equal.
		EditPoint edgeStart = mStart.copy();
		EditPoint edgeEnd = mEnd.copy(); 
		
		dup.setPictureId(getPictureId());
		dup.mWeight = mWeight;
		
		
		dup.setPoints(edgeStart, edgeEnd);

		return dup;
	}
	
	public boolean doesPointBelong(EditPoint point) {
		return mStart == point || mEnd == point;
	}
	
	@Override
	public boolean equals(Object o) {
		EditEdge p = (EditEdge) o;
		// Matches hashCode: both compare only the start and end point ids.
		return mStart.mId == p.mStart.mId && mEnd.mId == p.mEnd.mId;
	}

	public float getAngle() {
		return (float) Math.toDegrees(MathUtils.getAngle(mStart.x, mStart.y, mEnd.x, mEnd.y));
	}

	public RectF getBoundingBox() {
		RectF res = new RectF();
		// RectF.set may get left > right; the two unions sort it. For start (10,0) and end (0,0),
		// set gives left 10 and right 0, the first union sets right to 10, the second sets left to
		// 0, giving 0..10.
		res.set(mStart.x, mStart.y, mEnd.x, mEnd.y);
		res.union(mStart.x, mStart.y);
		res.union(mEnd.x, mEnd.y);
		
		return res;
	}

	public int getId() {
		return mId;
	}

	public int getLength() {
		// Truncated toward zero, so a length of 39.9 reads as 39.
		return (int)Math.hypot(mStart.x - mEnd.x, mStart.y - mEnd.y);
	}

	public int getPictureId() {
		return mPictureId;
	}

	public int getProximity() {
		return mStart.getProximity();
	}

	@Override
	public int hashCode() {
		return mStart.mId + mEnd.mId * 537;
	}

	public boolean isFree() {
		// An edge is free when its start point is not the base and has no parent.
		return (!mStart.isBase()  && mStart.getParent() == null);
	}
	
	private static Matrix sOpsMat = new Matrix();
	public Matrix matrix() {

		sOpsMat.reset();
		// Shifts the picture by its first frame's pads, rotates it to the edge angle, then places
		// it at the start point.
		sOpsMat.setTranslate(-mPicture.first().mXPad, -mPicture.first().mYPad);
		sOpsMat.postRotate(getAngle());
		sOpsMat.postTranslate(mStart.x, mStart.y);
		
		return sOpsMat;
	}

	public void move(float x, float y) {
		// The end keeps its offset from the start, so the whole edge lands with its start at (x,
		// y).
		float deltaX = x - mStart.x;
		float deltaY = y - mStart.y;
		
		mStart.x += deltaX;
		mStart.y += deltaY;
		mEnd.x += deltaX;
		mEnd.y += deltaY;
	}
	
	public void moveBy(float dx, float dy) {
		mStart.x += dx;
		mStart.y += dy;
		mEnd.x += dx;
		mEnd.y += dy;
	}

	/**
	 * Rotates the end about the start toward (newX, newY) and keeps the length. Nothing happens
	 * when the target is within 1 unit of the start on both axes.
	 */
	public void moveEndPoint(float newX, float newY) {
		EditPoint fixedPoint = mEnd;
		EditPoint mainPoint = mStart;

		if (!(Math.abs(mainPoint.x - newX) < 1 && Math.abs(mainPoint.y - newY) < 1)) {
			float rotationAngle = (float) (Math.toDegrees(MathUtils.getAngle(mainPoint.x, mainPoint.y, newX, newY)) - Math.toDegrees(MathUtils.getAngle(mainPoint.x, mainPoint.y, fixedPoint.x, fixedPoint.y)));
			
			float scale = (float) Math.hypot(fixedPoint.x - mainPoint.x, fixedPoint.y - mainPoint.y) / (float) Math.hypot(newX - mainPoint.x, newY - mainPoint.y);
			
			sOpsMat.reset();
			sOpsMat.setRotate(rotationAngle, mainPoint.x, mainPoint.y);
			
			// The end is rotated about the start by the angle difference, so the start stays put.
			float[] points = new float[2];
			points[0] = fixedPoint.x;
			points[1] = fixedPoint.y;
			sOpsMat.mapPoints(points);
			fixedPoint.x = points[0];
			fixedPoint.y = points[1];
		}
	}

	public void setLength(float desiredLength) {
		float dx = (mEnd.x - mStart.x);
		float dy = (mEnd.y - mStart.y);
		// The exact current length is used. For length 20 and desired length 40, the end moves
		// to twice its offset.
		float multiplyier = desiredLength / (float) Math.hypot(dx, dy);
		
		// If start and end coincide the divisor is zero and the end coordinates become NaN.
		mEnd.x = mStart.x + dx * multiplyier; 
		mEnd.y = mStart.y + dy * multiplyier;
	}

	public void setPictureId(int pictureId) {
		// The picture is fetched from the scene singleton before the id is stored.
		mPicture = UnitDrawingScene.getInstance().getPictureById(pictureId, true);
		mPictureId = pictureId;
	}

	public void setPoints(EditPoint editedPoint, EditPoint point) {
		mStart = editedPoint;
		mEnd = point;
		
		// points with the same id get new ids 0 and 1
		if (mStart.mId == mEnd.mId) {
			mStart.mId = 0;
			mEnd.mId = 1;
		} else {
			mStartId = mStart.mId;
			mEndId = mEnd.mId;
		}
	}

	public String toString() {
		return "Edge: [" + mStartId + ", " + mEndId + "]";
	}

}
