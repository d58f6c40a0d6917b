package ru.prinoto.stickman.features.editor.widgets.presenters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.common.base.Optional;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.GraphicUtils;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.FeatureFlags;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.drawers.DefaultSkeletonDrawer;
import ru.prinoto.stickman.units.drawers.Drawers;
import ru.prinoto.stickman.units.drawers.frame.FrameDrawer;

/**
 * Draws the presenter's frame: background, grid, the pane around the scene, onion skins, units,
 * skeletons, the camera rectangle and the transforming handlers. What is drawn follows the
 * presenter's DrawingConfig. Paints and paths are reused, so one drawer must not draw from two
 * threads at once.
 */
public class StickmanViewDrawer {

    private static final int PANE_COLOR = Color.parseColor("#e7e7e7");
    private static final int BOUND_FRAME_COLOR = Color.parseColor("#919191");
    private static final int HIGHLIGHT_COLOR = Color.parseColor("#1c5ea3");
    private static final int CAMERA_GRAY_COLOR = Color.parseColor("#555555");
    private static final int PANE_ALPHA = 220;
    private static final float PANE_EXTENT = 4086;

    /**
     * Thumbnails are the scene at a quarter and at half of its size.
     */
    private static final float THUMB_SCALE = 0.25f;
    private static final float PREVIEW_SCALE = 0.5f;

    private SVPresenter mPresenter;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mViewportPath = new Path();
    private final PaintFlagsDrawFilter mPaintFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
    private final DefaultSkeletonDrawer mSkeletonDrawer = new DefaultSkeletonDrawer();

    public StickmanViewDrawer(@Nonnull SVPresenter presenter) {
        mPresenter = presenter;
    }

    public StickmanViewDrawer setPresenter(@Nonnull SVPresenter presenter) {
        mPresenter = presenter;
        return this;
    }

    /**
     * Draws onto a view's canvas, through the pan and zoom of the presenter.
     */
    public void draw(@Nonnull Canvas canvas) {
        Frame frame = mPresenter.frame();
        if (frame == null) {
            return;
        }

        DrawingConfig conf = mPresenter.getDrawingConfig();

        // The canvas may come with the view's own offset, and the drawers set absolute matrices,
        // so the offset is kept under the scene matrix.
        Matrix base = canvas.getMatrix();
        Matrix viewMatrix = new Matrix();
        mPresenter.navigablePresenter().getMatrix(viewMatrix, null);
        viewMatrix.postConcat(base);

        canvas.setDrawFilter(mPaintFilter);

        if (!conf.mIsPreview && !conf.mClipMovieArea && !conf.mTransparentPane) {
            canvas.drawColor(PANE_COLOR);
        }

        drawFrame(mPresenter, frame, canvas, viewMatrix, conf.mIsPreview, conf.mApplyCamera,
                conf.mClipMovieArea, mPresenter.navigablePresenter().scale());

        if (conf.mBoldBoundFrame) {
            canvas.save();
            canvas.setMatrix(viewMatrix);
            drawBound(canvas, frame, true, false);
            canvas.restore();
        }
    }

    /**
     * Draws the current frame the way the movie shows it, with its camera and nothing of the
     * editor, into the top-left corner of the bitmap, the scene scaled by scale.
     */
    public void drawFrameOn(@Nonnull Bitmap bitmap, float scale) {
        drawMovieFrame(mPresenter, mPresenter.frame(), bitmap, scale);
    }

    /**
     * A new bitmap of the scene size times scale showing the given frame as the movie does.
     */
    public Bitmap screenshot(@Nonnull Frame frame, float scale) {
        Scene scene = frame.getScene();
        int w = Math.max(1, Math.round(scene.mSize.w * scale));
        int h = Math.max(1, Math.round(scene.mSize.h * scale));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        SVPresenter presenter = mPresenter;
        if (frame != mPresenter.frame()) {
            presenter = SVPresenter.fromFrameFetcher(() -> frame);
            presenter.getDrawingConfig().mNoBackground = mPresenter.getDrawingConfig().mNoBackground;
        }
        drawMovieFrame(presenter, frame, bitmap, scale);
        return bitmap;
    }

    /**
     * Small thumbnail first, bigger preview second, both of the scene's current frame.
     */
    public static Bitmap[] pairOfThumbs(@Nonnull Scene scene) {
        SVPresenter presenter = SVPresenter.fromScene(scene);
        presenter.getDrawingConfig().mIsPreview = true;
        StickmanViewDrawer drawer = new StickmanViewDrawer(presenter);
        Frame frame = scene.currentFrame();
        return new Bitmap[] {
                drawer.screenshot(frame, THUMB_SCALE),
                drawer.screenshot(frame, PREVIEW_SCALE)
        };
    }

    private void drawMovieFrame(@Nonnull SVPresenter presenter, @Nonnull Frame frame,
                                @Nonnull Bitmap bitmap, float scale) {
        // JPEG and GIF frames have no alpha, so the bitmap starts white rather than transparent.
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(mPaintFilter);
        Matrix viewMatrix = new Matrix();
        viewMatrix.setScale(scale, scale);
        drawFrame(presenter, frame, canvas, viewMatrix, true, true, true, scale);
    }

    /**
     * viewMatrix maps the scene onto the canvas. With applyCamera the frame's camera goes first,
     * so units and background are seen through it while the bound stays at the movie area.
     */
    private void drawFrame(@Nonnull SVPresenter pres, @Nonnull Frame frame, @Nonnull Canvas canvas,
                           @Nonnull Matrix viewMatrix, boolean isPreview, boolean applyCamera,
                           boolean clipMovieArea, float zoom) {
        DrawingConfig conf = pres.getDrawingConfig();
        Scene scene = frame.getScene();
        StickmanApp.AppSettings settings = StickmanApp.getSettings();

        Matrix loaded = new Matrix(viewMatrix);
        if (applyCamera) {
            frame.mCameraMove.toMatrix(loaded);
            loaded.postConcat(viewMatrix);
        }

        canvas.save();
        canvas.setMatrix(viewMatrix);
        if (clipMovieArea) {
            canvas.clipRect(0, 0, scene.mSize.w, scene.mSize.h);
        }

        canvas.setMatrix(loaded);

        // background
        boolean showBg = (settings.mShowBg || isPreview) && !conf.mNoBackground && !conf.mIsItemPreview;
        if (showBg) {
            BackgroundData.BgDrawer.draw(frame.getBg(), canvas, frame.mBgMove, scene,
                    scene.getUnitLatch().has() ? GraphicUtils.sPaleFilter : null,
                    frame.mCameraMove);
        }

        if (settings.mShowGrid && !isPreview && !conf.mIsItemPreview) {
            drawGrid(canvas, scene);
        }

        if (conf.mDrawBound && !clipMovieArea) {
            canvas.save();
            canvas.setMatrix(viewMatrix);
            drawBound(canvas, frame, false, isPreview);
            canvas.restore();
            canvas.setMatrix(loaded);
        }

        FrameDrawer.FrameDrawerConfig frameConfig = new FrameDrawer.FrameDrawerConfig(loaded,
                new RectF(0, 0, scene.mSize.w, scene.mSize.h));
        frameConfig.mIsPreview = isPreview;
        frameConfig.mIsFrameSelected = !frame.isUnselected();
        frameConfig.mRestrictDrawAreaByCamera = conf.mRestrictDrawAreaByCamera;

        // onion skins lie under the units
        if (!isPreview && frame == scene.currentFrame()) {
            FrameDrawer.drawOnions(pres, canvas, frameConfig);
            canvas.setMatrix(loaded);
        }

        FrameDrawer.drawUnits(pres, canvas, frameConfig);
        canvas.setMatrix(loaded);

        if (!isPreview) {
            FrameDrawer.drawSkeletons(frame, canvas, mSkeletonDrawer, frameConfig);

            Optional<Unit> active = pres.selectionPresenter().getActiveUnit(frame);
            if (active.isPresent()) {
                mSkeletonDrawer.drawSkeleton(active.get(), canvas, true);
                if (FeatureFlags.DEBUG_DRAW_BB) {
                    Drawers.of(active.get()).drawBoundingBox(active.get(), canvas, mPaint);
                }
            }

            if (conf.mPointsDebug) {
                drawPointsDebug(canvas, frame, zoom);
            }

            if (settings.mShowCamera && !applyCamera && !frame.mCameraMove.isZero()) {
                drawCameraRectangle(canvas, frame, zoom, frame.isUnselected());
            }

            if (conf.mUseHandlers) {
                FrameDrawer.drawHandlers(pres, canvas, zoom);
            }

            drawPointer(canvas, pres, frame, zoom);
        }

        canvas.restore();
    }

    /**
     * Dims everything around the scene and, when asked, outlines it.
     *
     * @param highlight draws the outline emphasized
     */
    private void drawBound(@Nonnull Canvas canvas, @Nonnull Frame frame, boolean highlight, boolean isPreview) {
        DrawingConfig conf = mPresenter.getDrawingConfig();
        Scene scene = frame.getScene();
        float w = scene.mSize.w;
        float h = scene.mSize.h;

        if (!highlight) {
            mPaint.reset();
            mPaint.setAntiAlias(true);
            mPaint.setColor(PANE_COLOR);
            mPaint.setAlpha(PANE_ALPHA);
            mPaint.setStyle(Paint.Style.FILL);
            // Four bands around [0, w] x [0, h]: above, right, left and below.
            mViewportPath.reset();
            mViewportPath.addRect(-PANE_EXTENT, -PANE_EXTENT, PANE_EXTENT, 0, Path.Direction.CW);
            mViewportPath.addRect(w, 0, PANE_EXTENT, PANE_EXTENT, Path.Direction.CW);
            mViewportPath.addRect(-PANE_EXTENT, 0, 0, PANE_EXTENT, Path.Direction.CW);
            mViewportPath.addRect(0, h, w, PANE_EXTENT, Path.Direction.CW);
            canvas.drawPath(mViewportPath, mPaint);
            mPaint.setAlpha(255);
        }

        boolean outline = highlight || conf.mDrawBoundFrame
                || (!isPreview && BackgroundData.getBgType(frame.getBg()) == BackgroundData.BG_TYPE.BG_SOLID);
        if (outline) {
            mPaint.reset();
            mPaint.setAntiAlias(true);
            mPaint.setColor(highlight ? HIGHLIGHT_COLOR : BOUND_FRAME_COLOR);
            mPaint.setStrokeWidth(highlight ? 6 : 1);
            mPaint.setStrokeCap(Paint.Cap.SQUARE);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(0, 0, w, h, mPaint);
        }
    }

    private void drawGrid(@Nonnull Canvas canvas, @Nonnull Scene scene) {
        int baseSize = EnvUtils.isTablet() ? 20 : 10;
        float cellWidth = (float) scene.mSize.w / baseSize;
        int numRows = (int) (scene.mSize.h / cellWidth);
        int color = StickmanApp.sInstance.getResources().getColor(R.color.light_grey);

        mPaint.reset();
        mPaint.setColor(color);
        mPaint.setAlpha(100);
        mPaint.setStrokeWidth(0);
        for (int i = 1; i < baseSize; i++) {
            canvas.drawLine(i * cellWidth, 0, i * cellWidth, scene.mSize.h, mPaint);
        }
        for (int i = 1; i <= numRows; i++) {
            canvas.drawLine(0, i * cellWidth, scene.mSize.w, i * cellWidth, mPaint);
        }
        mPaint.setAlpha(255);
    }

    /**
     * Outlines the part of the scene the frame's camera shows: the scene rectangle mapped through
     * the inverse of the camera move. The stroke keeps its screen width at any zoom.
     */
    private void drawCameraRectangle(@Nonnull Canvas canvas, @Nonnull Frame frame, float zoom, boolean gray) {
        Scene scene = frame.getScene();
        Matrix inv = new Matrix();
        frame.mCameraMove.toMatrix(inv);
        inv.invert(inv);

        float[] pts = {
                0, 0,
                scene.mSize.w, 0,
                scene.mSize.w, scene.mSize.h,
                0, scene.mSize.h,
                0, 0
        };
        inv.mapPoints(pts);

        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(8 / zoom);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setPathEffect(new DashPathEffect(new float[] {10, 20}, 0));
        mPaint.setColor(gray ? CAMERA_GRAY_COLOR : HIGHLIGHT_COLOR);

        // Offsets 0 and 2 together cover all four edges of the closed outline.
        canvas.drawLines(pts, 0, 8, mPaint);
        canvas.drawLines(pts, 2, 8, mPaint);
        mPaint.setPathEffect(null);
    }

    /**
     * Marks the finger position while a point is dragged.
     */
    private void drawPointer(@Nonnull Canvas canvas, @Nonnull SVPresenter pres, @Nonnull Frame frame, float zoom) {
        SelectionPresenter selection = pres.selectionPresenter();
        PointF pointer = selection.mPointer;
        if (pointer == null || pointer.x == -Float.MAX_VALUE || !selection.capturedPoint(frame).isPresent()) {
            return;
        }
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLUE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4 / zoom);
        canvas.drawCircle(pointer.x, pointer.y, 10 / zoom, mPaint);
    }

    private void drawPointsDebug(@Nonnull Canvas canvas, @Nonnull Frame frame, float zoom) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.MAGENTA);
        mPaint.setTextSize(12 / zoom);
        for (Unit unit : frame.getUnits()) {
            for (UPoint p : unit.getPoints()) {
                canvas.drawText(String.valueOf(p.getId()), p.x, p.y, mPaint);
            }
        }
    }
}
