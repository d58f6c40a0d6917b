/*
 * Edits a scene's speed curve by showing each speed point as a Bezier point on a DrawingSurface,
 * with x at a frame bar and y encoding the speed. After the first layout, and after every touch
 * release, updateBarsAndCurve builds a one-bar-per-frame grid, redraws the curve from the
 * SpeedModifier's points and passes the grid to Bars. On release, points still ordered left to
 * right are snapped to bars and written back to the modifier before that rebuild. setScene must
 * run before the first layout, because the rebuild reads the scene.
 */
package ru.prinoto.stickman.features.effects.varspeed;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.lansatro.animation2.R;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.DrawingSurface;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.CommandsManager;
import ru.prinoto.stickman.editor2.vector.State;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.speed.SpeedModifier;
import ru.prinoto.stickman.units.speed.SpeedPoint;

public class VariableSpeedView extends FrameLayout {
    private static final String TAG = "VariableSpeedFragment";
    private BezierCurve mCurve;
    private Scene mScene;

    @BindView(R.id.surface)
    public DrawingSurface mVectorSurface;

    @BindView(R.id.varspeed)
    public Bars mBarsView;

    public boolean mTampered = false;
    public Handler onCurveChangedHandler;

    private GlobalLayoutListener mListener;

    public VariableSpeedView(Context context) {
        super(context);
        init(context);
    }

    public VariableSpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private SpeedPoint[] curveToSpeedPoints() {
        // Frame index comes from the bar within 0.1 of the point's x, which relies on snapToGrid
        // having just set x to an exact bar position. Speed comes from yToSpeed with this view's
        // height.
        SpeedPoint[] points = new SpeedPoint[mCurve.getPoints().size()];
        Preconditions.checkState(points.length > 1);
        for (int i = 0; i < mCurve.getPoints().size(); i++) {
            BezierPoint p = mCurve.getPoints().get(i);
            SpeedPoint speedPoint = new SpeedPoint(0, 1);
            for (Bars.GridPoint gp : mBarsView.getGrid()) {
                if (Math.abs(gp.barX - p.x) < 0.1f) {
                    speedPoint.index = gp.index;
                }
            }
            speedPoint.speedValue = yToSpeed(p.y, getHeight());
            points[i] = speedPoint;
        }
        return points;
    }

    private void init(@Nonnull Context ctx) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.varspeed_view, this, true);
        ButterKnife.bind(this);
        mVectorSurface.mMovingCanvas = false;
        mVectorSurface.mNoMultitouch = true;
        mVectorSurface.mDrawBackground = false;
        mVectorSurface.setLayerType(LAYER_TYPE_SOFTWARE, null);
        CommandsManager.sInstance.init();
        CommandsManager.sInstance.mNoClip = true;
        State.sInstance.initPureStack();

        mVectorSurface.mOnTouchListener = new DrawingSurface.OnTouch() {
            private boolean pointsOrderBroken() {
                for (int i = 0; i < mCurve.getPoints().size() - 1; i++) {
                    BezierPoint p1 = mCurve.getPoints().get(i);
                    BezierPoint p2 = mCurve.getPoints().get(i + 1);
                    if (p1.x > p2.x) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onUp() {
                // A point dragged past its neighbour is not stored, and the rebuild below redraws
                // the curve from the modifier's previous points.
                if (!pointsOrderBroken()) {
                    snapToGrid();
                    modifier().setPoints(curveToSpeedPoints());
                }
                updateBarsAndCurve();
                if (onCurveChangedHandler != null) {
                    onCurveChangedHandler.obtainMessage().sendToTarget();
                    mTampered = true;
                }
            }
        };
        mListener = new GlobalLayoutListener();
        // Grid and curve need a measured size for bar heights and speedToY, so building waits for
        // the first global layout.
        scheduleUpdateControls();
    }

    private void makeCurve(SpeedPoint[] points, Bars.GridPoint[] grid) {
        Log.d(TAG, "Len " + points.length);
        final CommandsManager cm = CommandsManager.sInstance;
        cm.clear();
        final BezierTool tool = (BezierTool) ToolsManager.setTool(ToolsManager.TOOL.BEZIER);
        tool.mAllowCatchingCurves = false;
        tool.mAllowMoving = false;
        tool.mAllowClosing = false;
        tool.mSingleCurveMode = true;

        mCurve = new BezierCurve();
        Preconditions.checkState(points.length > 1);
        // Each speed point is placed on its frame's bar, so sp.index must be below grid.length.
        final BezierPoint[] pp = FluentIterable.from(points).transform(new Function<SpeedPoint, BezierPoint>() {
            @Override
            public BezierPoint apply(SpeedPoint sp) {
                BezierPoint bezierPoint = new BezierPoint(grid[sp.index].barX, speedToY(sp.speedValue, getHeight()));
                return bezierPoint;
            }
        }).toArray(BezierPoint.class);
        // snapToGrid skips pinned points, so the ends keep the x they were built with.
        pp[0].mXPinned = true;
        pp[pp.length-1].mXPinned = true;
        mCurve.addPoints(pp);
        mCurve.updatePath(true);

        final BezierCommand command = new BezierCommand(mCurve);
        command.mInitialDrawingMode = false;
        cm.commitCommand(command);

        ToolsManager.getCurrentTool().startEditCommand(command);
    }

    private void snapPointToGrid(BezierPoint point, Bars.GridPoint[] grid) {
        float minDist = Float.MAX_VALUE;
        int closest = 0;
        // Distance is measured from the truncated x, and the strict comparison keeps the lower bar
        // on a tie. Example: x 74.9 becomes 74; bars at 50 and 100 are 24 and 26 away, so the
        // point snaps to 50.
        int x = (int) point.x;
        for (int i = 0; i < grid.length; i++) {
            if (Math.abs(grid[i].barX - x) < minDist) {
                minDist = Math.abs(grid[i].barX - x);
                closest = i;
            }
        }
        point.x = grid[closest].barX;
        point.mControl1.reset();
        point.mControl2.reset();
    }

    private void snapToGrid() {
        Bars.GridPoint[] grid = mBarsView.getGrid();
        // Works on the curve of the command that makeCurve started editing.
        BezierCurve curve = ToolsManager.getCurrentTool().mCommand.mCurve;
        for (BezierPoint point : curve.getPoints()) {
            if (!point.mXPinned) {
                snapPointToGrid(point, grid);
            }
        }
        curve.updatePath(true);
    }

    private void scheduleUpdateControls() {
        ViewTreeObserver vto = getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(mListener);
        }
    }

    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // Removes itself on the first call, so later layouts do not rebuild the curve.
            getViewTreeObserver().removeGlobalOnLayoutListener(this);
            updateBarsAndCurve();
        }
    };

    /**
     * Speed 1 sits at mid-height. Speeds down to 0.2 map linearly onto the top half, and speeds up
     * to 7 map onto the bottom half. Example with height 200: speed 0.6 gives 100 - 0.4/0.8*100 =
     * 50, and speed 4 gives 100 + 3/6*100 = 150.
     */
    public static float speedToY(float speed, float height) {
        float half = height / 2;
        if (speed <= 1) {
            return half - ((1 - speed) / 0.8f * half);
        } else {
            return half + ((speed - 1) / 6f * half);
        }
    }

    /**
     * Inverse of speedToY: y 50 of 200 gives d 0.5 and speed 0.6, and y 150 gives speed 4.
     */
    public static float yToSpeed(float y, float height) {
        float half = height / 2;
        float d = Math.abs((half - y) / half);
        if (y < half) {
            return 1 - d * 0.8f;
        } else {
            return 1 + d * 6;
        }
    }

    private void updateBarsAndCurve() {
        // update bars
        int nframes = mScene.getFramesNumber();
        Bars.GridPoint[] rez = new Bars.GridPoint[nframes];

        for (int i = 0; i < nframes; i++) {
            rez[i] = new Bars.GridPoint();
            rez[i].index = i;
            // Bars are SPAN (50) apart, one per frame, starting at x 0.
            rez[i].barX = i * Bars.SPAN;
        }

        float[] speeds = modifier().getFineSpeedValues(mScene.getFramesNumber());
        // Each value becomes the speed Bars shows for the step after that frame.
        for (int i = 0; i < speeds.length; i++) {
            rez[i].speed = speeds[i];
        }
        // The curve is redrawn from the modifier's stored points, not from the touched curve.
        makeCurve(modifier().mPoints, rez);
        mBarsView.setGrid(rez);
    }

    private SpeedModifier modifier() {
        return mScene.mSpeedModifier;
    }

    public void hlFrame(int index) {
        float dx = mBarsView.hlIndex(index);
        // The surface is shifted by the same delta so the curve stays aligned with the bars.
        mVectorSurface.shift(dx, 0);
        mBarsView.invalidate();
    }

    public void setScene(@Nonnull Scene scene) {
        mScene = scene;
        // An empty modifier is first reset for the scene's frame count, so the curve has points to
        // draw.
        if (scene.mSpeedModifier.isEmpty()) {
            mScene.mSpeedModifier.resetFor(mScene.getFramesNumber());
        }
    }
}
