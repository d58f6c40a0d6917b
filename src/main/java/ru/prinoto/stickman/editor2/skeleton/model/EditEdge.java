/*
 * Holds a bone of the skeleton as a pair of EditPoint references. It moves, rotates and resizes
 * the bone by writing straight into those shared point objects, so any change shows everywhere the
 * same points are held. Drawing order comes from mWeight, and equality and hashing rest only on
 * the two point ids.
 */
package ru.prinoto.stickman.editor2.skeleton.model;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.lansatro.commons.utils.GeneralMatrixUtils;

import ru.prinoto.stickman.editor2.utils.MathUtils;

/**
 * Ребра для редактирования
 */
public class EditEdge implements Cloneable {

    /**
     * Distance in px at which EditUnit.addPointWithEdge places a new point off an existing bone.
     */
    static final int DEFAULT_LENGTH = 50;

    public static final int NO_PICTURE = -1;

    public EditPoint mStart;
    public EditPoint mEnd;

    /**
     * Ids recorded by setPoints and read only by toString; they stay -1 when setPoints renumbers
     * equal ids.
     */
    private int mStartId = -1;
    private int mEndId = -1;

    // порядковый вес
    public int mWeight = 0;

    private long mBonePictureId = NO_PICTURE;

    public boolean mDeleted = false;

    EditEdge() {
    }

    /**
     * Refuses to clone an edge whose points belong to a unit. Otherwise the copy gets copies of
     * both points from EditPoint.copy, which leaves the owning unit unset, plus the picture id and
     * weight; mDeleted stays false.
     */
    @Override
    protected EditEdge clone() throws CloneNotSupportedException {
        super.clone();
        if (mStart.getOwnUnit() != null || mEnd.getOwnUnit() != null) throw new CloneNotSupportedException();
        EditEdge ee = new EditEdge();
        EditPoint start = mStart.copy();
        EditPoint end = mEnd.copy();
        ee.setBonePictureId(getBonePictureId());
        ee.mWeight = mWeight;
        ee.setPoints(start, end);

        return ee;
    }

    public boolean doesPointBelong(EditPoint p) {
        return mStart == p || mEnd == p;
    }

    /**
     * Two edges are equal when their start ids match and their end ids match, whatever the
     * coordinates; hashCode follows the same ids.
     */
    @Override
    public boolean equals(Object o) {
        EditEdge other = (EditEdge) o;
        return this.mStart.mId == other.mStart.mId &&
                this.mEnd.mId == other.mEnd.mId;
    }

    private float getAngleRadians() {
        return (float) MathUtils.getAngle(mStart.x, mStart.y, mEnd.x, mEnd.y);
    }

    public float getAngle() {
        return (float) Math.toDegrees(getAngleRadians());
    }

    public long getBonePictureId() {
        return mBonePictureId;
    }

    /**
     * RectF.set keeps the corners as given, so the two unions sort them. Start (10,5) and end
     * (2,8) give left 10 and right 2 after set; union(10,5) then makes right 10, and union(2,8)
     * makes left 2.
     */
    public RectF getBoundingBox() {
        final RectF rect = new RectF();
        rect.set(mStart.x, mStart.y, mEnd.x, mEnd.y);
        rect.union(mStart.x, mStart.y);
        rect.union(mEnd.x, mEnd.y);
        return rect;
    }

    public float getLength() {
        float dX = mStart.x - mEnd.x;
        float dY = mStart.y - mEnd.y;
        return (float) Math.hypot(dX, dY);
    }

    /**
     * Depth of the start point below the base, so an edge leaving the base has proximity 0.
     */
    public int getProximity() {
        return mStart.getProximity();
    }

    public int getWeight() {
        return mWeight;
    }

    public boolean hasNoPicture() {
        return mBonePictureId == NO_PICTURE;
    }

    @Override
    public int hashCode() {
        // Start id 2 and end id 5 give 2 + 5 * 537 = 2687.
        return mStart.mId + mEnd.mId * 537;
    }

    /**
     * True when the start is not the base and has no parent point set.
     */
    public boolean isFree() {
        return !mStart.isBase() && mStart.getParent() == null;
    }

    /**
     * Translates the whole bone so its start lands on (absX, absY); the end keeps its offset from
     * the start.
     */
    public void move(float absX, float absY) {
        float xDelt = absX - mStart.x;
        float yDelt = absY - mStart.y;

        mStart.x += xDelt;
        mStart.y += yDelt;

        mEnd.x += xDelt;
        mEnd.y += yDelt;
    }

    public void moveBy(float deltX, float deltY) {
        mStart.x += deltX;
        mStart.y += deltY;

        mEnd.x += deltX;
        mEnd.y += deltY;
    }

    public void moveEndPoint(float x, float y) {
        EditPoint end = mEnd;
        EditPoint start = mStart;
        // The call is ignored when the target is within 1 px of the start on both axes, as no
        // reliable angle can be taken from such a point.
        if (Math.abs(start.x - x) < 1 && Math.abs(start.y - y) < 1) {
            return;
        }
        // Rotation in degrees that turns the current start-to-end direction into the
        // start-to-target direction. The end is then rotated about the start, so the bone keeps
        // its length and only turns toward the target.
        float angle = (float) (Math.toDegrees(MathUtils.getAngle(start.x, start.y, x, y)) - Math.toDegrees(MathUtils
                .getAngle(start.x, start.y, end.x, end.y)));
        float was = (float) Math.hypot(end.x - start.x, end.y - start.y);
        float becomes = (float) Math.hypot(x - start.x, y - start.y);

        // Shared helper matrix, so it is reset before use.
        Matrix m = GeneralMatrixUtils.auxMatrix();
        m.reset();
        m.setRotate(angle, start.x, start.y);
        float[] pts = new float[]{end.x, end.y};
        m.mapPoints(pts);
        end.x = pts[0];
        end.y = pts[1];
    }

    public void setBonePictureId(long id) {
        mBonePictureId = id;
    }

    public void setLength(float newLen) {
        float dX = mEnd.x - mStart.x;
        float dY = mEnd.y - mStart.y;

        // Scale factor for the start-to-end vector; the start stays put, and the current length
        // must be nonzero.
        float k = newLen / getLength();

        mEnd.x = mStart.x + dX * k;
        mEnd.y = mStart.y + dY * k;
    }

    public void setPoints(EditPoint startPoint, EditPoint endPoint) {
        mStart = startPoint;
        mEnd = endPoint;

        // When both ids are equal, the points are renumbered 0 and 1 and the recorded ids are left
        // untouched.
        if (mStart.mId == mEnd.mId) {
            mStart.mId = 0;
            mEnd.mId = 1;
        } else {
            mStartId = mStart.mId;
            mEndId = mEnd.mId;
        }
    }

    public void setWeight(int weight) {
        mWeight = weight;
    }

    @Override
    public String toString() {
        return "Edge: [" + mStartId + ", " + mEndId + "]  weight " + mWeight;
    }

}
