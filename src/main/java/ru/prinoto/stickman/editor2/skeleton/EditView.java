/*
 * Keeps one matrix, mViewMatrix, that maps unit coordinates to view pixels; panning and pinch zoom
 * only change this matrix and never the unit. Pictures are drawn through the matrix, while bones,
 * points and the split guide are mapped by hand so that they keep their screen size. Touch
 * handling spreads one gesture over several events through the mDown/mLast/mMoved/mDraggingPoint
 * fields, which each ACTION_DOWN resets. Every change to the unit first writes one undo snapshot
 * per gesture and sets mTweaked. Selection changes go to mModel and to the SelectedCallback, and
 * either of them may be absent.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.lansatro.commons.utils.ScrProps;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.editor2.skeleton.model.EditEdge;
import ru.prinoto.stickman.editor2.skeleton.model.EditPoint;
import ru.prinoto.stickman.editor2.skeleton.model.EditUnit;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;
import skeletonmodel.BoneGeometry;
import skeletonmodel.SplitTarget;

/**
 * Shows the unit of {@link UnitDrawingScene}: the bone pictures along their edges, then the bones
 * and points on top. A touch on a point selects it, dragging moves it together with the points
 * below it (the base point drags the whole unit). A drag on empty space pans the view, two fingers
 * zoom it, a tap on empty space drops the selection. In bone-create hold mode a tap on empty space
 * adds a bone from the selected point (or the base) to there. While a split guide is shown, a drag
 * moves the guide along its bone.
 */
public class EditView extends View implements SplitTarget {

    /**
     * select() calls this for each newly chosen point; resetSelection() calls onUnselected even
     * when nothing was selected.
     */
    public interface SelectedCallback {
        void onSelected(EditPoint picked);

        void onUnselected();
    }

    private static final int BG_COLOR = Color.rgb(235, 235, 235);
    private static final int BONE_COLOR = Color.rgb(220, 40, 40);
    private static final int ACTIVE_BONE_COLOR = Color.rgb(40, 120, 255);
    private static final int BASE_POINT_COLOR = Color.rgb(20, 160, 20);
    private static final int HINT_COLOR = Color.argb(140, 255, 200, 0);

    /**
     * onScale clamps to these limits by recomputing the factor; e.g. zoom 7 and pinch factor 1.5
     * give a target of 8, so the factor applied is 8/7.
     */
    private static final float MIN_ZOOM = 0.25f, MAX_ZOOM = 8f;

    /**
     * Bitmaps-only mode: the skeleton is kept as it is, only its pictures change.
     */
    public boolean mEditBitmapsOnly = false;

    /**
     * Set once the skeleton has been changed here.
     */
    public boolean mTweaked = false;

    /**
     * May stay null; each notification checks it first.
     */
    public SkeletonViewModel mModel;

    private SelectedCallback mSelectedCallback;

    public EditPoint selectedPoint;

    /**
     * The split guide on the selected point's bone, or null when no split is under way.
     */
    public BoneGeometry splitGuide;

    /**
     * Set once the user has dragged the split guide.
     */
    public boolean splitGuideMoved = false;

    /**
     * When on, ACTION_DOWN away from any point adds a new point and edge instead of starting a
     * pan.
     */
    private boolean mBoneCreateHold = false;

    /**
     * Draws a hint circle of the touch radius around every point, showing where a touch will hit
     * it.
     */
    private boolean mShowVacantPoints = false;

    /**
     * Unit coordinates to view coordinates.
     */
    private final Matrix mViewMatrix = new Matrix();
    /**
     * Scratch matrix that toUnit refills from mViewMatrix on each call.
     */
    private final Matrix mInverse = new Matrix();

    /**
     * Set when centring was asked for before layout; onSizeChanged then carries it out.
     */
    private boolean mCenterPending = false;

    private final Paint mBonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * These sizes are in view pixels, so they stay the same on screen at any zoom.
     */
    private final float mPointRadius = ScrProps.scale(6f);
    private final float mTouchRadius = ScrProps.scale(24f);
    /**
     * A single-finger movement shorter than this is still a tap.
     */
    private final float mTouchSlop = ScrProps.scale(6f);

    private ScaleGestureDetector mScaleDetector;

    private float mDownX, mDownY;
    private float mLastX, mLastY;
    private boolean mMoved = false;
    private boolean mDraggingPoint = false;
    /**
     * Keeps a gesture to one undo snapshot, shared by the bone creation on down and the drag that
     * follows.
     */
    private boolean mUndoWritten = false;
    /**
     * Stays set from the second finger until the next ACTION_DOWN, so lifting one finger does not
     * resume a drag or a pan.
     */
    private boolean mMultitouch = false;

    public EditView(Context context) {
        super(context);
        init(context);
    }

    public EditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mBonePaint.setStyle(Paint.Style.STROKE);
        mBonePaint.setStrokeCap(Paint.Cap.ROUND);
        mPointPaint.setStyle(Paint.Style.FILL);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = currentZoom();
                float factor = detector.getScaleFactor();
                float target = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, current * factor));
                factor = target / current;
                // Scaling about the focus point keeps the spot under the fingers in place.
                mViewMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });
    }

    /**
     * Read from the scene on every call, so a unit replaced in the scene is used from the next
     * draw or touch onward.
     */
    public EditUnit unit() {
        return UnitDrawingScene.getInstance().unit();
    }

    public void setOnSelectedCallback(SelectedCallback callback) {
        mSelectedCallback = callback;
    }

    @Nullable
    public EditPoint getSelectedPoint() {
        return selectedPoint;
    }

    /**
     * The edge ending at the selected point; null for none or for the base point.
     */
    @Nullable
    public EditEdge getActiveEdge() {
        // Kept on the unit; select() sets it and resetSelection() clears it.
        return unit().mActiveEdge;
    }

    public void redraw() {
        invalidate();
    }

    public void setBoneCreateHoldMode(boolean on) {
        mBoneCreateHold = on;
    }

    /**
     * After points were removed from the unit: the selection is gone with them.
     */
    public void onPointsChanged() {
        mTweaked = true;
        resetSelection();
    }

    /**
     * Splits the selected point's bone where the guide is.
     */
    @Override
    public void split(BoneGeometry guide) {
        // No selection, or a point with no edge above it, means there is nothing to split.
        EditEdge edge = selectedPoint == null ? null : unit().getUpperEdgeOf(selectedPoint);
        if (edge == null || mEditBitmapsOnly) {
            return;
        }
        // The snapshot is taken before splitEdge so that undo brings back the unsplit bone.
        UnitDrawingScene.getInstance().writeUndo();
        EditPoint middle = unit().splitEdge(edge, guide.t);
        mTweaked = true;
        // The new middle point becomes the selection and so the active edge's end.
        select(middle);
    }

    public void toggleVacantPoints(boolean show) {
        mShowVacantPoints = show;
        invalidate();
    }

    /**
     * Drops the selection, e.g. after an undo replaced the points.
     */
    public void resetSelection() {
        if (selectedPoint != null) {
            selectedPoint.setSelected(false);
        }
        selectedPoint = null;
        // Cleared together with the selection, so drawSkeleton stops highlighting the bone.
        unit().mActiveEdge = null;
        if (mModel != null) {
            mModel.onPointUnselected();
        }
        if (mSelectedCallback != null) {
            mSelectedCallback.onUnselected();
        }
        invalidate();
    }

    private void select(@Nonnull EditPoint point) {
        if (selectedPoint != null) {
            selectedPoint.setSelected(false);
        }
        selectedPoint = point;
        point.setSelected(true);
        // Recomputed on each selection; the bone ending at the new point is drawn in the active
        // colour.
        unit().mActiveEdge = unit().getUpperEdgeOf(point);
        if (mModel != null) {
            mModel.onPointUpdated(point.getId());
        }
        if (mSelectedCallback != null) {
            mSelectedCallback.onSelected(point);
        }
        invalidate();
    }

    /**
     * Deletes the selected point with everything below it. The base point stays.
     */
    public void deleteSelected() {
        EditPoint sel = selectedPoint;
        // The base point is never deleted, and nothing is deleted in bitmaps-only mode.
        if (sel == null || sel.isBase() || mEditBitmapsOnly) {
            return;
        }
        UnitDrawingScene.getInstance().writeUndo();
        unit().deletePoint(sel);
        mTweaked = true;
        resetSelection();
    }

    /**
     * Puts the middle of the unit into the middle of the view, keeping the zoom. Before the view
     * has its size this waits until it has.
     */
    public void moveUnitToCenter() {
        if (getWidth() == 0 || getHeight() == 0) {
            mCenterPending = true;
            return;
        }
        mCenterPending = false;
        // With no points, unitBounds is an empty rect at the origin, so the origin is centred.
        RectF bounds = unitBounds();
        float[] center = {bounds.centerX(), bounds.centerY()};
        mViewMatrix.mapPoints(center);
        // Only a translation is added, so the zoom stays. E.g. a 1000x800 view with the unit
        // centre mapped to (300, 200) is shifted by (200, 200).
        mViewMatrix.postTranslate(getWidth() / 2f - center[0], getHeight() / 2f - center[1]);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero old sizes mean the first layout, which always centres the unit once.
        if (mCenterPending || (oldw == 0 && oldh == 0)) {
            moveUnitToCenter();
        }
    }

    private RectF unitBounds() {
        RectF r = null;
        for (EditPoint p : unit().mPoints) {
            if (r == null) {
                r = new RectF(p.x, p.y, p.x, p.y);
            } else {
                r.union(p.x, p.y);
            }
        }
        // An empty unit yields an empty rect at the origin rather than null.
        return r == null ? new RectF() : r;
    }

    private float currentZoom() {
        float[] v = new float[9];
        mViewMatrix.getValues(v);
        // The length of the mapped x unit vector: with scale 2 and no rotation, hypot(2, 0) = 2.
        return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
    }

    /**
     * The unit drawn into a square bitmap of the given size, its pictures (or its bones where there
     * are none) fitted into it. Callers may run this off the main thread.
     */
    public Bitmap makeThumb(int size) {
        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        RectF bounds = contentBounds();
        // Leaves 5% of the size free on each side.
        float margin = size * 0.05f;
        float w = Math.max(bounds.width(), 1);
        // At least 1, so a unit with no extent (e.g. a single point) does not divide by zero.
        float h = Math.max(bounds.height(), 1);
        // Fits the larger side. E.g. size 200 (margin 10) and bounds 360x180 give min(180/360,
        // 180/180) = 0.5.
        float scale = Math.min((size - 2 * margin) / w, (size - 2 * margin) / h);

        Matrix m = new Matrix();
        // Moves the bounds centre to the origin, scales, then puts it at the bitmap centre.
        m.setTranslate(-bounds.centerX(), -bounds.centerY());
        m.postScale(scale, scale);
        m.postTranslate(size / 2f, size / 2f);
        canvas.setMatrix(m);

        // The final true draws edges without a picture as lines, whose stroke is scaled by the
        // canvas matrix along with the pictures.
        drawPictures(canvas, EditEdge.NO_PICTURE, true);
        return bm;
    }

    /**
     * Bounds of what a thumb shows: each picture's rotated frame, or the bone for edges without
     * one.
     */
    private RectF contentBounds() {
        // Starts from the point bounds, so points and bone-only edges are covered too.
        RectF res = unitBounds();
        IBonePictureCache cache = UnitDrawingScene.getInstance().getPictureCache();
        for (EditEdge edge : unit().mEdges) {
            if (edge.hasNoPicture()) {
                continue;
            }
            DisplayFrame frame = cache.getFrontFrame(edge.getBonePictureId());
            if (frame == null || frame.bitmap == null) {
                continue;
            }
            RectF r = new RectF(0, 0, frame.bitmap.getWidth(), frame.bitmap.getHeight());
            // mapRect gives the axis-aligned box around the rotated picture rectangle.
            pictureMatrix(edge, frame, new Matrix()).mapRect(r);
            res.union(r);
        }
        return res;
    }

    /**
     * Draws the pictures of the unit in unit coordinates onto the canvas as it is set up by the
     * caller, leaving out the edges showing <code>skipPictureId</code>.
     */
    public void drawUnit(Canvas canvas, long skipPictureId) {
        drawPictures(canvas, skipPictureId, false);
    }

    /**
     * Overwrites m and returns it. The pad offset puts bitmap pixel (xpad, ypad) on the bone
     * start, and the bitmap is then turned by the edge angle in degrees about that start.
     */
    private static Matrix pictureMatrix(@Nonnull EditEdge edge, @Nonnull DisplayFrame frame, @Nonnull Matrix m) {
        m.setTranslate(-frame.xpad, -frame.ypad);
        m.postRotate(edge.getAngle());
        m.postTranslate(edge.mStart.x, edge.mStart.y);
        return m;
    }

    private void drawPictures(@Nonnull Canvas canvas, long skipPictureId, boolean bonesWithoutPictures) {
        IBonePictureCache cache = UnitDrawingScene.getInstance().getPictureCache();
        // One matrix is reused for all edges; drawBitmap uses it before the next edge overwrites
        // it.
        Matrix m = new Matrix();
        Paint linePaint = null;
        if (bonesWithoutPictures) {
            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            linePaint.setColor(BONE_COLOR);
            linePaint.setStrokeWidth(ScrProps.scale(3f));
        }
        // Edges are drawn in list order, so later edges cover earlier ones.
        for (EditEdge edge : unit().mEdges) {
            if (edge.hasNoPicture()) {
                if (linePaint != null) {
                    canvas.drawLine(edge.mStart.x, edge.mStart.y, edge.mEnd.x, edge.mEnd.y, linePaint);
                }
                continue;
            }
            if (edge.getBonePictureId() == skipPictureId) {
                continue;
            }
            DisplayFrame frame = cache.getFrontFrame(edge.getBonePictureId());
            // An edge whose frame or bitmap is not available is left out without an error.
            if (frame == null || frame.bitmap == null) {
                continue;
            }
            canvas.drawBitmap(frame.bitmap, pictureMatrix(edge, frame, m), mBitmapPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BG_COLOR);

        // Only the pictures use the view matrix; the restore leaves the skeleton and guide to be
        // mapped by hand.
        canvas.save();
        canvas.concat(mViewMatrix);
        drawPictures(canvas, EditEdge.NO_PICTURE, false);
        canvas.restore();

        drawSkeleton(canvas);

        if (splitGuide != null) {
            float[] cut = splitGuide.cutLine();
            // Maps the guide from unit to view coordinates in place, so its width stays fixed on
            // screen.
            mViewMatrix.mapPoints(cut);
            mBonePaint.setColor(HINT_COLOR);
            mBonePaint.setStrokeWidth(ScrProps.scale(4f));
            canvas.drawLine(cut[0], cut[1], cut[2], cut[3], mBonePaint);
        }
    }

    /**
     * Bones and points in view coordinates, so they keep their size at any zoom.
     */
    private void drawSkeleton(@Nonnull Canvas canvas) {
        EditUnit unit = unit();
        float[] pts = new float[4];

        // Set again on each frame because the split guide leaves mBonePaint at a wider stroke.
        mBonePaint.setStrokeWidth(ScrProps.scale(2f));
        for (EditEdge edge : unit.mEdges) {
            pts[0] = edge.mStart.x;
            pts[1] = edge.mStart.y;
            pts[2] = edge.mEnd.x;
            pts[3] = edge.mEnd.y;
            mViewMatrix.mapPoints(pts);
            mBonePaint.setColor(edge == unit.mActiveEdge ? ACTIVE_BONE_COLOR : BONE_COLOR);
            canvas.drawLine(pts[0], pts[1], pts[2], pts[3], mBonePaint);
        }

        for (EditPoint point : unit.mPoints) {
            pts[0] = point.x;
            pts[1] = point.y;
            // Maps only the first coordinate pair; the other slots of pts are left alone.
            mViewMatrix.mapPoints(pts, 0, pts, 0, 1);

            if (mShowVacantPoints) {
                mPointPaint.setColor(HINT_COLOR);
                canvas.drawCircle(pts[0], pts[1], mTouchRadius, mPointPaint);
            }

            int color = point.isBase() ? BASE_POINT_COLOR : BONE_COLOR;
            if (point == selectedPoint) {
                color = ACTIVE_BONE_COLOR;
                // A translucent halo 2.5 times the point radius marks the selection.
                mPointPaint.setColor(Color.argb(80, Color.red(color), Color.green(color), Color.blue(color)));
                canvas.drawCircle(pts[0], pts[1], mPointRadius * 2.5f, mPointPaint);
            }
            mPointPaint.setColor(color);
            canvas.drawCircle(pts[0], pts[1], mPointRadius, mPointPaint);

            // A white inner dot marks fixed points and the point named "head".
            if (point.mFixed || "head".equals(point.mSemanticName)) {
                mPointPaint.setColor(Color.WHITE);
                canvas.drawCircle(pts[0], pts[1], mPointRadius / 2.5f, mPointPaint);
            }
        }
    }

    private float[] toUnit(float x, float y) {
        // Inverted again on each call because panning and zooming change mViewMatrix between
        // events.
        mViewMatrix.invert(mInverse);
        float[] p = {x, y};
        mInverse.mapPoints(p);
        return p;
    }

    /**
     * The point closest to the touch within the touch radius; null if there is none.
     */
    @Nullable
    private EditPoint findPointAt(float viewX, float viewY) {
        float[] pts = new float[2];
        EditPoint found = null;
        // Starting from the touch radius admits only points within it; with <=, the later point in
        // the list wins a tie.
        float best = mTouchRadius;
        for (EditPoint point : unit().mPoints) {
            pts[0] = point.x;
            pts[1] = point.y;
            mViewMatrix.mapPoints(pts);
            float d = (float) Math.hypot(pts[0] - viewX, pts[1] - viewY);
            if (d <= best) {
                best = d;
                found = point;
            }
        }
        return found;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector gets every event first, so pinching works whatever the switch below does.
        mScaleDetector.onTouchEvent(event);

        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mMoved = false;
                mMultitouch = false;
                mUndoWritten = false;
                // While a split guide is shown, a touch only starts a guide drag and no point is
                // hit-tested.
                if (splitGuide != null) {
                    mDraggingPoint = false;
                    return true;
                }
                EditPoint hit = findPointAt(x, y);
                if (hit == null && mBoneCreateHold && !mEditBitmapsOnly) {
                    EditPoint from = selectedPoint != null ? selectedPoint : unit().getBasePoint();
                    UnitDrawingScene.getInstance().writeUndo();
                    // Marks the gesture as recorded, so the drag of the new point does not
                    // snapshot again.
                    mUndoWritten = true;
                    EditPoint added = unit().addPointWithEdge(from);
                    float[] to = toUnit(x, y);
                    unit().move(added, to[0], to[1]);
                    mTweaked = true;
                    // The new point is then selected and dragged like a touched one.
                    hit = added;
                }
                mDraggingPoint = hit != null;
                // Touching the point already selected keeps it, with no new notifications.
                if (hit != null && hit != selectedPoint) {
                    select(hit);
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                mMultitouch = true;
                // A second finger ends any point drag for the rest of the gesture.
                mDraggingPoint = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (mMultitouch || event.getPointerCount() > 1) {
                    return true;
                }
                // Until the slop is first exceeded, moves are ignored; after that every move
                // counts.
                if (!mMoved && Math.hypot(x - mDownX, y - mDownY) < mTouchSlop) {
                    return true;
                }
                mMoved = true;
                if (splitGuide != null) {
                    float[] to = toUnit(x, y);
                    splitGuide.moveTo(to[0], to[1]);
                    splitGuideMoved = true;
                } else if (mDraggingPoint && selectedPoint != null && !mEditBitmapsOnly) {
                    dragSelected(x, y);
                } else {
                    // Pans by the change since the last event, in view pixels.
                    mViewMatrix.postTranslate(x - mLastX, y - mLastY);
                }
                // Updated only after dragSelected, which reads the previous position for
                // base-point drags.
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
                // Only a plain tap on empty space drops the selection; a tap on a point sets
                // mDraggingPoint and keeps it.
                if (!mMoved && !mMultitouch && !mDraggingPoint && selectedPoint != null && splitGuide == null) {
                    resetSelection();
                }
                mDraggingPoint = false;
                // Called on every lift, including after drags, so click listeners see each gesture
                // end.
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps the selection and whatever was already moved.
                mDraggingPoint = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void dragSelected(float viewX, float viewY) {
        EditPoint point = selectedPoint;
        // The first actual move of a gesture takes the snapshot, so a touch without movement
        // leaves no undo entry.
        if (!mUndoWritten) {
            UnitDrawingScene.getInstance().writeUndo();
            mUndoWritten = true;
        }
        float[] to = toUnit(viewX, viewY);
        if (point.isBase()) {
            // The base point moves the whole unit by the change since the last event in unit
            // coordinates. E.g. a touch moving 10 view pixels at zoom 2 moves the unit by 5.
            float[] from = toUnit(mLastX, mLastY);
            unit().moveWhole(to[0] - from[0], to[1] - from[1]);
        } else {
            unit().move(point, to[0], to[1]);
        }
        mTweaked = true;
        if (mModel != null) {
            mModel.onPointUpdated(point.getId());
        }
    }
}
