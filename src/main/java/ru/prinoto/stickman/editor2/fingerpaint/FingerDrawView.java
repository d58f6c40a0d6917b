/*
 * Custom view for finger painting on the presenter's current frame. One finger is mapped through
 * mInverse, shifted up by mBrushOffset, into canvas units; onDown and onMove build a command for
 * the current mode, and onUp adds it to the frame after saving undo state. Two fingers go to
 * onMultitouch. Committed commands are pre-rendered into mLayer through mMatrix, and onDraw stacks
 * paper, onion, layer, the shape in progress, the bone guide and the cursor. mInverse must be
 * refreshed after every change to mMatrix, and mLayer re-rendered after any change to the matrix
 * or the commands.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lansatro.commons.utils.ScrProps;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.events.NewColorEvent;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.fingerpaint.commands.EraseCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.ICommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.fingerpaint.model.BonePainterPresenter;
import ru.prinoto.stickman.editor2.fingerpaint.model.PictureFrame;
import ru.prinoto.stickman.editor2.skeleton.Onion;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.kurwa.KurwaActivity;

/**
 * Canvas of the finger painter. Shows the commands of the presenter's current frame through a
 * view matrix and turns one-finger gestures into commands of the current DRAW_MODE. Two fingers
 * pan and zoom the view; in MOVE mode they rotate and scale the drawing instead.
 * <p>
 * Commands are kept in canvas units. For a bone picture the bone runs from the origin to
 * (scaled edge length, 0); for a background the canvas is the screen.
 */
public class FingerDrawView extends View {

    private static final String TAG = "FingerDrawView";

    /**
     * Largest distance in pixels between the finger and the point it draws.
     */
    public static final int MAX_BRUSH_OFFSET = 150;

    /**
     * Position argument for every drawCommands and draw call in this view; all placement comes
     * from the matrix applied to the canvas.
     */
    private static final float[] ORIGIN = new float[]{0, 0};

    /**
     * Alpha out of 255 for the onion bitmap, so the neighbouring picture shows only faintly under
     * the drawing.
     */
    private static final int ONION_ALPHA = 90;

    /**
     * Until it is set, touches are refused and only paper is drawn; onPresenterSet must be called
     * once it holds the picture.
     */
    public BonePainterPresenter mPresenter;

    /**
     * Chooses the command that onDown, onMove and onUp build; MOVE, CPICKER and TEMP_EDITOR build
     * no shape.
     */
    public FingerPaint.DRAW_MODE mMode = FingerPaint.DRAW_MODE.BRUSH;

    /**
     * Brush paint as set by the activity: colour, alpha and stroke width. Used for previews.
     */
    public Paint mPaint = new Paint();

    /**
     * Only the RGB part is used, because drawingColor replaces the alpha with mBrushOpacity.
     */
    public int mBrushColor = Color.BLACK;

    /**
     * 0..255.
     */
    public int mBrushOpacity = 255;

    /**
     * Width in canvas units; on screen it is multiplied by viewScale, as the demo wave and cursor
     * ring show.
     */
    public int mBrushWidth = 10;

    /**
     * Pixels between the finger and the drawn point, upwards.
     */
    public int mBrushOffset = 0;

    /**
     * When true, onDraw adds a sample wave in the middle of the view.
     */
    public boolean mDrawDemoLine = false;

    /**
     * Caption above the demo wave; null draws no caption.
     */
    public String mDemoText;

    /**
     * Paper colour in background mode. getBgResult turns it into a full-canvas rectangle, and
     * takeOverBackgroundCommand reads it back from one.
     */
    private int mBgColor = Color.WHITE;

    /**
     * Shown only outside background mode and only when it has a bitmap.
     */
    @Nullable
    private Onion mOnion;

    /**
     * Maps canvas units to view pixels; the initial fit, pan and zoom all live here.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * Used to map touches back into canvas units, so it must be inverted again after each change
     * to mMatrix.
     */
    private final Matrix mInverse = new Matrix();
    /**
     * False until resetMatrix has run on a view with a size; while false, onSizeChanged refits
     * instead of shifting.
     */
    private boolean mMatrixSet = false;

    /**
     * Committed commands of the current frame, rendered through mMatrix.
     */
    private Bitmap mLayer;
    /**
     * Created with mLayer in onSizeChanged, so both are null before the first size.
     */
    private Canvas mLayerCanvas;

    /**
     * Layer plus the eraser in progress.
     */
    private Bitmap mWork;
    private Canvas mWorkCanvas;

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mOnionPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Translucent dark grey for the bone line and its end circles.
     */
    private final Paint mGuidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBgPaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // gesture in progress
    @Nullable
    private BezierCurve mCurve;
    /**
     * Command of the current one-finger gesture; drawn live by onDraw and added to the frame only
     * by a valid lift.
     */
    @Nullable
    private ICommand mCommand;
    /**
     * Canvas point of ACTION_DOWN; null means no gesture, so onMove ignores moves and onUp commits
     * nothing.
     */
    private PointF mDownPoint;
    /**
     * Canvas point the finger currently draws at; a ring marks it when the brush is offset.
     */
    private PointF mCursor;
    /**
     * Set by the first multi-pointer event and cleared only when the last finger lifts, so the
     * finger left behind after a pinch draws nothing.
     */
    private boolean mMultitouch;
    /**
     * Reset on ACTION_DOWN, so a MOVE gesture saves one undo state however many events it has.
     */
    private boolean mMoveCommitted;
    /**
     * Last screen position of the single finger or of the two-finger midpoint, used for per-event
     * deltas.
     */
    private float mLastX;
    private float mLastY;
    /**
     * Finger distance and angle in degrees at the previous two-finger event.
     */
    private float mLastDist;
    private float mLastAngle;

    /**
     * The command sent to the curve editor, replaced when the edited curve comes back.
     */
    @Nullable
    private PathCommand mEditedCommand;

    public FingerDrawView(Context context) {
        super(context);
        // Round joins and caps for the brush previews; the other paints are fixed here once.
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mOnionPaint.setAlpha(ONION_ALPHA);

        mGuidePaint.setColor(Color.argb(160, 60, 60, 60));
        mGuidePaint.setStrokeWidth(3);
        mGuidePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mTextPaint.setColor(Color.DKGRAY);
        // 18 multiplied by density, so 36 px on a density 2 screen.
        mTextPaint.setTextSize(18 * getResources().getDisplayMetrics().density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mCursorPaint.setStyle(Paint.Style.STROKE);
        mCursorPaint.setColor(Color.GRAY);
        mCursorPaint.setStrokeWidth(2);
    }

    /*
     * Presenter and model
     */

    private boolean backgroundMode() {
        return mPresenter != null && mPresenter.mBackgroundMode;
    }

    @Nullable
    private PictureFrame frame() {
        // Null whenever there is no presenter, which every caller checks or guards against.
        return mPresenter == null ? null : mPresenter.currentFrame();
    }

    private int canvasWidth() {
        // Commands use screen size as canvas size. Until ScrProps knows it (0), the view size is
        // used, at least 1, so scales and bitmaps never get zero.
        return ScrProps.screenWidth > 0 ? ScrProps.screenWidth : Math.max(getWidth(), 1);
    }

    private int canvasHeight() {
        return ScrProps.screenHeight > 0 ? ScrProps.screenHeight : Math.max(getHeight(), 1);
    }

    /**
     * Called once the presenter holds the picture to edit.
     */
    public void onPresenterSet() {
        // In background mode a leading full-canvas fill is first turned back into mBgColor, then
        // the matrix is refitted. resetMatrix does nothing while the view has no size; with
        // mMatrixSet false, onSizeChanged fits later.
        if (backgroundMode()) {
            takeOverBackgroundCommand();
        }
        mMatrixSet = false;
        // A curve still at the editor is forgotten, so its result falls back to lookup by point.
        mEditedCommand = null;
        resetMatrix();
    }

    /**
     * A saved background starts with a filled rectangle over the whole canvas; its colour becomes
     * the background colour again, so saving does not stack another one on it.
     */
    private void takeOverBackgroundCommand() {
        PictureFrame frame = frame();
        if (frame == null || frame.mCommands.mList.isEmpty()) {
            return;
        }
        ICommand first = frame.mCommands.mList.getFirst();
        // Only a FILL path can be the background rectangle.
        if (!(first instanceof PathCommand) || first.mode() != FingerPaint.DRAW_MODE.FILL) {
            return;
        }
        BezierCurve curve = ((PathCommand) first).mBezierCurve;
        // read back from SVG, the closing segment repeats the first corner
        boolean fourCorners = curve.pointsCount() == 4 || (curve.pointsCount() == 5
                && curve.getFirstPoint().x == curve.getLastPoint().x && curve.getFirstPoint().y == curve.getLastPoint().y);
        // For example, five points whose last equals the first count as four corners; any other
        // count leaves the command in place.
        if (!fourCorners || !curve.isClosed()) {
            return;
        }
        RectF bb = first.boundingBox();
        // One unit of tolerance on each side. On a 1080x1920 canvas, the box must start at or
        // before (1,1) and reach at least (1079,1919).
        if (bb.left <= 1 && bb.top <= 1 && bb.right >= canvasWidth() - 1 && bb.bottom >= canvasHeight() - 1) {
            mBgColor = curve.mFillColor;
            // Only the leading command is removed; the rest of the frame is kept.
            frame.mCommands.mList.removeFirst();
        }
    }

    /**
     * The layer holds no background, so an invalidate is enough and no re-render is needed.
     */
    public void updateBgColor(int color) {
        mBgColor = color;
        invalidate();
    }

    /**
     * The onion is drawn directly in onDraw, so no re-render is needed.
     */
    public void onOnionSet(@Nullable Onion onion) {
        mOnion = onion;
        invalidate();
    }

    /**
     * Redraws everything after the frame or its bitmaps changed.
     */
    public void fullRedraw() {
        // mLayer caches the commands, so an invalidate alone would redraw the stale layer.
        renderLayer();
        invalidate();
    }

    /**
     * The current frame's commands were replaced or changed outside the view.
     */
    public void onCommandsUpdated() {
        // The preview is dropped first, so a half-built shape is not committed on top of the new
        // commands.
        cancelGesture();
        fullRedraw();
    }

    /**
     * Removes every command of the current frame; the previous commands go to the undo history.
     */
    public void eraseAllCommand() {
        PictureFrame frame = frame();
        if (frame == null) {
            return;
        }
        // Undo state is saved before the list is replaced, so the erase can be undone; with no
        // frame nothing is saved.
        mPresenter.commitUndoState();
        frame.setCommands(new CommandsQueue());
        onCommandsUpdated();
    }

    /**
     * The curve editor returned the curve of the command it was given at srcX, srcY.
     */
    public void onCurveEdited(float srcX, float srcY, @Nonnull BezierCurve curve) {
        PictureFrame frame = frame();
        if (frame == null) {
            return;
        }
        // The remembered command is used only while it is still in the frame's list; otherwise the
        // topmost path at the source point is searched for.
        PathCommand target = mEditedCommand != null && frame.mCommands.mList.contains(mEditedCommand)
                ? mEditedCommand : findPathCommand(new PointF(srcX, srcY));
        mEditedCommand = null;
        if (target == null) {
            Log.w(TAG, "edited curve has no command at " + srcX + " " + srcY);
            return;
        }
        mPresenter.commitUndoState();
        // The returned curve gets its path built before it goes into the existing command, so the
        // command keeps its place in the drawing order.
        curve.updatePath(true);
        target.mBezierCurve = curve;
        onCommandsUpdated();
    }

    /**
     * The picture of the current frame as a background: a copy of its commands, under them a
     * filled canvas-sized rectangle of the background colour when withBgCommand, and a rendered
     * bitmap with thumbnail when doScreenshot.
     */
    public SaveTools.Bg getBgResult(boolean doScreenshot, boolean withBgCommand) {
        SaveTools.Bg bg = new SaveTools.Bg();
        PictureFrame frame = frame();
        // With no frame the result is an empty queue, plus the rectangle when withBgCommand is
        // set.
        CommandsQueue commands = frame == null ? new CommandsQueue() : frame.mCommands.copy();

        int w = canvasWidth();
        int h = canvasHeight();

        if (withBgCommand) {
            // A canvas-sized, borderless rectangle filled with mBgColor; takeOverBackgroundCommand
            // recognises this shape when the background is opened again.
            BezierCurve rect = BezierCurve.makeRectangle(0, 0, w, h);
            rect.mFillColor = mBgColor;
            rect.mStrokeColor = mBgColor;
            rect.mStrokeWidth = 0;
            rect.updatePath(true);
            commands.mList.addFirst(new PathCommand(rect, FingerPaint.DRAW_MODE.FILL));
        }
        bg.mCommands = commands;

        if (doScreenshot) {
            Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(shot);
            // Without the rectangle command, the paper colour is painted directly so the bitmap
            // still has a background.
            if (!withBgCommand) {
                c.drawColor(mBgColor);
            }
            if (mPresenter != null) {
                mPresenter.drawer().drawCommands(c, ORIGIN, commands);
            }
            bg.mBitmap = shot;
            // Scaled so the shorter side equals THUMB_SIZE[0]. With a side of 200 and a 1080x1920
            // canvas, the scale is 0.185 and the thumb 200x355; Math.max keeps each side at least
            // 1.
            int side = SaveTools.Bg.THUMB_SIZE[0];
            float scale = side / (float) Math.min(w, h);
            bg.mThumb = Bitmap.createScaledBitmap(shot, Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)), true);
        }
        return bg;
    }

    /*
     * View matrix
     */

    private void resetMatrix() {
        // With no size there is nothing to fit; mMatrixSet stays false, so onSizeChanged fits
        // later.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        mMatrix.reset();
        if (backgroundMode() || mPresenter == null) {
            // The screen-sized canvas is fitted into the view and centred, keeping its aspect
            // ratio.
            mMatrix.setRectToRect(new RectF(0, 0, canvasWidth(), canvasHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        } else {
            // the bone takes 60% of the shorter side, centred
            float length = Math.max(mPresenter.getScaledEdgeLength(), 1f);
            // For a 1080x1600 view and edge length 300, scale = 0.6*1080/300 = 2.16. The bone is
            // 648 px long, from x = 540-324 = 216 at y = 800. The length is clamped to at least 1,
            // so there is no division by zero.
            float scale = 0.6f * Math.min(getWidth(), getHeight()) / length;
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate(getWidth() / 2f - length * scale / 2f, getHeight() / 2f);
        }
        mMatrix.invert(mInverse);
        mMatrixSet = true;
    }

    private void matrixChanged() {
        // Called after pan and zoom. mLayer holds commands already in view pixels, so it must be
        // rendered again.
        mMatrix.invert(mInverse);
        renderLayer();
        invalidate();
    }

    private float viewScale() {
        float[] v = new float[9];
        mMatrix.getValues(v);
        // The hypot of scale and skew gives the scale factor even for a rotated matrix; scale 2 at
        // 30 degrees stores 1.73 and 1.0, whose hypot is 2.
        return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
    }

    private PointF toCanvas(float x, float y) {
        float[] p = new float[]{x, y};
        mInverse.mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        // Both bitmaps match the view size and are recreated on every size change, losing their
        // content; renderLayer below refills mLayer.
        mLayer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mLayerCanvas = new Canvas(mLayer);
        mWork = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mWorkCanvas = new Canvas(mWork);
        // The first sizing, or growth from zero, refits. Later changes keep the zoom and shift by
        // half the difference, so the centre stays: widening from 1080 to 1200 moves the drawing
        // 60 px right.
        if (!mMatrixSet || oldw == 0 || oldh == 0) {
            resetMatrix();
        } else {
            mMatrix.postTranslate((w - oldw) / 2f, (h - oldh) / 2f);
            mMatrix.invert(mInverse);
        }
        renderLayer();
    }

    /*
     * Drawing
     */

    private void renderLayer() {
        if (mLayer == null) {
            return;
        }
        // Cleared first, so a missing frame leaves the layer empty.
        mLayer.eraseColor(Color.TRANSPARENT);
        PictureFrame frame = frame();
        if (frame == null) {
            return;
        }
        int save = mLayerCanvas.save();
        // Drawn through mMatrix so the layer holds view pixels and onDraw can blit it at 0,0; this
        // is why any matrix change has to re-render it.
        mLayerCanvas.concat(mMatrix);
        mPresenter.drawer().drawCommands(mLayerCanvas, ORIGIN, frame.mCommands);
        mLayerCanvas.restoreToCount(save);
    }

    private int drawingColor() {
        // Opacity is clamped to 0..255 and replaces the alpha; colour 0xFF112233 at opacity 128
        // gives 0x80112233.
        int alpha = Math.max(0, Math.min(255, mBrushOpacity));
        return (mBrushColor & 0x00FFFFFF) | (alpha << 24);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // paper
        if (backgroundMode()) {
            // The area around the screen-sized background stays dark grey, so its edge is visible
            // when zoomed out.
            canvas.drawColor(Color.DKGRAY);
            RectF bounds = new RectF(0, 0, canvasWidth(), canvasHeight());
            mMatrix.mapRect(bounds);
            mBgPaint.setColor(mBgColor);
            canvas.drawRect(bounds, mBgPaint);
        } else {
            canvas.drawColor(Color.WHITE);
        }

        // onion of a neighbouring picture, bitmap units are 1 / SCALE of canvas units
        if (mOnion != null && mOnion.bm != null && !backgroundMode()) {
            // If SCALE were 2 and xpad 10, bitmap pixel (0,0) would land at canvas x = -20 before
            // mMatrix takes it to the view.
            float s = BonePainterPresenter.SCALE;
            Matrix m = new Matrix();
            m.setScale(s, s);
            m.postTranslate(-mOnion.xpad * s, -mOnion.ypad * s);
            m.postConcat(mMatrix);
            canvas.drawBitmap(mOnion.bm, m, mOnionPaint);
        }

        // committed commands, with the eraser in progress applied
        if (mLayer != null) {
            // An eraser in progress has to act on committed pixels. The layer is copied into mWork
            // and the eraser is drawn over the copy, so mLayer stays untouched until the erase is
            // committed.
            if (mCommand instanceof EraseCommand) {
                mWork.eraseColor(Color.TRANSPARENT);
                mWorkCanvas.drawBitmap(mLayer, 0, 0, null);
                int save = mWorkCanvas.save();
                mWorkCanvas.concat(mMatrix);
                mCommand.draw(mWorkCanvas, ORIGIN);
                mWorkCanvas.restoreToCount(save);
                canvas.drawBitmap(mWork, 0, 0, mBitmapPaint);
            } else {
                canvas.drawBitmap(mLayer, 0, 0, mBitmapPaint);
            }
        }

        // shape in progress
        if (mCommand != null && !(mCommand instanceof EraseCommand)) {
            int save = canvas.save();
            canvas.concat(mMatrix);
            mCommand.draw(canvas, ORIGIN);
            canvas.restoreToCount(save);
        }

        // the bone
        if (mPresenter != null && !backgroundMode()) {
            // Guide from the canvas origin to (scaled edge length, 0), with the larger circle at
            // the origin.
            float[] bone = new float[]{0, 0, mPresenter.getScaledEdgeLength(), 0};
            mMatrix.mapPoints(bone);
            canvas.drawLine(bone[0], bone[1], bone[2], bone[3], mGuidePaint);
            canvas.drawCircle(bone[0], bone[1], 8, mGuidePaint);
            canvas.drawCircle(bone[2], bone[3], 5, mGuidePaint);
        }

        // where an offset brush draws
        if (mCursor != null && mBrushOffset > 0) {
            float[] c = new float[]{mCursor.x, mCursor.y};
            mMatrix.mapPoints(c);
            // Radius is half the on-screen brush width, but at least 4 px.
            canvas.drawCircle(c[0], c[1], Math.max(4f, mBrushWidth * viewScale() / 2f), mCursorPaint);
        }

        if (mDrawDemoLine) {
            drawDemo(canvas);
        }
    }

    /**
     * A sample wave with the current width and colour while a brush setting is being changed.
     */
    private void drawDemo(Canvas canvas) {
        // The wave spans the middle half of the view width. Its stroke is scaled by viewScale to
        // match the brush at the current zoom, and the eraser is previewed in grey.
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float half = getWidth() / 4f;
        android.graphics.Path path = new android.graphics.Path();
        path.moveTo(cx - half, cy);
        path.cubicTo(cx - half / 2, cy - half / 2, cx + half / 2, cy + half / 2, cx + half, cy);

        Paint p = new Paint(mPaint);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(mMode == FingerPaint.DRAW_MODE.ERASE ? Color.GRAY : drawingColor());
        p.setStrokeWidth(mBrushWidth * viewScale());
        canvas.drawPath(path, p);

        if (mDemoText != null) {
            canvas.drawText(mDemoText, cx, cy - half / 2 - mTextPaint.getTextSize(), mTextPaint);
        }
    }

    /*
     * Touch
     */

    private void cancelGesture() {
        // With mDownPoint cleared, later moves and the lift of the same gesture do nothing;
        // mMultitouch and mEditedCommand are left as they are.
        mCurve = null;
        mCommand = null;
        mDownPoint = null;
        mCursor = null;
    }

    /**
     * Uses pointers 0 and 1 only, so a third finger is ignored.
     */
    private static float spacing(MotionEvent e) {
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }

    private static float angle(MotionEvent e) {
        // Direction from the first finger to the second, in degrees between -180 and 180.
        return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without a presenter or frame lets the touch go to other views.
        if (mPresenter == null || frame() == null) {
            return false;
        }

        // Every event with two or more pointers goes here, including the second finger's down and
        // up.
        if (event.getPointerCount() > 1) {
            onMultitouch(event);
            return true;
        }

        if (mMultitouch) {
            // The last finger lifting, or a cancel, ends the pinch.
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                mMultitouch = false;
            }
            return true;
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                mMoveCommitted = false;
                // The touch is moved up by mBrushOffset screen pixels before mapping, so the
                // stroke appears above the finger.
                onDown(toCanvas(x, y - mBrushOffset));
                break;
            case MotionEvent.ACTION_MOVE:
                // In MOVE mode one finger drags the whole drawing by the screen delta instead of
                // extending a shape.
                if (mMode == FingerPaint.DRAW_MODE.MOVE) {
                    moveDrawing(x - mLastX, y - mLastY);
                } else {
                    onMove(toCanvas(x, y - mBrushOffset));
                }
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
                onUp(toCanvas(x, y - mBrushOffset));
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelGesture();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void onMultitouch(MotionEvent event) {
        int action = event.getActionMasked();
        // Entering multitouch or any change of finger count re-bases the midpoint, distance and
        // angle, so the next move does not jump.
        if (!mMultitouch || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // a second finger drops the shape in progress
            mMultitouch = true;
            cancelGesture();
            mLastX = (event.getX(0) + event.getX(1)) / 2;
            mLastY = (event.getY(0) + event.getY(1)) / 2;
            mLastDist = spacing(event);
            mLastAngle = angle(event);
            invalidate();
            return;
        }
        if (action != MotionEvent.ACTION_MOVE) {
            return;
        }

        float midX = (event.getX(0) + event.getX(1)) / 2;
        float midY = (event.getY(0) + event.getY(1)) / 2;
        float dist = spacing(event);
        float ang = angle(event);
        // Under 10 px apart no scaling is done, which avoids huge ratios; fingers going from 200
        // to 250 px apart scale by 1.25.
        float scale = mLastDist > 10 ? dist / mLastDist : 1f;
        float rotate = ang - mLastAngle;

        if (mMode == FingerPaint.DRAW_MODE.MOVE) {
            // One undo state for the gesture, saved before its first change; the commands are then
            // moved, rotated and scaled about the midpoint in canvas units.
            commitMoveUndo();
            CommandsQueue commands = frame().mCommands;
            PointF pivot = toCanvas(midX, midY);
            float[] pv = new float[]{pivot.x, pivot.y};
            moveDrawing(midX - mLastX, midY - mLastY);
            commands.rotateCommands(rotate, pv);
            commands.scaleCommands(scale, pv);
            renderLayer();
        } else {
            // Otherwise only the view changes: pan by the midpoint delta, then zoom about the
            // midpoint with the total scale kept within 0.1..20. At scale 19 with ratio 1.2 the
            // target is 20, a factor of 1.053.
            mMatrix.postTranslate(midX - mLastX, midY - mLastY);
            float current = viewScale();
            float target = Math.max(0.1f, Math.min(20f, current * scale));
            mMatrix.postScale(target / current, target / current, midX, midY);
            matrixChanged();
        }

        mLastX = midX;
        mLastY = midY;
        mLastDist = dist;
        mLastAngle = ang;
        invalidate();
    }

    private void commitMoveUndo() {
        if (!mMoveCommitted) {
            mPresenter.commitUndoState();
            mMoveCommitted = true;
        }
    }

    /**
     * Moves the whole drawing of the frame by a distance given in screen pixels.
     */
    private void moveDrawing(float dxScreen, float dyScreen) {
        // A zero delta returns before saving any undo state.
        if (dxScreen == 0 && dyScreen == 0) {
            return;
        }
        commitMoveUndo();
        float[] d = new float[]{dxScreen, dyScreen};
        // mapVectors ignores translation, so at view scale 2 a 10 px drag moves the commands 5
        // canvas units.
        mInverse.mapVectors(d);
        frame().mCommands.moveCommands(d[0], d[1]);
        renderLayer();
    }

    private void onDown(PointF p) {
        mDownPoint = p;
        mCursor = p;
        int color = drawingColor();
        switch (mMode) {
            case BRUSH:
                // Brush: a stroked path with no fill, in the drawing colour.
                mCurve = new BezierCurve(Color.TRANSPARENT, color, mBrushWidth);
                mCurve.addPoints(new BezierPoint(p.x, p.y));
                mCommand = new PathCommand(mCurve, FingerPaint.DRAW_MODE.BRUSH);
                break;
            case ERASE:
                // The eraser stroke is white whatever the brush colour and opacity are.
                mCurve = new BezierCurve(Color.TRANSPARENT, Color.WHITE, mBrushWidth);
                mCurve.addPoints(new BezierPoint(p.x, p.y));
                mCommand = new EraseCommand(mCurve);
                break;
            case FILL:
                // Fill: the same colour for fill and stroke, with no stroke width; onMove closes
                // the curve once it has three points.
                mCurve = new BezierCurve(color, color, 0);
                mCurve.addPoints(new BezierPoint(p.x, p.y));
                mCommand = new PathCommand(mCurve, FingerPaint.DRAW_MODE.FILL);
                break;
            case LINE:
            // Line, square and circle need a second point, so they are first built in onMove.
            case SQUARE:
            case CIRCLE:
                mCurve = null;
                mCommand = null;
                break;
            default:
                mCurve = null;
                mCommand = null;
                break;
        }
        if (mCurve != null) {
            // Builds the path now so onDraw can show the first point at once.
            mCurve.updatePath(false);
        }
    }

    private void onMove(PointF p) {
        if (mDownPoint == null) {
            return;
        }
        mCursor = p;
        int color = drawingColor();
        switch (mMode) {
            case BRUSH:
            case ERASE:
            case FILL:
                if (mCurve != null) {
                    BezierPoint last = mCurve.getLastPoint();
                    // skip samples closer than a pixel on screen
                    if (last == null || Math.hypot(last.x - p.x, last.y - p.y) * viewScale() >= 1.5f) {
                        mCurve.addPoints(new BezierPoint(p.x, p.y));
                        // Closed from three points on, so the fill preview shows an area.
                        if (mMode == FingerPaint.DRAW_MODE.FILL && mCurve.pointsCount() > 2) {
                            mCurve.setClosed(true);
                        }
                        mCurve.updatePath(false);
                    }
                }
                break;
            case LINE: {
                // Each move rebuilds the shape from the down point, replacing the previous
                // preview.
                BezierCurve line = BezierCurve.makeLine(mDownPoint.x, mDownPoint.y, p.x, p.y);
                line.mFillColor = Color.TRANSPARENT;
                line.mStrokeColor = color;
                line.mStrokeWidth = mBrushWidth;
                mCurve = line;
                mCommand = new PathCommand(line, FingerPaint.DRAW_MODE.LINE);
                break;
            }
            case SQUARE: {
                float left = Math.min(mDownPoint.x, p.x);
                float top = Math.min(mDownPoint.y, p.y);
                // Normalised, so width and height are positive whichever way the finger drags.
                BezierCurve rect = BezierCurve.makeRectangle(left, top,
                        Math.abs(p.x - mDownPoint.x), Math.abs(p.y - mDownPoint.y));
                rect.mFillColor = color;
                rect.mStrokeColor = color;
                rect.mStrokeWidth = 0;
                rect.updatePath(false);
                mCurve = rect;
                mCommand = new PathCommand(rect, FingerPaint.DRAW_MODE.SQUARE);
                break;
            }
            case CIRCLE: {
                // The drag distance is the radius; a drag of (30, 40) gives r = 50 and a size of
                // 100.
                float r = (float) Math.hypot(p.x - mDownPoint.x, p.y - mDownPoint.y);
                BezierCurve oval = BezierCurve.makeOval(mDownPoint.x, mDownPoint.y - r, 2 * r);
                oval.mFillColor = color;
                oval.mStrokeColor = color;
                oval.mStrokeWidth = 0;
                oval.updatePath(false);
                mCurve = oval;
                mCommand = new PathCommand(oval, FingerPaint.DRAW_MODE.CIRCLE);
                break;
            }
            default:
                break;
        }
    }

    private void onUp(PointF p) {
        // Without a down point nothing is committed.
        if (mDownPoint == null && mMode != FingerPaint.DRAW_MODE.MOVE) {
            cancelGesture();
            return;
        }
        switch (mMode) {
            case BRUSH:
            case ERASE:
                if (mCurve != null) {
                    if (mCurve.pointsCount() == 1) {
                        // a tap leaves a dot
                        BezierPoint only = mCurve.getFirstPoint();
                        // Half a unit to the right gives the stroke a length, so its round caps
                        // draw as a dot.
                        mCurve.addPoints(new BezierPoint(only.x + 0.5f, only.y));
                    } else if (mCurve.pointsCount() > 4) {
                        // Only strokes of more than four points are smoothed; shorter ones stay as
                        // drawn.
                        mCurve.smooth();
                    }
                    mCurve.updatePath(true);
                    commitCommand(mCommand);
                }
                break;
            case FILL:
                // A fill needs at least three points to enclose an area; fewer points are dropped.
                if (mCurve != null && mCurve.pointsCount() > 2) {
                    if (mCurve.pointsCount() > 4) {
                        mCurve.smooth();
                    }
                    mCurve.setClosed(true);
                    mCurve.updatePath(true);
                    commitCommand(mCommand);
                }
                break;
            case LINE:
            case SQUARE:
            case CIRCLE:
                // Shapes whose bounding box width plus height is 2 units or less are dropped as
                // taps, for example a 1x1 rectangle.
                if (mCurve != null && mCommand != null && mCommand.boundingBox().width() + mCommand.boundingBox().height() > 2) {
                    mCurve.updatePath(true);
                    commitCommand(mCommand);
                }
                break;
            case CPICKER:
                // The colour picker and the curve editor act only on the lift point.
                pickColor(p);
                break;
            case TEMP_EDITOR:
                editCurveAt(p);
                break;
            default:
                break;
        }
        // Runs for every mode, so no preview survives the lift.
        cancelGesture();
    }

    private void commitCommand(@Nullable ICommand command) {
        if (command == null) {
            return;
        }
        // Undo state is saved before the command is added. The layer is then re-rendered so the
        // shape stays visible after cancelGesture clears the preview.
        mPresenter.commitUndoState();
        frame().mCommands.add(command);
        renderLayer();
    }

    /**
     * The colour under the point becomes a palette colour and with it the brush colour.
     */
    private void pickColor(PointF canvasPoint) {
        if (mLayer == null) {
            return;
        }
        // mLayer holds view pixels, so the canvas point is mapped back to the view; points outside
        // the layer pick nothing.
        float[] s = new float[]{canvasPoint.x, canvasPoint.y};
        mMatrix.mapPoints(s);
        int x = (int) s[0];
        int y = (int) s[1];
        if (x < 0 || y < 0 || x >= mLayer.getWidth() || y >= mLayer.getHeight()) {
            return;
        }
        int color = mLayer.getPixel(x, y);
        // A transparent pixel has no drawing under it: a bone picture picks nothing, while
        // background mode picks the paper colour.
        if (Color.alpha(color) == 0) {
            if (!backgroundMode()) {
                return;
            }
            color = mBgColor;
        }
        // Posted fully opaque whatever the pixel's alpha was.
        EventBus.getDefault().post(new NewColorEvent(color | 0xFF000000));
    }

    @Nullable
    private PathCommand findPathCommand(PointF p) {
        PictureFrame frame = frame();
        if (frame == null) {
            return null;
        }
        List<ICommand> list = frame.mCommands.mList;
        // The first pass, from the topmost command down, looks for an exact hit on a path.
        for (Iterator<ICommand> it = frame.mCommands.mList.descendingIterator(); it.hasNext(); ) {
            ICommand c = it.next();
            if (c instanceof PathCommand && ((PathCommand) c).containsExact(p)) {
                return (PathCommand) c;
            }
        }
        // Only when no exact hit was found, the topmost path whose bounding box holds the point is
        // taken.
        for (int i = list.size() - 1; i >= 0; i--) {
            ICommand c = list.get(i);
            if (c instanceof PathCommand && c.boundingBox().contains(p.x, p.y)) {
                return (PathCommand) c;
            }
        }
        return null;
    }

    /**
     * Opens the curve under the point in the curve editor; the result comes back to
     * FingerPaint, which hands it to onCurveEdited.
     */
    private void editCurveAt(PointF p) {
        PathCommand command = findPathCommand(p);
        // Nothing is opened when no path is under the point, or when its curve is trivial.
        if (command == null || command.mBezierCurve.isTrivial()) {
            return;
        }
        try {
            // Only this one command is serialised. The lift point travels with it and comes back
            // as srcX and srcY.
            String svg = SVGSerializer.serialize(new CommandsQueue(command));
            Intent intent = new Intent(getContext(), KurwaActivity.class);
            intent.putExtra("svg", svg);
            intent.putExtra("srcX", p.x);
            intent.putExtra("srcY", p.y);
            // Remembered so onCurveEdited replaces exactly this command while it is still in the
            // frame.
            mEditedCommand = command;
            // the curve editor works with the shared Bezier tool
            ToolsManager.setTool(ToolsManager.TOOL.BEZIER);
            // startActivityForResult needs an Activity context; otherwise only a warning is logged
            // and mEditedCommand stays set.
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).startActivityForResult(intent, FingerPaint.REQUEST_KURWA);
            } else {
                Log.w(TAG, "no activity to start the curve editor");
            }
        } catch (Exception e) {
            // Any error while serialising or starting the editor is logged and the tap ends
            // quietly.
            Log.e(TAG, "editCurveAt", e);
        }
    }
}
