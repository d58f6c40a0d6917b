/*
 * Edits one BezierCurve held by a BezierCommand in response to touch events. handleDown decides
 * what the finger hit (an anchor, a control of the selected anchor, a catchable stretch of curve,
 * or the inside of a closed shape) and stores it in mDraggingHandler or mDraggingShape. handleMove
 * then applies each finger delta to that target, and handleUp adds a pending new point, may close
 * the curve, and refreshes handlers and path. A double tap splits the curve near the tap or
 * toggles an anchor between sharp and smooth. setCommand must run first, since most methods return
 * early while mCommand is null, and edits go through commitUndo to mUndoWriter first.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.tools.drawers.BezierCurveDrawer;
import ru.prinoto.stickman.editor2.tools.points.BezierControl;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.DraggablePoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.utils.Constants;
import ru.prinoto.stickman.editor2.utils.MathUtils;
import ru.prinoto.stickman.editor2.vector.CommandsManager;
import ru.prinoto.stickman.editor2.vector.kurwa.ISingleUndoWriter;

public class BezierTool extends BaseTool {
    /**
     * Style given to every curve built by createNewCommand; these statics are not final, so
     * changing them affects curves created afterwards.
     */
    public static int DEFAULT_FILL_COLOR = Color.parseColor("#CA7AFF");
    public static int DEFAULT_STROKE_COLOR = Color.parseColor("#FFCC00");
    public static float DEFAULT_STROKE_WIDTH = 20.0F;

    /**
     * In makeSmooth a control closer than this to its anchor counts as collapsed, and the
     * neighbouring anchor is used for direction instead.
     */
    private static final float CTRL_THRESHOLD = 15.0F;
    /**
     * A double tap splits the curve only when the closest point on the curve lies within this
     * distance of the tap.
     */
    private static final float SPLIT_RADIUS = 100.0F;
    /**
     * Length that makeSmooth gives to both new handles.
     */
    private static final float DEFAULT_HANDLER_LENGTH = 80.0F;
    /**
     * Largest distance between down and up for the pending candidate to become a real point; a
     * longer drag discards it.
     */
    private static final float SET_CREATE_POINT_THRESHOLD = 15.0F;

    /**
     * Anchor whose controls can be grabbed; handleDown ignores controls of any other anchor, and
     * its mId is passed to drawPoints as the highlighted point.
     */
    private BezierPoint mSelectedPoint;

    protected BezierCurve mCurve;

    /**
     * When true, draw overwrites the curve's own fill, stroke width and stroke colour on every
     * frame, so the stored style changes too.
     */
    public boolean mSingleCurveMode = false;

    public boolean mAllowCatchingCurves = true;
    public boolean mAllowMoving = true;
    public boolean mAllowClosing = true;

    /**
     * Scale passed to hit testing and to point drawing; the default of 1 leaves hit areas
     * unscaled.
     */
    public IScaleProvider mScaleProvider = () -> 1f;

    /**
     * The default writer throws IllegalStateException, so commitUndo on a non-empty curve fails
     * until a real writer is assigned.
     */
    public ISingleUndoWriter mUndoWriter = (ISingleUndoWriter) curve -> {
        throw new IllegalStateException();
    };

    /**
     * Point created on a down over empty space of an open curve in initial drawing mode; handleUp
     * adds it or drops it and always clears this field.
     */
    private BezierPoint mCandidate;

    @Override
    public BaseCommand createNewCommand() {
        BezierCommand c = new BezierCommand(new BezierCurve(DEFAULT_FILL_COLOR,
            DEFAULT_STROKE_COLOR, DEFAULT_STROKE_WIDTH));
        setCommand(c);
        return c;
    }

    @Override
    public void commitNewCommand() {
        if (mCommand != null) {
            CommandsManager.sInstance.commitCommand(mCommand);
        }
    }

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.BEZIER;
    }

    public BezierPoint getSelectedPoint() {
        return mSelectedPoint;
    }

    /**
     * mCurve is replaced only when the command carries a curve, so a null command keeps the
     * previous curve, while the selection is always cleared.
     */
    public void setCommand(BezierCommand command) {
        mCommand = command;
        if (mCommand != null && mCommand.mCurve != null) {
            mCurve = command.mCurve;
        }
        mSelectedPoint = null;
    }

    @Override
    public void draw(Canvas canvas) {
        // mCurve is not null-checked here; this relies on a non-null mCommand having set mCurve
        // through setCommand.
        if (mCommand == null || mCurve.isEmpty()) {
            return;
        }

        if (mDrawShape) {
            if (mSingleCurveMode) {
                mCurve.mFillColor = Color.TRANSPARENT;
                mCurve.mStrokeWidth = 10.0F;
                mCurve.mStrokeColor = Constants.VAR_SPEED_BEZIER_COLOR;
            }
            BezierCurveDrawer.drawPath(mCurve, canvas);
        }

        if (mDrawControls) {
            // -1 tells drawPoints that no anchor is highlighted.
            int selected = mSelectedPoint == null ? -1 : mSelectedPoint.mId;
            BezierCurveDrawer.drawPoints(mCurve, canvas, true, selected, mScaleProvider);
        }
    }

    /**
     * Unlike draw(Canvas), this ignores mCommand, mDrawShape and mDrawControls and uses the
     * caller's highlighted id.
     */
    public void draw(@Nonnull Canvas canvas, int selected) {
        BezierCurveDrawer.drawPath(mCurve, canvas);
        BezierCurveDrawer.drawPoints(mCurve, canvas, true, selected, mScaleProvider);
    }

    /**
     * Writes the current curve to the undo writer
     */
    @Override
    public boolean commitUndo() {
        // Empty or missing curves are not recorded and the call reports false.
        if (mCurve != null && !mCurve.isEmpty()) {
            mUndoWriter.commit(mCurve);
            return true;
        }
        return false;
    }

    @Override
    public TouchDownResult handleDown(PointF e) {
        if (mCommand == null) {
            return BezierTouchDownResult.empty();
        }

        // The bounding box stays hidden for the whole gesture; handleUp shows it again.
        setBBVisible(false);
        mLastX = e.x;
        mLastY = e.y;

        boolean isBezierPoint = false;
        boolean isBezierControlPoint = false;

        // find a point it the curve
        PointHandler candidateHandler = mCurve.findHandlerAtPoint2(e, mScaleProvider).orNull();
        if (candidateHandler != null && DraggablePoint.TYPE.BEZIER.is(candidateHandler.getPoint())) {
            isBezierPoint = true;
        }

        if (!Constants.NO_CONTROL_POINTS) {
            if (candidateHandler != null && candidateHandler.getPoint().getType() ==
                    DraggablePoint.TYPE.CONTROL) {
                isBezierControlPoint = true;
            }

            // A control belongs to the gesture only if its master is the selected anchor;
            // otherwise the hit is dropped so the tap can still catch the curve below.
            if (isBezierControlPoint && ((BezierControl) candidateHandler.getPoint()).getMaster() != mSelectedPoint) {
                candidateHandler = null;
                isBezierControlPoint = false;
            }
        }

        // and if not found, a curve
        boolean isCatchedCurve = false;
        if (candidateHandler == null) {
            candidateHandler = mCurve.catchCurve(e);
            if (candidateHandler != null) {
                isCatchedCurve = true;
            }
        }

        if (isCatchedCurve || isBezierPoint || isBezierControlPoint) {
            mDraggingHandler = candidateHandler;
            mDraggingShape = false;

            // Snapshot is taken before any drag, so one undo restores the state from before the
            // gesture.
            commitUndo();

            if (isBezierPoint) {
                mSelectedPoint = candidateHandler == null ? null
                        : (BezierPoint) candidateHandler.getPoint();
                return BezierTouchDownResult.fromBezier(mSelectedPoint == null ? -1 : mSelectedPoint.mId);
            } else if (isBezierControlPoint) {
                mSelectedPoint = ((BezierControl) candidateHandler.getPoint()).getMaster();
                return BezierTouchDownResult.fromControl(mSelectedPoint.mId);
            } else {
                // With catching disabled the result is still INTERACTIVE, but with no handler
                // handleMove moves nothing.
                mDraggingHandler = mAllowCatchingCurves ? mDraggingHandler : null;
                mSelectedPoint = null;
                return BezierTouchDownResult.from(BezierTouchDownResult.TYPE.INTERACTIVE);
            }
        } else {
            // On an open curve only a candidate point can start; on a closed curve a touch inside
            // drags the whole shape if moving is allowed.
            if (!mCurve.isClosed()) {
                // create a candidate handler
                if (mCommand.mInitialDrawingMode) {
                    mCandidate = new BezierPoint(e);
                    return BezierTouchDownResult.from(BezierTouchDownResult.TYPE.BEZIER);
                }
                return BezierTouchDownResult.empty();
            } else {
                if (mAllowMoving && containsExact(e.x, e.y)) {
                    commitUndo();
                    mSelectedPoint = null;
                    mDraggingShape = true;
                    mDraggingHandler = null;
                    return BezierTouchDownResult.from(BezierTouchDownResult.TYPE.ENTIRE_SHAPE);
                }
                return BezierTouchDownResult.empty();
            }
        }
    }

    @Override
    public boolean handleMove(PointF e) {
        if (mCommand == null) {
            return false;
        } else if (mLastX == Float.MIN_VALUE && mLastY == Float.MIN_VALUE) {
            mLastX = e.x;
            mLastY = e.y;
            return true;
        }

        if (mDraggingHandler != null) {
            float dx = e.x - mLastX;
            float dy = e.y - mLastY;
            // A pinned axis zeroes that part of the delta, so the point slides along the other
            // axis only.
            dx = mDraggingHandler.getPoint().mXPinned ? 0 : dx;
            dy = mDraggingHandler.getPoint().mYPinned ? 0 : dy;
            mCurve.moveHandler(mDraggingHandler, dx, dy);
        } else if (mDraggingShape) {
            float dx = e.x - mLastX;
            float dy = e.y - mLastY;
            mCurve.shiftBy(dx, dy);
        }
        // Deltas are incremental: each move is measured from the previous move, not from the down
        // point.
        mLastX = e.x;
        mLastY = e.y;
        return true;
    }

    @Override
    public boolean handleUp(PointF e) {
        if (mCommand == null) {
            return false;
        }

        setBBVisible(true);
        mDraggingShape = false;
        mLastX = Float.MIN_VALUE;
        mLastY = Float.MIN_VALUE;
        mLastAngle = -Double.MIN_VALUE;

        if (mCandidate != null) {
            // Down at (100,100) and up at (110,105) gives about 11.2, under 15, so the point is
            // added; up at (120,100) gives 20 and the point is discarded.
            if (mCandidate.distanceTo(e) < SET_CREATE_POINT_THRESHOLD) {
                commitUndo();
                mCurve.mPoints.add(mCandidate);
            }
            mCandidate = null;
            mCurve.updateHandlers();
            mCurve.updatePath(true);
            return true;
        }

        boolean closed = false;
        if (mDraggingHandler != null && mDraggingHandler.getPoint().getType() ==
                DraggablePoint.TYPE.BEZIER) {

            // maybe it's moment to close the curve?
            closed = maybeClose((BezierPoint) mDraggingHandler.getPoint());
        }
        if (closed) {
            mSelectedPoint = null;
        }
        mDraggingHandler = null;

        mCurve.updateHandlers();
        mCurve.updatePath(true);

        return true;
    }

    public boolean maybeClose(BezierPoint p) {
        // Closing needs an open curve, a dragged end anchor and both ends near each other;
        // joinPoints merges the ends before the curve is marked closed.
        boolean isBorderPoint = p == mCurve.getFirstPoint() || p == mCurve.getLastPoint();
        if (!mCurve.isClosed() && isBorderPoint && mCurve.areClose(mCurve.getLastPoint(),
                mCurve.getFirstPoint())) {
            commitUndo();
            mCurve.joinPoints(mCurve.getFirstPoint(), mCurve.getLastPoint());
            mCurve.setClosed(true);
            return true;
        }
        return false;
    }

    @Override
    public void onDoubleTap(PointF e) {
        if (mCommand == null) {
            return;
        }

        // The undo snapshot is written even when the tap ends up changing nothing.
        commitUndo();

        PointHandler candidateHandler = mCurve.findHandlerAtPoint(e, mScaleProvider).orNull();
        // A miss or an INTERACTIVE hit is treated as a split request at the closest curve
        // position.
        if (candidateHandler == null || candidateHandler.getPoint().getType() ==
                DraggablePoint.TYPE.INTERACTIVE) {
            // then it's probably a position to split at
            BezierCurve.Position splitPosition = mCurve.findClosestPosition(e);
            if (splitPosition != null && MathUtils.getLength(splitPosition.point, e) <= SPLIT_RADIUS) {
                mCurve.splitAt(splitPosition.segment, splitPosition.t);
                mCurve.updatePath(true);
            }
            return;
        }

        // Anchors toggle between sharp and smooth, while a control is reset instead; both are
        // skipped when smoothing is disabled.
        if (candidateHandler.getPoint().getType() == DraggablePoint.TYPE.BEZIER && !Constants.NO_SMOOTHING) {
            BezierPoint bp = (BezierPoint) candidateHandler.getPoint();
            smoothSharpPoint(mCurve, bp);
        } else if (candidateHandler.getPoint().getType() == DraggablePoint.TYPE.CONTROL
                && !Constants.NO_SMOOTHING) {
            BezierControl c = (BezierControl) candidateHandler.getPoint();
            c.reset();
        }
    }

    /**
     * Toggles: a sharp anchor gets handles built by makeSmooth, any other anchor has its handles
     * collapsed.
     */
    public static void smoothSharpPoint(@Nonnull BezierCurve curve, @Nonnull BezierPoint point) {
        if (point.isSharp()) {
            makeSmooth(curve, point);
        } else {
            makeSharp(curve, point);
        }
    }

    /**
     * Both controls are placed on the anchor, giving zero-length handles, which makeSmooth later
     * sees as shorter than CTRL_THRESHOLD.
     */
    private static void makeSharp(@Nonnull BezierCurve curve, @Nonnull BezierPoint point) {
        point.mControl1.set(point.x, point.y);
        point.mControl2.set(point.x, point.y);
        curve.updatePath(true);
    }

    private static void makeSmooth(@Nonnull BezierCurve curve, @Nonnull BezierPoint point) {
        Matrix m = new Matrix();

        // use the controls, or the neighbour points when the controls are too short
        DraggablePoint p1 = point.mControl1.getLength() < CTRL_THRESHOLD ? curve.getPreviousPoint(point) :
                point.mControl1;
        // When no neighbour is returned, the opposite end of the curve stands in, so end anchors
        // still get a direction.
        p1 = p1 == null ? curve.getLastPoint() : p1;
        DraggablePoint p2 = point.mControl2.getLength() < CTRL_THRESHOLD ? curve.getNextPoint(point) :
                point.mControl2;
        p2 = p2 == null ? curve.getFirstPoint() : p2;

        float[] v1 = new float[] { p1.x - point.x, p1.y - point.y };
        float[] v2 = new float[] { p2.x - point.x, p2.y - point.y };
        // Half the sum of the two directions bisects the angle at the anchor: anchor (0,0), p1
        // (-10,0), p2 (0,10) gives (-5,5), scaled to length 80 as about (-56.6,56.6).
        float[] hvector = new float[] { (v1[0] + v2[0]) / 2, (v1[1] + v2[1]) / 2 };

        // normalize handler vector
        float hlength = MathUtils.getLength(0, 0, hvector[0], hvector[1]);
        // The sum is zero when the neighbours lie exactly opposite, e.g. v1 (-10,0) and v2 (10,0);
        // then (-v1y, v1x) = (0,-10) is used.
        if (hlength == 0) {
            // opposite neighbours: use a vector perpendicular to the line through them
            hvector[0] = -v1[1];
            hvector[1] = v1[0];
            hlength = MathUtils.getLength(0, 0, hvector[0], hvector[1]);
        }
        hvector[0] = hvector[0] / hlength * DEFAULT_HANDLER_LENGTH;
        hvector[1] = hvector[1] / hlength * DEFAULT_HANDLER_LENGTH;

        // find actual perpendicular vectors
        float[] cl1vec = new float[] { hvector[0], hvector[1] };
        m.reset();
        // Rotating the bisector by +90 and -90 degrees gives two opposite handle vectors along the
        // tangent: (-56.6,56.6) becomes (-56.6,-56.6) and (56.6,56.6).
        m.postRotate(90);
        m.mapPoints(cl1vec);

        float[] cl2vec = new float[] { hvector[0], hvector[1] };
        m.reset();
        m.postRotate(-90);
        m.mapPoints(cl2vec);

        // The handle making less than 90 degrees with the direction to p1 goes to control1:
        // (-10,0) against (-56.6,-56.6) is 45 degrees, so control1 takes cl1vec.
        boolean prevCurveLeft = Math.toDegrees(MathUtils.getAngleBetweenVector(new float[] { p1.x -
                point.x, p1.y - point.y }, cl1vec)) < 90.0;

        if (prevCurveLeft) {
            point.mControl1.set(point.x + cl1vec[0], point.y + cl1vec[1]);
            point.mControl2.set(point.x + cl2vec[0], point.y + cl2vec[1]);
        } else {
            point.mControl1.set(point.x + cl2vec[0], point.y + cl2vec[1]);
            point.mControl2.set(point.x + cl1vec[0], point.y + cl1vec[1]);
        }

        curve.updatePath(true);
    }

    @Override
    public void resetState() {
        // After this, draw and the touch handlers return early until a command is set again.
        super.resetState();

        mSelectedPoint = null;
        mCommand = null;
        mCurve = null;
        mCandidate = null;
    }

    @Override
    public void resetInternalState() {
        // The command is detached first, then the curve it owned is cleared through the still-held
        // mCurve reference.
        stopEditCommand();
        mCurve.clear();
    }

    @Override
    public void startEditCommand(BaseCommand command) {
        // Any command that is not a BezierCommand makes this cast throw ClassCastException.
        setCommand((BezierCommand) command);
    }

    @Override
    public void stopEditCommand() {
        mCommand = null;
    }

    @Override
    public boolean containsExact(float x, float y) {
        return mCurve.containsExact(x, y);
    }
}
