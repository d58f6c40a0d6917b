/*
 * A custom Android View that shows a BonePaperDocument under a pan, zoom and rotate view transform
 * and turns touch input into edits. onTouchEvent picks one of several paths. A transform overlay
 * sends every event to handleTransformTouch. A floating selection is moved, scaled or rotated. Two
 * fingers pan and zoom the view. One finger becomes a stroke through addStrokePoint and
 * stampShape, or a flood fill that beginFill runs on the document's executor. screenToDocument and
 * centerOn are inverse mappings over the shared panX, panY, zoom, boneAngle and pivot, and onDraw
 * applies the same transform forward. The gesture flags carry state between events and are reset
 * whenever the document, the tool or a transparent colour would leave a stroke half-open.
 */
package ru.prinoto.stickman.editor2.bonepaper.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.RejectedExecutionException;

import kv.OnionMode;
import kv.ReferenceImage;
import kv.SelectionLayer;

import textutil.BitMath;

import n4.ViewMapper;

import nu.TransformListener;
import nu.CommitListener;
import tools.DrawTool;
import nu.ZoomListener;
import nu.TransformState;

import ou.FillSpec;
import ou.FillColor;
import ou.FillTask;
import ou.BonePaperDocument;
import ou.StrokeSnapshot;

import rk.ZoomListenerAdapter;

import ru.prinoto.stickman.editor2.bonepaper.BonePaperActivity;
import ru.prinoto.stickman.editor2.bonepaper.ui.BonePaperFramesPanel;
import ru.ZoomBarController;

import common.MathUtil;

import y.CommandCodes;

import c0.PixelStack;

import gj.StrokeSink;

import mu.EditorHost;

public class BonePaperCanvas extends View {

    /**
     * Dark-theme colours: PAPER_DARK fills the whole view in onDraw and is the base of the checker
     * tile that applyTheme builds.
     */
    public static final int PAPER_DARK = Color.rgb(43, 43, 43);
    public static final int GRID_DARK = Color.rgb(54, 54, 54);

    /**
     * The document being shown and edited; while it is null, onDraw paints only the background and
     * onTouchEvent consumes every event without acting.
     */
    public BonePaperDocument document;
    /**
     * ARGB drawing colour. An alpha of 0 never opens a non-eraser stroke in addStrokePoint, and on
     * the bucket tool it turns the fill into an erase.
     */
    public int color = 0xff000000;
    /**
     * The active tool; onTouchEvent, addStrokePoint and stampShape branch on it at every step.
     */
    public DrawTool tool = DrawTool.PEN;
    /**
     * An underlay drawn behind the document, only in REFERENCE onion mode and only when the
     * document has an anchor.
     */
    public ReferenceImage referenceImage;

    /**
     * Stroke opacity, passed to beginStroke and beginBrushFill and multiplied into the colour
     * alpha of a bucket fill.
     */
    public float opacity = 1f;

    /**
     * Width used for pen, line and the pen-closing segment; a line stamp doubles it into the path
     * stroke width.
     */
    public float brushSize = 14f;

    /**
     * Width used instead of brushSize whenever the tool is ERASER.
     */
    public float eraserSize = 14f;

    /**
     * Screen position where the pivot point lands; centerOn writes it and screenToDocument and
     * onDraw read it.
     */
    public float panX, panY;

    /**
     * View scale from document units to screen pixels, kept within 0.1 to 8 by fitToView and the
     * pinch gesture.
     */
    public float zoom = 1f;

    /**
     * View rotation in degrees about the pivot, applied in onDraw and undone in screenToDocument.
     */
    public float boneAngle;

    public static final int PAPER_LIGHT = Color.rgb(244, 244, 244);
    public static final int GRID_LIGHT = Color.rgb(208, 208, 208);
    public static final int LINE_DARK = Color.rgb(85, 85, 85);
    public static final int ACCENT_BLUE = Color.rgb(0, 191, 255);
    /**
     * Its shader is a repeating checker tile that applyTheme replaces each time the theme changes.
     */
    public final Paint checkerPaint = new Paint();

    /**
     * Outline of the document rectangle; onDraw resets its width to 1/zoom so it stays one screen
     * pixel wide at any zoom.
     */
    public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    {
        gridPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Bitmap filtering smooths the layer and overlay, which are scaled into the document
     * rectangle.
     */
    public final Paint documentPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Draws the onion-skin parts bitmap through the grey colour filter set up in the constructor.
     */
    public final Paint partsPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Onion-skin image drawn in PARTS mode at the anchor minus partsOffsetX and partsOffsetY.
     */
    public Bitmap partsBitmap;

    public float partsOffsetX, partsOffsetY;

    /**
     * True from a second finger going down until the gesture ends; while it is set, moves pan and
     * zoom and never draw.
     */
    public boolean multiTouch;

    /**
     * When set, moves are ignored until the next down or up, so a finger that stays down after a
     * pinch or a reset cannot draw.
     */
    public boolean awaitingLift;

    /**
     * Set on a single-finger down; the document stroke is not opened yet because addStrokePoint
     * waits for the finger to travel past minStart.
     */
    public boolean strokePending;

    /**
     * True once addStrokePoint has opened a stroke in the document; cancelStroke and setTool check
     * it before discarding.
     */
    public boolean strokeActive;

    /**
     * Set once the stroke has moved more than the slop from its start; ACTION_UP closes a pen
     * stroke only when it is set.
     */
    public boolean strokeMoved;

    /**
     * Down point in document coordinates without the origin, which addStrokePoint measures against
     * before it opens a stroke.
     */
    public float anchorX;

    public float anchorY;

    /**
     * Last accepted screen point, with the brush offset already applied, used for the 4 dp spacing
     * test and for smoothing.
     */
    public float lastRawX;

    public float lastRawY;

    /**
     * Previous finger distance, which spanOfOthers always keeps at 1 or more; zoom changes only
     * when both the old and new span exceed 1.
     */
    public float lastPinchSpan = 1f;

    /**
     * Screen midpoint of the fingers at the previous event; the document point under it is kept
     * under the new midpoint.
     */
    public float lastCentroidX, lastCentroidY;

    /**
     * Paint for the bone line and its two end circles.
     */
    public final Paint pivotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    {
        pivotPaint.setColor(ACCENT_BLUE);
        pivotPaint.setStrokeWidth(3f);
        pivotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * Two crosshair paints: the wider light one is drawn first and the thinner dark one over it,
     * so the cursor shows on any background.
     */
    public final Paint crosshairLight = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint crosshairDark = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reused for every crosshair draw; it is rewound each frame, so nothing is allocated per
     * frame.
     */
    public final Path crosshairPath = new Path();

    {
        float strokeDp = getResources().getDisplayMetrics().density;
        crosshairLight.setStyle(Paint.Style.STROKE);
        crosshairLight.setColor(0xE6FFFFFF);
        crosshairLight.setStrokeWidth(3f * strokeDp);
        crosshairLight.setStrokeCap(Paint.Cap.ROUND);
        crosshairDark.setStyle(Paint.Style.STROKE);
        crosshairDark.setColor(0xE0000000);
        crosshairDark.setStrokeWidth(1.5f * strokeDp);
        crosshairDark.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Whether onDraw shows the crosshair at cursorX and cursorY; it is only ever set while the
     * brush offset is above zero.
     */
    public boolean cursorVisible;

    /**
     * Crosshair position in screen pixels, already shifted up by the brush offset.
     */
    public float cursorX, cursorY;

    // current and starting stroke position in document coordinates
    public float strokeX, strokeY;

    /**
     * Start of the current gesture in document coordinates including the origin; shapes and the
     * pen-closing segment are measured from here.
     */
    public float startX, startY;

    /**
     * Chooses the background colour in onDraw; applyTheme keeps it in step with the checker and
     * grid colours.
     */
    public boolean darkTheme;

    /**
     * Reused rectangle holding 0,0 to docWidth,docHeight during onDraw.
     */
    public final RectF docBounds = new RectF();
    /**
     * Axis-aligned bounds of the visible area in document coordinates, recomputed every onDraw and
     * used for the checker and the mask layer.
     */
    public final RectF canvasBounds = new RectF();
    /**
     * Shared output array for screenToDocument; each caller reads it right away because the next
     * call overwrites it.
     */
    public final float[] scratchPoint = new float[2];
    /**
     * Maps between screen and document for the selection and transform code; its target is this
     * view, which the touch code casts back to BonePaperCanvas.
     */
    public final ViewMapper viewMapper = new ViewMapper(this, 2);

    /**
     * Both listeners are cast to EditorHost when used, so any other implementation fails with a
     * ClassCastException.
     */
    public CommitListener commitListener;
    public TransformListener transformListener;

    /**
     * While it is non-null, handleTransformTouch takes every touch event and onDraw previews the
     * layer through its matrix.
     */
    public TransformState transformOverlay;

    /**
     * A floated selection bitmap; while it is set, single-finger gestures transform it instead of
     * drawing.
     */
    public SelectionLayer floatingSelection;

    /**
     * Rotation and zoom pivot: the document anchor when there is one, otherwise the centre of the
     * document.
     */
    public final float pivotX() { return document.hasAnchor ? document.anchorX() : document.docWidth / 2f; }
    public final float pivotY() { return document.hasAnchor ? document.anchorY() : document.docHeight / 2f; }

    /**
     * Reads the brush offset preference, clamps it to 0..70 and rounds it to a multiple of 10
     * before converting from dp. A stored 34 becomes 30, which is 60 px at density 2. A stored 4
     * rounds to 0 and returns no offset.
     */
    public final float brushOffsetPx() {
        int value = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getInt("paper_draw_brush_offset", 0);
        value = Math.max(0, Math.min(70, value));
        int snapped = Math.round(value / 10f) * 10;
        snapped = Math.max(0, Math.min(70, snapped));
        if (snapped <= 0) return 0f;
        return snapped * getResources().getDisplayMetrics().density;
    }

    /**
     * With no offset the crosshair is hidden, because it would sit right under the touch point.
     */
    public final void showCursor(float x, float y) {
        if (brushOffsetPx() <= 0f) {
            hideCursor();
            return;
        }
        cursorVisible = true;
        cursorX = x;
        cursorY = y;
        invalidate();
    }

    /**
     * Invalidates only when the cursor was visible, so repeated calls cost nothing.
     */
    public final void hideCursor() {
        if (!cursorVisible) return;
        cursorVisible = false;
        invalidate();
    }

    public ZoomListener zoomListener;

    public float getZoom() { return zoom; }

    /**
     * True once fitToView has run for the current document. setBoneAngle refits only when it is
     * set, and onSizeChanged fits only when it is not.
     */
    public boolean fitted;

    /**
     * Builds a 32x32 tile of the paper colour with two 16x16 squares in the grid colour on
     * opposite corners, then repeats it as the checker background.
     */
    public final void applyTheme(boolean dark) {
        darkTheme = dark;
        int paper = dark ? PAPER_DARK : PAPER_LIGHT;
        // In the light theme the checker squares are plain white on the light paper.
        int grid = dark ? GRID_DARK : 0xffffffff;
        Bitmap tile = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        Canvas tileCanvas = new Canvas(tile);
        tileCanvas.drawColor(paper);
        Paint squares = new Paint();
        squares.setColor(grid);
        tileCanvas.drawRect(0, 0, 16, 16, squares);
        tileCanvas.drawRect(16, 16, 32, 32, squares);
        checkerPaint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        int docGrid = dark ? LINE_DARK : GRID_LIGHT;
        gridPaint.setColor(docGrid);
    }

    /**
     * Besides applying the theme, the constructor builds the grey filter for the onion-skin parts.
     */
    public BonePaperCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTheme((context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES);
        // The matrices run in turn: desaturate, scale RGB by 0.2 and alpha by 0.5, then add 102.4
        // to each channel. White comes out at 153.4 and black at 102.4, so every part shows as a
        // narrow mid-grey band at half alpha.
        ColorMatrix gray = new ColorMatrix();
        gray.setSaturation(0f);
        gray.postConcat(new ColorMatrix(new float[]{
                0.2f, 0f, 0f, 0f, 0f,
                0f, 0.2f, 0f, 0f, 0f,
                0f, 0f, 0.2f, 0f, 0f,
                0f, 0f, 0f, 0.5f, 0f
        }));
        gray.postConcat(new ColorMatrix(new float[]{
                1f, 0f, 0f, 0f, 102.4f,
                0f, 1f, 0f, 0f, 102.4f,
                0f, 0f, 1f, 0f, 102.4f,
                0f, 0f, 0f, 1f, 0f
        }));
        partsPaint.setColorFilter(new ColorMatrixColorFilter(gray));
    }

    /**
     * Only refits when the view was already fitted and has a size; otherwise the current pan and
     * zoom are kept.
     */
    public void setBoneAngle(float angle) {
        boneAngle = angle;
        if (fitted && document != null && getWidth() > 0 && getHeight() > 0) {
            fitToView();
        }
        invalidate();
    }

    /**
     * Chooses the zoom that fits the rotated document into the view less 16 dp padding on each
     * side, then centres it. At 45 degrees a 100x100 document spans about 141.4 each way, so a
     * 400x400 view at density 1 gives 368/141.4, about 2.6.
     */
    public final void fitToView() {
        float padding = getResources().getDisplayMetrics().density * 16f;
        float width = Math.max(1f, getWidth() - padding * 2f);
        float height = Math.max(1f, getHeight() - padding * 2f);
        double angle = Math.toRadians(boneAngle);
        float cos = Math.abs((float) Math.cos(angle));
        float sin = Math.abs((float) Math.sin(angle));
        float rotatedWidth = sin * document.docHeight + cos * document.docWidth;
        float rotatedHeight = cos * document.docHeight + sin * document.docWidth;
        zoom = Math.min(width / rotatedWidth, height / rotatedHeight);
        zoom = Math.max(0.1f, Math.min(8.0f, zoom));
        // With an anchor the horizontal centre is the middle of the bone line, which onDraw draws
        // from anchorX to anchorX plus spanX.
        float anchorDocX = document.hasAnchor
                ? (document.anchorX() + document.spanX + document.anchorX()) / 2f
                : document.docWidth / 2f;
        float anchorDocY = document.hasAnchor
                ? (document.anchorY() + document.anchorY()) / 2f
                : document.docHeight / 2f;
        // Puts the chosen document point at the middle of the view, using the zoom just computed.
        centerOn(anchorDocX, anchorDocY, getWidth() / 2f, getHeight() / 2f);
        fitted = true;
        // The zoom listener is assumed to be a ZoomListenerAdapter owned by a ZoomBarController;
        // the bar refreshes only while it is visible.
        if (zoomListener != null) {
            ZoomBarController bar = (ZoomBarController) ((ZoomListenerAdapter) zoomListener).owner;
            if (bar.barView.getVisibility() == View.VISIBLE) {
                bar.refresh();
            }
        }
    }

    /**
     * Rotates the offset of docX,docY from the pivot by boneAngle, scales it by zoom, and sets the
     * pan so that the point lands on targetX,targetY. It is the exact inverse of screenToDocument.
     */
    public final void centerOn(float docX, float docY, float targetX, float targetY) {
        double rad = Math.toRadians(boneAngle);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        float dx = docX - pivotX();
        float dy = docY - pivotY();
        float rx = dx * cos - dy * sin;
        float ry = dx * sin + dy * cos;
        panX = targetX - rx * zoom;
        panY = targetY - ry * zoom;
    }

    /**
     * Undoes the pan, applies the transposed rotation, divides by zoom and adds the pivot. The
     * result leaves out the document origin, so callers that work in stroke coordinates add
     * originX and originY themselves.
     */
    public final void screenToDocument(float x, float y, float[] out) {
        double rad = Math.toRadians(boneAngle);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        float dx = x - panX;
        float dy = y - panY;
        float rx = dx * cos + dy * sin;
        out[0] = pivotX() + rx / zoom;
        float ry = -dx * sin + dy * cos;
        out[1] = pivotY() + ry / zoom;
    }

    /**
     * The gesture state is cleared only when the document really changes. awaitingLift stops a
     * finger that is still down from drawing into the new document. Clearing fitted forces a refit
     * now, or in onSizeChanged if the view has no size yet.
     */
    public void setDocument(BonePaperDocument doc) {
        if (document != doc) {
            hideCursor();
            resetStrokeFlags();
            clearTransformOverlay();
            multiTouch = false;
            awaitingLift = true;
        }
        document = doc;
        fitted = false;
        if (doc != null && getWidth() > 0 && getHeight() > 0) {
            fitToView();
        }
        invalidate();
    }

    /**
     * A stroke already opened for the old tool is cancelled, and the finger must lift before it
     * can draw with the new one.
     */
    public void setTool(DrawTool value) {
        if (tool != value && (strokeActive || strokePending)) {
            cancelStroke();
            awaitingLift = true;
        }
        tool = value;
    }

    /**
     * A fully transparent colour aborts a stroke in progress, except for the eraser, which ignores
     * colour, and the bucket, for which a transparent colour means erase.
     */
    public void setColor(int value) {
        if (Color.alpha(value) == 0
                && tool != DrawTool.ERASER && tool != DrawTool.BUCKET
                && (strokeActive || strokePending)) {
            cancelStroke();
            awaitingLift = true;
        }
        color = value;
    }

    public void setOpacity(float value) {
        opacity = value;
    }

    public void setBrushSize(float value) {
        brushSize = value;
    }

    public void setEraserSize(float value) {
        eraserSize = value;
    }

    public void setCommitStrokeListener(CommitListener listener) {
        commitListener = listener;
    }

    public void setCanvasTransformListener(TransformListener listener) {
        transformListener = listener;
    }

    public void setZoomListener(ZoomListener listener) {
        zoomListener = listener;
    }

    /**
     * Chooses what onDraw puts under the document: the parts bitmap, the reference image, or
     * neither.
     */
    public OnionMode onionMode = OnionMode.PARTS;

    public void setOnionMode(OnionMode mode) {
        onionMode = mode;
        invalidate();
    }

    public void setReferenceUnderlay(ReferenceImage underlay) {
        referenceImage = underlay;
        invalidate();
    }

    /**
     * Always returns true so the view keeps receiving the whole gesture, even for events it
     * ignores.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (document == null) return true;
        if (transformOverlay != null) {
            return handleTransformTouch(event, document);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // No new gesture can start while a background fill is running.
                if (document.filling) return true;
                // A down that arrives while multiTouch is still set is swallowed until an up or
                // cancel clears it.
                if (multiTouch) return true;
                awaitingLift = false;
                if (floatingSelection != null) {
                    float px = event.getX(), py = event.getY();
                    SelectionLayer sel = floatingSelection;
                    BonePaperDocument doc = document;
                    ViewMapper vm = viewMapper;
                    float[] screenDoc = sel.tmp;
                    // Handle and pivot screen positions are refreshed first, because the view may
                    // have moved since the last draw.
                    sel.updateHandles(doc, vm);
                    // remember the transform at gesture start; moves are applied relative to it
                    sel.startOffsetX = sel.offsetX;
                    sel.startOffsetY = sel.offsetY;
                    sel.startScale = sel.scaleFactor;
                    sel.startRotation = sel.rotation;
                    float[] center = sel.center;
                    sel.dragX = center[0];
                    sel.dragY = center[1];
                    // The touch radius for handles grows with sel.scale; at a scale of 2 it is 48
                    // px.
                    float hit = sel.scale * 24f;
                    float[] pivot = sel.pivot;
                    // The rotation pivot is tested before the corners, so it wins where the two
                    // overlap.
                    if ((float) Math.hypot(px - pivot[0], py - pivot[1]) <= hit) {
                        // rotate
                        sel.mode = 4;
                        sel.dragAngle =
                                (float) Math.atan2(py - sel.dragY, px - sel.dragX);
                    } else {
                        boolean onHandle = false;
                        // handles holds the four corners as x,y pairs, hence the step of 2 up to
                        // 8.
                        for (int h = 0; h < 8; h += 2) {
                            float[] handles = sel.handles;
                            if ((float) Math.hypot(px - handles[h],
                                    py - handles[h + 1]) <= hit) {
                                onHandle = true;
                                break;
                            }
                        }
                        if (onHandle) {
                            // scale
                            sel.mode = 3;
                            // Keeping the start distance at least 1 protects the later division in
                            // the scale move.
                            sel.dragDist = Math.max(1f,
                                    (float) Math.hypot(px - sel.dragX, py - sel.dragY));
                        } else {
                            // translate
                            sel.mode = 2;
                            ((BonePaperCanvas) vm.target).screenToDocument(px, py, screenDoc);
                            // Translation is measured in document coordinates, so dragging stays
                            // true to the finger at any zoom or rotation.
                            sel.startX = screenDoc[0];
                            sel.startY = screenDoc[1];
                        }
                    }
                    invalidate();
                    return true;
                }
                // The drawing point sits brushOffsetPx above the finger, so the crosshair marks
                // where ink goes.
                float offset = brushOffsetPx();
                lastRawX = event.getX();
                lastRawY = event.getY() - offset;
                showCursor(lastRawX, lastRawY);
                float[] p = scratchPoint;
                screenToDocument(lastRawX, lastRawY, p);
                float pointX = p[0];
                float pointY = p[1];
                strokeX = document.originX + pointX;
                strokeY = document.originY + pointY;
                startX = strokeX;
                startY = strokeY;
                strokeMoved = false;
                // The bucket has no anchor, because it does its work only on ACTION_UP.
                if (tool == DrawTool.BUCKET) {
                    strokePending = true;
                    return true;
                }
                // The anchor has no origin added; addStrokePoint compares raw document points with
                // it.
                anchorX = pointX;
                anchorY = pointY;
                strokePending = true;
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // a second finger aborts any selection gesture and restores its start state
                SelectionLayer sel = floatingSelection;
                // Mode 1 is the idle state; any other mode is rolled back to the values captured
                // at the down.
                if (sel != null && sel.mode != 1) {
                    sel.offsetX = sel.startOffsetX;
                    sel.offsetY = sel.startOffsetY;
                    sel.scaleFactor = sel.startScale;
                    sel.rotation = sel.startRotation;
                    sel.mode = 1;
                }
                // Adding a finger turns the gesture into pan and zoom, so any pending or live
                // stroke is thrown away.
                cancelStroke();
                multiTouch = true;
                awaitingLift = false;
                // Passing -1 uses all pointers to set the baseline for the first pinch move.
                lastPinchSpan = spanOfOthers(event, -1);
                lastCentroidX = averageXOthers(event, -1);
                lastCentroidY = averageYOthers(event, -1);
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Going back to one finger ends the pinch, and awaitingLift keeps that finger from
                // drawing. With three or more fingers the baseline is rebuilt without the lifting
                // one, so the view does not jump.
                if (event.getPointerCount() <= 2) {
                    multiTouch = false;
                    awaitingLift = true;
                } else {
                    int lifting = event.getActionIndex();
                    lastPinchSpan = spanOfOthers(event, lifting);
                    lastCentroidX = averageXOthers(event, lifting);
                    lastCentroidY = averageYOthers(event, lifting);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (multiTouch) {
                    float[] p = scratchPoint;
                    if (event.getPointerCount() < 2) {
                        return true;
                    }
                    float span = spanOfOthers(event, -1);
                    float centroidX = averageXOthers(event, -1);
                    float centroidY = averageYOthers(event, -1);
                    // The document point under the old midpoint is found first, the zoom is scaled
                    // by the span ratio, and centerOn then puts that point under the new midpoint.
                    // A span going from 100 to 150 at zoom 1 gives zoom 1.5 about the fingers.
                    screenToDocument(lastCentroidX, lastCentroidY, p);
                    if (lastPinchSpan > 1f && span > 1f) {
                        zoom = Math.max(0.1f, Math.min(8.0f, span / lastPinchSpan * zoom));
                    }
                    centerOn(p[0], p[1], centroidX, centroidY);
                    lastPinchSpan = span;
                    lastCentroidX = centroidX;
                    lastCentroidY = centroidY;
                    invalidate();
                    // The zoom bar is refreshed only through the same cast used in fitToView, and
                    // only while it is visible.
                    if (zoomListener == null) {
                        return true;
                    }
                    ZoomBarController bar = (ZoomBarController) ((ZoomListenerAdapter) zoomListener).owner;
                    if (bar.barView.getVisibility() != View.VISIBLE) {
                        return true;
                    }
                    bar.refresh();
                    return true;
                }
                if (awaitingLift) return true;
                if (document.filling) return true;
                if (floatingSelection != null) {
                    float px = event.getX(), py = event.getY();
                    SelectionLayer sel = floatingSelection;
                    ViewMapper vm = viewMapper;
                    float[] screenDoc = sel.tmp;
                    int mode = sel.mode;
                    // In the idle mode the selection is left alone, but the view still redraws.
                    if (mode != 1) {
                        switch (CommandCodes.ordinal(mode)) {
                            // The move works out the new offset from the document-space distance
                            // since the down, added to the offset saved at the start.
                            case 1: {
                                ((BonePaperCanvas) vm.target).screenToDocument(px, py, screenDoc);
                                float dx = screenDoc[0] - sel.startX;
                                float dy = screenDoc[1] - sel.startY;
                                sel.offsetX = sel.startOffsetX + dx;
                                sel.offsetY = sel.startOffsetY + dy;
                                break;
                            }
                            // The move scales by the ratio of the current to the starting distance
                            // from the centre: going from 50 to 100 with startScale 1 asks
                            // fittedScale for 2.
                            case 2: {
                                float dist = Math.max(1f,
                                        (float) Math.hypot(px - sel.dragX, py - sel.dragY));
                                sel.scaleFactor = SelectionLayer.fittedScale(sel.bitmap,
                                        dist / sel.dragDist * sel.startScale);
                                break;
                            }
                            // The move rotates by the change in angle around the centre since the
                            // down, converted to degrees and added to the starting rotation.
                            case 3: {
                                float ang = (float) Math.toDegrees(
                                        (float) Math.atan2(py - sel.dragY, px - sel.dragX) - sel.dragAngle);
                                sel.rotation = sel.startRotation + ang;
                                break;
                            }
                        }
                    }
                    invalidate();
                    return true;
                }
                if (strokeActive && !document.hasLiveStroke()) {
                    // the live stroke was closed elsewhere: drop this gesture until the finger lifts
                    hideCursor();
                    resetStrokeFlags();
                    awaitingLift = true;
                    return true;
                }
                // Historical samples are replayed first, so a fast move keeps every point and not
                // just the last one.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addStrokePoint(event.getHistoricalX(i), event.getHistoricalY(i), false);
                }
                addStrokePoint(event.getX(), event.getY(), false);
                // Redraws only when there is something new to show: a live stroke or a moving
                // crosshair.
                if (strokeActive || cursorVisible) {
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // Only a clean single-finger gesture is finished here; after a pinch or a reset
                // the up just clears the flags below.
                if (!multiTouch && !awaitingLift) {
                    if (floatingSelection != null) {
                        floatingSelection.mode = 1;
                        invalidate();
                    } else {
                        hideCursor();
                        if (!document.filling) {
                            if (tool == DrawTool.BUCKET) {
                                if (strokePending) {
                                    // For the bucket these calls only move strokeX and strokeY to
                                    // where the finger lifted, which becomes the fill seed.
                                    for (int i = 0; i < event.getHistorySize(); i++) {
                                        addStrokePoint(event.getHistoricalX(i), event.getHistoricalY(i), false);
                                    }
                                    addStrokePoint(event.getX(), event.getY(), true);
                                    hideCursor();
                                    // A transparent colour turns the bucket into an erase fill at
                                    // full opacity.
                                    FillSpec fillSpec = Color.alpha(color) == 0
                                            ? new FillSpec(0, 1f, true)
                                            : new FillSpec(color, opacity, false);
                                    beginFill(strokeX, strokeY, fillSpec);
                                }
                            } else if (strokeActive && document.hasLiveStroke()) {
                                for (int i = 0; i < event.getHistorySize(); i++) {
                                    addStrokePoint(event.getHistoricalX(i), event.getHistoricalY(i), false);
                                }
                                addStrokePoint(event.getX(), event.getY(), true);
                                hideCursor();
                                // The slop is 24 dp turned into document units; at density 2 and
                                // zoom 2 it is 24 units.
                                float slop = getResources().getDisplayMetrics().density * 24f
                                        / Math.max(zoom, 0.01f);
                                // close a pen stroke that ends near where it started
                                if (tool == DrawTool.PEN && strokeMoved
                                        && (strokeX != startX || strokeY != startY)
                                        && Math.hypot(strokeX - startX, strokeY - startY) <= slop) {
                                    // The closing segment runs from the lift point back to the
                                    // start, using the pen colour and size.
                                    document.drawSegment(strokeX, strokeY, startX, startY,
                                            color, brushSize, false);
                                }
                                // After the stroke is committed, the host refreshes the frames
                                // panel if it is expanded, then its history, and then reports the
                                // edit.
                                document.finishStroke();
                                if (commitListener != null) {
                                    BonePaperActivity activity = ((EditorHost) commitListener).activity;
                                    BonePaperFramesPanel panel = activity.framesPanel;
                                    if (panel != null && panel.getVisibility() == View.VISIBLE) {
                                        panel.onItemsChanged();
                                    }
                                    activity.paperHistory.sync(activity.document);
                                    activity.documentChanged = true; activity.updateControls();
                                }
                            }
                        }
                        // The flags are reset on every clean up, including for a bucket tap or a
                        // stroke that never opened.
                        resetStrokeFlags();
                    }
                }
                // These two are cleared on every up, so the next down starts from a clean state.
                multiTouch = false;
                awaitingLift = false;
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled selection gesture is rolled back as on a second finger; otherwise
                // any stroke is discarded.
                if (floatingSelection != null) {
                    SelectionLayer sel = floatingSelection;
                    if (sel.mode != 1) {
                        sel.offsetX = sel.startOffsetX;
                        sel.offsetY = sel.startOffsetY;
                        sel.scaleFactor = sel.startScale;
                        sel.rotation = sel.startRotation;
                        sel.mode = 1;
                    }
                    invalidate();
                } else {
                    cancelStroke();
                }
                multiTouch = false;
                awaitingLift = false;
                return true;
            }
        }
        return true;
    }

    /**
     * Edits state.transform in document coordinates with the origin added. One finger translates,
     * two fingers scale and rotate about their midpoint, and a double tap ends the transform and
     * tells the host.
     */
    private boolean handleTransformTouch(MotionEvent event, BonePaperDocument doc) {
        TransformState state = transformOverlay;
        ViewMapper vm = viewMapper;
        Matrix transform = state.transform;
        float[] point = state.point;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Every down clears the per-gesture flags, so they describe only the current
                // gesture.
                state.pinching = false;
                state.pinchEnded = false;
                state.moved = false;
                state.multiTouch = false;
                state.downX = event.getX();
                float downY = state.downY = event.getY();
                ((BonePaperCanvas) vm.target).screenToDocument(state.downX, downY, point);
                // The last drag point is stored with the origin, matching the space that transform
                // works in.
                state.lastDocX = point[0] + doc.originX;
                state.lastDocY = point[1] + doc.originY;
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A tap is an up with no second finger, no move past the slop, and no pinch that
                // just ended.
                boolean tap = !state.multiTouch && !state.moved && !state.pinchEnded;
                state.pinching = false;
                state.pinchEnded = false;
                if (tap) {
                    long now = SystemClock.uptimeMillis();
                    float x = event.getX();
                    float y = event.getY();
                    float dx = x - state.lastTapX;
                    float dy = y - state.lastTapY;
                    long lastTap = state.lastTapTime;
                    // a double tap finishes the transform
                    if (lastTap > 0L && now - lastTap <= state.doubleTapTimeout
                            && dy * dy + dx * dx <= state.doubleTapSlop) {
                        // Clearing the time means a third tap starts a new pair instead of
                        // counting again.
                        state.lastTapTime = 0L;
                        transformOverlay = null;
                        invalidate();
                        if (transformListener != null) {
                            BonePaperActivity activity = ((EditorHost) transformListener).activity;
                            activity.actionHandler.applyTransform(state);
                        }
                        return true;
                    }
                    // This tap is remembered as the first of a possible double tap.
                    state.lastTapTime = now;
                    state.lastTapX = x;
                    state.lastTapY = y;
                } else {
                    // Any gesture that is not a tap breaks the double-tap chain.
                    state.lastTapTime = 0L;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // The pinch reads only pointers 0 and 1, even when more fingers are down.
                if (state.pinching && event.getPointerCount() >= 2) {
                    float x0 = event.getX(0);
                    float y0 = event.getY(0);
                    float x1 = event.getX(1);
                    float y1 = event.getY(1);
                    double dx = x1 - x0;
                    double dy = y1 - y0;
                    float span = Math.max(1f, (float) Math.hypot(dx, dy));
                    float angle = (float) Math.atan2(dy, dx);
                    ((BonePaperCanvas) vm.target).screenToDocument((x0 + x1) * 0.5f, (y0 + y1) * 0.5f, point);
                    float focusX = point[0] + doc.originX;
                    float focusY = point[1] + doc.originY;
                    float lastSpan = state.lastSpan;
                    if (lastSpan > 1f && span > 1f) {
                        // The total scale is kept within 0.05 to 16, and the matrix gets only the
                        // step factor. Going from scale 1 and span 100 to span 200 gives newScale
                        // 2 and factor 2.
                        float newScale = Math.max(0.05f, Math.min(16f, state.scale * (span / lastSpan)));
                        float factor = newScale / state.scale;
                        // Factors within 1e-5 of 1 are skipped, so the matrix does not pick up
                        // rounding noise.
                        if (Math.abs(factor - 1f) > 1e-05f) {
                            transform.postScale(factor, factor, focusX, focusY);
                            state.scale = newScale;
                        }
                    }
                    // wrap the angle change into [-pi, pi]
                    float delta = angle - state.lastAngle;
                    while (delta > Math.PI) {
                        // A raw change from 3.0 to -3.0 radians is -6.0, which wraps to about
                        // +0.283 so the shape turns the short way.
                        delta -= 6.2831855f;
                    }
                    while (delta < -Math.PI) {
                        delta += 6.2831855f;
                    }
                    float degrees = (float) Math.toDegrees(delta);
                    if (Math.abs(degrees) > 0.0001f) {
                        transform.postRotate(degrees, focusX, focusY);
                    }
                    state.lastSpan = span;
                    state.lastAngle = angle;
                } else if (!state.pinching && !state.pinchEnded && event.getPointerCount() == 1) {
                    float x = event.getX();
                    float y = event.getY();
                    float dx = x - state.downX;
                    float dy = y - state.downY;
                    // The test compares squared pixel distance from the down point with
                    // state.touchSlop; once it is passed, this gesture can no longer count as a
                    // tap.
                    if (dy * dy + dx * dx > state.touchSlop) {
                        state.moved = true;
                    }
                    ((BonePaperCanvas) vm.target).screenToDocument(x, y, point);
                    float docX = point[0] + doc.originX;
                    float docY = point[1] + doc.originY;
                    // Each move adds only the change since the last point, so the transform
                    // follows the finger without drifting.
                    float shiftX = docX - state.lastDocX;
                    float shiftY = docY - state.lastDocY;
                    if (shiftX != 0f || shiftY != 0f) {
                        transform.postTranslate(shiftX, shiftY);
                        state.lastDocX = docX;
                        state.lastDocY = docY;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                state.pinching = false;
                state.pinchEnded = false;
                state.lastTapTime = 0L;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                state.multiTouch = true;
                state.lastTapTime = 0L;
                if (event.getPointerCount() >= 2) {
                    state.pinching = true;
                    state.pinchEnded = false;
                    state.resetPinch(event, -1);
                }
                break;
            }
            // Dropping to one finger ends the pinch and sets pinchEnded, which blocks both
            // dragging and the tap test; with more fingers the baseline is reset without the
            // lifting one.
            case MotionEvent.ACTION_POINTER_UP: {
                if (event.getPointerCount() <= 2) {
                    state.pinching = false;
                    state.pinchEnded = true;
                } else {
                    state.resetPinch(event, event.getActionIndex());
                }
                break;
            }
        }
        // Every event redraws, because the outline and the preview follow the matrix.
        invalidate();
        return true;
    }

    /**
     * Checks that a fill at x,y (document coordinates with origin) can happen, works out its
     * colour and repeat count, and hands copies of the pixels and mask to a FillTask on the
     * document's fill executor. It returns without filling when the seed is outside, masked out,
     * or an erase on a clear pixel.
     */
    private void beginFill(float x, float y, FillSpec spec) {
        BonePaperDocument doc = document;
        // prepareEdit runs before the filling check, as it does before every other document edit
        // here.
        doc.prepareEdit();
        if (doc.filling) {
            return;
        }
        // Open strokes are committed first, so the fill sees their pixels.
        if (doc.lineStrokeOpen || doc.brushStrokeOpen || doc.maskStrokeOpen) {
            doc.finishStroke();
        }
        // the pixel buffers are at twice the document resolution
        int px = (int) Math.floor((x - doc.originX) * 2f);
        // For example, an x of 10.3 past the origin becomes pixel column 20.
        int py = (int) Math.floor((y - doc.originY) * 2f);
        int docWidth = doc.docWidth;
        int width = docWidth * 2;
        int height = doc.docHeight * 2;
        // A seed outside the doubled buffer does nothing.
        if (px < 0 || py < 0 || px >= width || py >= height) {
            return;
        }
        byte[] maskSource = doc.fillMask;
        byte[] mask;
        if (maskSource != null) {
            // The fill gets its own copy of the mask, separate from later changes to doc.fillMask.
            mask = (byte[]) maskSource.clone();
        } else {
            mask = null;
        }
        // A seed whose mask byte is zero lies outside the fillable area and is skipped.
        if (mask != null && (mask[py * width + px] & 0xff) == 0) {
            return;
        }
        // Each row holds docWidth*2 pixels of 4 bytes, which is docWidth*8 bytes.
        int stride = docWidth * 8;
        // The seed counts as opaque when the byte BitMath.index picks for it, at channel offset 3,
        // is at least 26.
        boolean opaque = (doc.pixelData[BitMath.index(px, 4, py * stride, 3)] & 0xff) >= 26;
        FillColor fillColor;
        if (spec.erase) {
            // Erasing from a seed that is not opaque would change nothing, so it stops here.
            if (!opaque) {
                return;
            }
            fillColor = null;
        } else {
            int specColor = spec.color;
            float specOpacity = spec.opacity;
            if (specOpacity <= 0f) {
                throw new IllegalStateException("BonePaperDocument fill opacity is " + specOpacity);
            }
            // The fill alpha is the colour alpha times the opacity, clamped to 0..1 and scaled to
            // 255. A solid colour at opacity 0.5 gives 127.5, which rounds to 128.
            int alpha = Math.round(Math.max(0f,
                    Math.min(1f, Color.alpha(specColor) / 255f * specOpacity)) * 255f);
            fillColor = new FillColor(Color.red(specColor), Color.green(specColor),
                    Color.blue(specColor), alpha);
        }
        // A bounded fill is a colour fill into a clear seed on an anchored document with no mask.
        // If such a seed sits on the buffer edge, the fill is reported to fillListener as leaked
        // and dropped.
        boolean bounded = doc.hasAnchor && mask == null && !spec.erase && !opaque;
        if (bounded && (px == 0 || py == 0 || px == width - 1 || py == height - 1)) {
            StrokeSink sink = doc.fillListener;
            if (sink != null) {
                sink.onFillLeaked();
            }
            return;
        }
        // count consecutive fills with the same colour
        int repeat = 0;
        // An erase follows any earlier erase; a colour fill counts only when all four channels
        // match the last one. Anything else, or no valid last fill, resets the count to 0.
        if (doc.lastFillValid && doc.lastFillErase == spec.erase) {
            if (spec.erase) {
                repeat = doc.lastFillRepeat + 1;
            } else if (fillColor != null) {
                FillColor last = doc.lastFillColor;
                if (fillColor.red == last.red && fillColor.green == last.green
                        && fillColor.blue == last.blue && fillColor.alpha == last.alpha) {
                    repeat = doc.lastFillRepeat + 1;
                }
            }
        }
        PixelStack stack = new PixelStack(4);
        byte[] pixels;
        try {
            // The task gets a full copy of the pixel data; running out of memory here is rethrown
            // through outOfMemory with the fill size.
            pixels = (byte[]) doc.pixelData.clone();
        } catch (OutOfMemoryError e) {
            throw BonePaperDocument.outOfMemory("fill copy", width, height, e);
        }
        // Each fill gets a new generation number, which goes to the task along with the rest.
        int generation = ++doc.fillGeneration;
        // filling is set before the task is queued; from then on touch down and move are ignored,
        // and the stroke edits in this class skip their work.
        doc.filling = true;
        doc.setBusy(true);
        try {
            doc.fillExecutor.execute(new FillTask(doc, pixels, mask, width, height, stride, px, py,
                    opaque, stack, bounded, generation, spec, fillColor, repeat));
        } catch (RejectedExecutionException e) {
            doc.filling = false;
            if (!doc.released) {
                doc.setBusy(false);
                throw new IllegalStateException("BonePaper fill queue rejected work", e);
            }
        }
    }

    /**
     * Returns the distance between the first two pointers other than excluded, never less than 1,
     * and 1 when fewer than two remain. With three pointers and excluded 0, pointers 1 and 2 are
     * used.
     */
    public static float spanOfOthers(MotionEvent event, int excluded) {
        if (event.getPointerCount() < 2) return 1f;
        int first = -1, second = -1;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == excluded) continue;
            if (first < 0) first = i; else { second = i; break; }
        }
        if (first < 0 || second < 0) return 1f;
        float dx = event.getX(first) - event.getX(second);
        float dy = event.getY(first) - event.getY(second);
        return Math.max(1f, (float) Math.hypot(dx, dy));
    }

    /**
     * Returns the mean x of every pointer except excluded, or 0 when none remain; averageYOthers
     * does the same for y.
     */
    public static float averageXOthers(MotionEvent event, int excluded) {
        float sum = 0f;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == excluded) continue;
            sum += event.getX(i);
            count++;
        }
        return count == 0 ? 0f : sum / count;
    }

    public static float averageYOthers(MotionEvent event, int excluded) {
        float sum = 0f;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == excluded) continue;
            sum += event.getY(i);
            count++;
        }
        return count == 0 ? 0f : sum / count;
    }

    /**
     * Clears the three stroke flags only; the document stroke is left as it is.
     */
    public final void resetStrokeFlags() {
        strokePending = false;
        strokeActive = false;
        strokeMoved = false;
    }

    /**
     * Throws away a live stroke without committing it. The path and bounds are cleared, every open
     * flag is dropped, and any snapshot taken for the stroke is restored so the pixels it already
     * wrote come back. A live stroke with none of the three open flags is treated as a broken
     * state and throws.
     */
    public final void cancelStroke() {
        hideCursor();
        if (strokeActive) {
            BonePaperDocument doc = document;
            if (doc != null && doc.hasLiveStroke()) {
                doc.prepareEdit();
                if (!doc.filling) {
                    if (!doc.lineStrokeOpen && !doc.brushStrokeOpen && !doc.maskStrokeOpen) {
                        throw new IllegalStateException("BonePaperDocument cancel with no open stroke");
                    }
                    // Emptying the path and bounds also stops onDraw from drawing the preview.
                    doc.strokePath.rewind();
                    doc.strokeBounds.setEmpty();
                    doc.dotPending = false;
                    doc.tailPending = false;
                    doc.lineStrokeOpen = false;
                    doc.brushStrokeOpen = false;
                    doc.freeformFill = false;
                    doc.maskStrokeOpen = false;
                    // The snapshot is used once and then cleared, so a later cancel cannot restore
                    // it a second time.
                    StrokeSnapshot snapshot = doc.pendingSnapshot;
                    if (snapshot != null) {
                        doc.restoreSnapshot(snapshot);
                        doc.pendingSnapshot = null;
                    }
                    doc.onContentChanged();
                }
            }
        }
        resetStrokeFlags();
    }

    /**
     * Rebuilds strokePath on every move as a preview from startX,startY to x,y, which are in
     * document coordinates with the origin. LINE draws a segment, RECTANGLE a rectangle, and any
     * other tool a circle around the start. Each shape checks that the right kind of stroke is
     * open and throws if not.
     */
    public final void stampShape(float x, float y) {
        if (tool == DrawTool.LINE) {
            BonePaperDocument doc = document;
            float fromX = startX;
            float fromY = startY;
            int lineColor = color;
            float size = brushSize;
            Path path = doc.strokePath;
            doc.prepareEdit();
            if (!doc.filling) {
                if (size <= 0f) {
                    throw new IllegalStateException("BonePaperDocument brush size is " + size);
                }
                if (!doc.lineStrokeOpen) {
                    throw new IllegalStateException("BonePaperDocument line stamp with no live stroke");
                }
                // A line path is stroked at twice brushSize.
                float width = doc.strokeWidth = size * 2f;
                // The line colour is forced opaque, so 0x80FF0000 becomes 0xFFFF0000; its
                // transparency comes from the opacity set when the stroke began.
                doc.strokeColor = lineColor & 0xffffff | 0xff000000;
                // The bounds are padded by half the stroke width plus 4 so that round ends stay
                // inside the dirty area.
                float pad = width / 2f + 4f;
                doc.includePoint(doc.toDocX(fromX), doc.toDocY(fromY), pad);
                doc.includePoint(doc.toDocX(x), doc.toDocY(y), pad);
                doc.updateStrokeBounds();
                float x0 = doc.toDocX(fromX);
                float y0 = doc.toDocY(fromY);
                float x1 = doc.toDocX(x);
                float y1 = doc.toDocY(y);
                doc.dotPending = false;
                doc.tailPending = false;
                path.rewind();
                path.moveTo(x0, y0);
                path.lineTo(x1, y1);
            }
            return;
        }
        if (tool == DrawTool.RECTANGLE) {
            BonePaperDocument doc = document;
            float fromX = startX;
            float fromY = startY;
            Path path = doc.strokePath;
            doc.prepareEdit();
            if (!doc.filling) {
                if (!doc.brushStrokeOpen) {
                    throw new IllegalStateException("BonePaperDocument rect stamp with no live brushfill stroke");
                }
                doc.freeformFill = false;
                doc.includePoint(doc.toDocX(fromX), doc.toDocY(fromY), 4f);
                doc.includePoint(doc.toDocX(x), doc.toDocY(y), 4f);
                doc.updateStrokeBounds();
                float x0 = doc.toDocX(fromX);
                float y0 = doc.toDocY(fromY);
                float x1 = doc.toDocX(x);
                float y1 = doc.toDocY(y);
                doc.dotPending = false;
                doc.tailPending = false;
                path.rewind();
                // min and max keep the rectangle well formed when the finger drags up or left of
                // the start.
                path.addRect(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1),
                        Path.Direction.CW);
            }
            return;
        }
        BonePaperDocument doc = document;
        float fromX = startX;
        float fromY = startY;
        Path path = doc.strokePath;
        doc.prepareEdit();
        if (!doc.filling) {
            if (!doc.brushStrokeOpen) {
                throw new IllegalStateException("BonePaperDocument circle stamp with no live brushfill stroke");
            }
            doc.freeformFill = false;
            // The radius is the distance from the start to the finger, so the shape is built
            // around the start point.
            float radius = (float) Math.hypot(x - fromX, y - fromY);
            doc.includePoint(doc.toDocX(fromX - radius), doc.toDocY(fromY - radius), 4f);
            doc.includePoint(doc.toDocX(fromX + radius), doc.toDocY(fromY + radius), 4f);
            doc.updateStrokeBounds();
            float cx = doc.toDocX(fromX);
            float cy = doc.toDocY(fromY);
            doc.dotPending = false;
            doc.tailPending = false;
            path.rewind();
            path.addCircle(cx, cy, radius * 2f, Path.Direction.CW);
        }
    }

    /**
     * Turns one touch sample into stroke work. The first point past the start distance opens the
     * document stroke; later points extend it, shapes are rebuilt from the start, and freehand
     * points are spaced out and smoothed. endTail marks the final sample of an up, which is never
     * dropped or smoothed.
     */
    public final void addStrokePoint(float screenX, float screenY, boolean endTail) {
        float offset = brushOffsetPx();
        // The same upward brush offset as on the down keeps the stroke under the crosshair.
        screenY -= offset;
        showCursor(screenX, screenY);

        // For the bucket a point only updates the seed position; nothing is drawn until the up.
        if (tool == DrawTool.BUCKET) {
            float[] p = scratchPoint;
            screenToDocument(screenX, screenY, p);
            strokeX = p[0] + document.originX;
            strokeY = p[1] + document.originY;
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        // The slop is 24 dp in document units and decides when a stroke counts as moved.
        float slop = 24f * density / Math.max(zoom, 0.01f);
        if (!strokeActive) {
            float[] p = scratchPoint;
            screenToDocument(screenX, screenY, p);
            float pointX = p[0];
            float pointY = p[1];
            // The stroke opens only after the finger travels minStart document units from the
            // anchor: 4 units at zoom 3, and 12 at zoom 1 or below, since zoom is floored at 1.
            float minStart = 12f / Math.max(zoom, 1f);
            if (Math.hypot(pointX - anchorX, pointY - anchorY) < minStart) {
                return;
            }
            // A transparent colour never opens any stroke, shapes included, unless the tool is the
            // eraser.
            if (tool == DrawTool.ERASER || Color.alpha(color) != 0) {
                float docX = pointX + document.originX;
                float docY = pointY + document.originY;
                if (tool == DrawTool.LINE || tool == DrawTool.RECTANGLE || tool == DrawTool.CIRCLE) {
                    if (tool == DrawTool.LINE) {
                        document.beginStroke(opacity, false);
                    } else {
                        document.beginBrushFill(opacity, color);
                    }
                    strokeActive = true;
                    // startX and startY are set from strokeX, which still holds the down point, so
                    // shapes and the closing test measure from where the finger first touched.
                    startX = strokeX;
                    startY = strokeY;
                    stampShape(docX, docY);
                    lastRawX = screenX;
                    lastRawY = screenY;
                    strokeX = docX;
                    strokeY = docY;
                    return;
                }
                if (tool == DrawTool.BRUSHFILL) {
                    document.beginBrushFill(opacity, color);
                    strokeActive = true;
                    startX = strokeX;
                    startY = strokeY;
                    // The first brush-fill segment runs from the down point to the current one.
                    document.drawBrushSegment(startX, startY, docX, docY);
                    lastRawX = screenX;
                    lastRawY = screenY;
                    strokeX = docX;
                    strokeY = docY;
                    return;
                }
                boolean eraser = tool == DrawTool.ERASER;
                float size = eraser ? eraserSize : brushSize;
                document.beginStroke(opacity, eraser);
                strokeActive = true;
                startX = strokeX;
                startY = strokeY;
                // A first point that lands already past the slop marks the stroke as moved.
                if (Math.hypot(docX - startX, docY - startY) > slop) {
                    strokeMoved = true;
                }
                BonePaperDocument doc = document;
                doc.prepareEdit();
                if (!doc.filling) {
                    // A dab at the down point starts the stroke, so a short stroke still leaves a
                    // mark where it began.
                    doc.stampDab(eraser, size, true, doc.toDocX(strokeX), doc.toDocY(strokeY), 0f, 0f, color);
                }
                document.drawSegment(strokeX, strokeY, docX, docY, color, size, eraser);
                lastRawX = screenX;
                lastRawY = screenY;
                strokeX = docX;
                strokeY = docY;
            }
            return;
        }

        // Shapes skip spacing and smoothing; every sample rebuilds the whole preview from the
        // start.
        if (tool == DrawTool.LINE || tool == DrawTool.RECTANGLE || tool == DrawTool.CIRCLE) {
            float[] p = scratchPoint;
            screenToDocument(screenX, screenY, p);
            float docX = p[0] + document.originX;
            float docY = p[1] + document.originY;
            stampShape(docX, docY);
            lastRawX = screenX;
            lastRawY = screenY;
            strokeX = docX;
            strokeY = docY;
            return;
        }

        // skip points closer than 4 dp to the previous one, except the final point
        if (!endTail && Math.hypot(screenX - lastRawX, screenY - lastRawY) < density * 4f) {
            return;
        }

        // The final sample is never smoothed, so the stroke ends where the finger lifted.
        float freehandSmooth = 0.45f;
        if (!endTail) {
            screenX = MathUtil.interpolate(screenX, lastRawX, freehandSmooth, lastRawX);
        }
        if (!endTail) {
            screenY = MathUtil.interpolate(screenY, lastRawY, freehandSmooth, lastRawY);
        }
        float[] p = scratchPoint;
        screenToDocument(screenX, screenY, p);
        float docX = p[0] + document.originX;
        float docY = p[1] + document.originY;
        if (tool == DrawTool.BRUSHFILL) {
            document.drawBrushSegment(strokeX, strokeY, docX, docY);
            lastRawX = screenX;
            lastRawY = screenY;
            strokeX = docX;
            strokeY = docY;
            return;
        }
        // strokeMoved only ever goes from false to true during a stroke.
        if (!strokeMoved && Math.hypot(docX - startX, docY - startY) > slop) {
            strokeMoved = true;
        }
        boolean eraser = tool == DrawTool.ERASER;
        float size = eraser ? eraserSize : brushSize;
        document.drawSegment(strokeX, strokeY, docX, docY, color, size, eraser);
        lastRawX = screenX;
        lastRawY = screenY;
        strokeX = docX;
        strokeY = docY;
    }

    public final boolean hasTransform() { return transformOverlay != null; }
    public final boolean hasSelection() { return floatingSelection != null; }

    public final void clearTransformOverlay() {
        if (transformOverlay == null) return;
        transformOverlay = null;
        invalidate();
    }

    /**
     * The bitmap is released only here, after the field is cleared, so onDraw never draws a
     * released selection.
     */
    public final void clearSelection() {
        SelectionLayer selection = floatingSelection;
        if (selection == null) return;
        floatingSelection = null;
        selection.release();
        invalidate();
    }

    /**
     * Fits only the first time a document meets a real size; later resizes keep the user's pan and
     * zoom.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (!fitted && w > 0 && h > 0 && document != null) {
            fitToView();
        }
    }

    /**
     * Draws the background, then under the view transform the checker, onion underlay, document or
     * transform preview, live stroke, overlay, selection bitmap, border and bone. The transform
     * outline, selection handles and crosshair follow in screen space.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        canvas.drawColor(darkTheme ? PAPER_DARK : PAPER_LIGHT);
        if (document == null) {
            return;
        }
        // The same pan, rotate, scale and pivot steps as screenToDocument, in the forward
        // direction.
        canvas.save();
        canvas.translate(panX, panY);
        canvas.rotate(boneAngle);
        canvas.scale(zoom, zoom);
        canvas.translate(-pivotX(), -pivotY());

        // visible area in document coordinates
        float viewW = getWidth(), viewH = getHeight();
        // All four view corners are mapped, because under rotation the visible area is a tilted
        // rectangle; its bounding box covers it.
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        float[] cornerX = {0f, viewW, viewW, 0f};
        float[] cornerY = {0f, 0f, viewH, viewH};
        for (int i = 0; i < 4; i++) {
            float[] p = scratchPoint;
            screenToDocument(cornerX[i], cornerY[i], p);
            minX = Math.min(minX, p[0]); minY = Math.min(minY, p[1]);
            maxX = Math.max(maxX, p[0]); maxY = Math.max(maxY, p[1]);
        }
        canvasBounds.set(minX, minY, maxX, maxY);
        canvas.drawRect(canvasBounds, checkerPaint);

        // The underlay is drawn with its origin at the document anchor.
        if (onionMode == OnionMode.REFERENCE && referenceImage != null && !referenceImage.bitmap.isRecycled() && document.hasAnchor) {
            ReferenceImage underlay = referenceImage;
            if (underlay != null && !underlay.bitmap.isRecycled()) {
                canvas.save();
                canvas.translate(document.anchorX(), document.anchorY());
                underlay.draw(canvas);
                canvas.restore();
            }
        }
        // The parts bitmap is placed so that its own offset point lies on the anchor.
        if (onionMode == OnionMode.PARTS && partsBitmap != null && !partsBitmap.isRecycled()
                && document.hasAnchor) {
            canvas.drawBitmap(partsBitmap,
                    document.anchorX() - partsOffsetX, document.anchorY() - partsOffsetY, partsPaint);
        }

        float docW = document.docWidth, docH = document.docHeight;
        RectF docRect = docBounds;
        docRect.set(0f, 0f, docW, docH);

        if (transformOverlay != null) {
            canvas.save();
            if (document.hasAnchor) {
                int ox = document.originX, oy = document.originY;
                // An anchored document clips to a 1536 by 1536 region shifted back by the origin,
                // so the preview can go beyond the document rectangle.
                canvas.clipRect(-ox, -oy, 1536 - ox, 1536 - oy);
            } else {
                canvas.clipRect(docRect);
            }
            TransformState state = transformOverlay;
            BonePaperDocument doc = document;
            Matrix mat = state.drawMatrix;
            // The layer is held at twice the resolution, hence the 0.5 scale. The preview offset
            // and transform then apply in the space that includes the origin, and the origin is
            // removed again to reach document space.
            mat.setScale(0.5f, 0.5f);
            mat.postTranslate(state.offsetX, state.offsetY);
            mat.postConcat(state.transform);
            mat.postTranslate(-doc.originX, -doc.originY);
            doc.prepareEdit();
            canvas.drawBitmap(doc.layer, mat, state.layerPaint);
            doc.prepareEdit();
            Bitmap mask = doc.strokeLayer;
            if (mask != null && !mask.isRecycled()) {
                int sc = canvas.saveLayer(canvasBounds.left, canvasBounds.top,
                        canvasBounds.right, canvasBounds.bottom, null);
                // Inside its own layer the visible area is darkened first and the stroke layer
                // drawn over it through maskPaint.
                canvas.drawColor(0x73000000);
                canvas.drawBitmap(mask, mat, state.maskPaint);
                canvas.restoreToCount(sc);
            }
            canvas.restore();
        } else {
            canvas.save();
            canvas.clipRect(docRect);
            BonePaperDocument doc = document;
            doc.prepareEdit();
            // The layer is scaled into the document rectangle, since it is held at twice its size.
            canvas.drawBitmap(doc.layer, null, docRect, documentPaint);
            if (document.hasLiveStroke()) {
                BonePaperDocument doc3 = document;
                Paint bitmapPaint = doc3.bitmapPaint;
                Path path = doc3.strokeScratch;
                Path committed = doc3.strokePath;
                Paint strokePaint = doc3.strokePaint;
                RectF strokeBounds = doc3.strokeBounds;
                Paint fillPaint = doc3.fillPaint;
                Path src = committed;
                if (doc3.lineStrokeOpen || doc3.brushStrokeOpen || doc3.maskStrokeOpen) {
                    // Mask strokes preview at full strength; other strokes use the pressure, so
                    // 0.4 gives an alpha of 102.
                    int coverageAlpha = doc3.maskStrokeOpen ? 255
                            : Math.round(doc3.pressure * 255f);
                    int paintColor = doc3.maskStrokeOpen ? 0xffffffff : doc3.strokeColor;
                    fillPaint.setAntiAlias(true);
                    strokePaint.setAntiAlias(true);
                    fillPaint.setColor(paintColor);
                    strokePaint.setColor(paintColor);
                    strokePaint.setStrokeWidth(doc3.strokeWidth);
                    int sc = canvas.save();
                    // Paths and stroke bounds are drawn at half scale to match pixel buffers that
                    // are twice the document resolution.
                    canvas.scale(0.5f, 0.5f);
                    // When a stroke layer exists and the bounds are not empty, the preview is
                    // drawn into an offscreen layer limited to the stroke bounds.
                    boolean deferred = doc3.strokeLayer != null && !strokeBounds.isEmpty();
                    if (deferred) {
                        canvas.saveLayer(strokeBounds.left, strokeBounds.top, strokeBounds.right, strokeBounds.bottom, null);
                    }
                    if (doc3.brushStrokeOpen) {
                        fillPaint.setAlpha(coverageAlpha);
                        // The pending tail is added to a copy, so the committed path is unchanged
                        // between frames.
                        if (doc3.tailPending) {
                            path.set(committed);
                            path.lineTo(doc3.tailX, doc3.tailY);
                            if (doc3.brushStrokeOpen) path.close();
                            src = path;
                        }
                        canvas.drawPath(src, fillPaint);
                        fillPaint.setAlpha(255);
                        if (deferred) {
                            canvas.drawBitmap(doc3.strokeLayer, 0f, 0f, bitmapPaint);
                        }
                        canvas.restoreToCount(sc);
                    } else {
                        // draw a translucent stroke on its own layer so its alpha applies
                        // to the whole stroke instead of doubling where it crosses itself
                        if (coverageAlpha < 255 && !strokeBounds.isEmpty()) {
                            canvas.saveLayerAlpha(strokeBounds.left, strokeBounds.top,
                                    strokeBounds.right, strokeBounds.bottom, coverageAlpha);
                        }
                        // A pending dot shows a tap or a stroke that has not moved yet as a filled
                        // circle.
                        if (doc3.dotPending) {
                            canvas.drawCircle(doc3.dotX, doc3.dotY,
                                    doc3.strokeWidth / 2f, fillPaint);
                        }
                        if (doc3.tailPending) {
                            path.set(committed);
                            path.lineTo(doc3.tailX, doc3.tailY);
                            if (doc3.brushStrokeOpen) path.close();
                            src = path;
                        }
                        canvas.drawPath(src, strokePaint);
                        if (deferred) {
                            // close the alpha layer before drawing the deferred stroke layer
                            if (coverageAlpha < 255 && !strokeBounds.isEmpty()) {
                                canvas.restore();
                            }
                            canvas.drawBitmap(doc3.strokeLayer, 0f, 0f, bitmapPaint);
                        }
                        canvas.restoreToCount(sc);
                    }
                }
            }
            // The overlay goes above the layer and the live stroke, within the same document clip.
            BonePaperDocument doc4 = document;
            doc4.prepareEdit();
            Bitmap overlay = doc4.overlay;
            if (overlay != null && !overlay.isRecycled()) {
                canvas.drawBitmap(overlay, null, docRect, documentPaint);
            }
            canvas.restore();
        }

        if (floatingSelection != null) {
            canvas.save();
            if (document.hasAnchor) {
                int ox = document.originX, oy = document.originY;
                canvas.clipRect(-ox, -oy, 1536 - ox, 1536 - oy);
            } else {
                canvas.clipRect(docRect);
            }
            SelectionLayer sel = floatingSelection;
            BonePaperDocument doc = document;
            Bitmap bmp = sel.bitmap;
            if (!bmp.isRecycled()) {
                // attachTo is given the document before sel.matrix is used to draw the bitmap.
                sel.attachTo(doc);
                canvas.drawBitmap(bmp, sel.matrix, sel.layerPaint2);
            }
            canvas.restore();
        }

        // One document unit at this zoom is one screen pixel, so the border stays a hairline.
        float lineWidth = 1f / zoom;
        gridPaint.setStrokeWidth(lineWidth);
        canvas.drawRect(docRect, gridPaint);

        // The bone runs horizontally from the anchor for spanX units, with a circle at each end.
        if (document.hasAnchor) {
            float ax = document.anchorX(), ay = document.anchorY();
            float bx = document.anchorX() + document.spanX, by = document.anchorY();
            canvas.drawLine(ax, ay, bx, by, pivotPaint);
            canvas.drawCircle(ax, ay, 6f, pivotPaint);
            canvas.drawCircle(bx, by, 6f, pivotPaint);
        }

        // Everything from here on is drawn in screen pixels.
        canvas.restore();

        ViewMapper vm = viewMapper;
        if (transformOverlay != null) {
            BonePaperDocument doc2 = document;
            TransformState t = transformOverlay;
            float[] sc = t.point;
            float[] sd = t.screenCorners;
            Path path = t.outlinePath;
            Matrix m = t.transform;
            float[] bp = t.mappedCorners;
            // The transform corners are mapped through the matrix, then the origin is removed and
            // ViewMapper takes them to the screen for the outline.
            m.mapPoints(bp, t.corners);
            int px = doc2.originX, py = doc2.originY;
            for (int k = 0; k < 8; k += 2) {
                vm.mapPoint(bp[k] - px, bp[k + 1] - py, sc);
                sd[k] = sc[0]; sd[k + 1] = sc[1];
            }
            path.rewind();
            path.moveTo(sd[0], sd[1]); path.lineTo(sd[2], sd[3]);
            path.lineTo(sd[4], sd[5]); path.lineTo(sd[6], sd[7]); path.close();
            canvas.drawPath(path, t.outlinePaint);
            canvas.drawPath(path, t.outlineStrokePaint);
        }

        // Selection handles are drawn in screen space, so their size follows sel.scale and not the
        // zoom.
        if (floatingSelection != null) {
            BonePaperDocument doc = document;
            SelectionLayer sel = floatingSelection;
            float s = sel.scale;
            Paint outline = sel.midPaint, rotRing = sel.rotPaint,
                    knob = sel.handlePaint, ring = sel.handleStroke;
            float[] handles = sel.handles, pivot = sel.pivot, edgeMid = sel.edgeMid;
            Path quad = sel.handlePath;
            Bitmap bmp = sel.bitmap;
            final int C_ROT = 0xFFFF9100, C_SCALE = 0xFF4596FF;
            if (!bmp.isRecycled()) {
                sel.updateHandles(doc, vm);
                quad.rewind();
                quad.moveTo(handles[0], handles[1]);
                quad.lineTo(handles[2], handles[3]);
                quad.lineTo(handles[4], handles[5]);
                quad.lineTo(handles[6], handles[7]);
                quad.close();
                // Each line is drawn twice, first with the rotation paint and then with the
                // outline paint over it.
                canvas.drawPath(quad, rotRing);
                canvas.drawLine(edgeMid[0], edgeMid[1], pivot[0], pivot[1], rotRing);
                canvas.drawPath(quad, outline);
                canvas.drawLine(edgeMid[0], edgeMid[1], pivot[0], pivot[1], outline);
                // Corner knobs are white with a blue ring, 8 times the scale; the pivot knob is
                // orange with a white ring, 10 times the scale.
                float hr = 8f * s;
                knob.setColor(Color.WHITE); ring.setColor(C_SCALE);
                for (int k = 0; k < 8; k += 2) {
                    canvas.drawCircle(handles[k], handles[k + 1], hr, knob);
                    canvas.drawCircle(handles[k], handles[k + 1], hr, ring);
                }
                float pr = s * 10f;
                knob.setColor(C_ROT); ring.setColor(Color.WHITE);
                canvas.drawCircle(pivot[0], pivot[1], pr, knob);
                canvas.drawCircle(pivot[0], pivot[1], pr, ring);
            }
        }

        // The crosshair arms reach 5 dp each side of the cursor point.
        if (cursorVisible) {
            float arm = getResources().getDisplayMetrics().density * 5f;
            Path path = crosshairPath;
            path.rewind();
            path.moveTo(cursorX - arm, cursorY);
            path.lineTo(cursorX + arm, cursorY);
            path.moveTo(cursorX, cursorY - arm);
            path.lineTo(cursorX, cursorY + arm);
            canvas.drawPath(path, crosshairLight);
            canvas.drawPath(path, crosshairDark);
        }
    }

}
