package ou;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import gj.StrokeSink;

import ru.prinoto.stickman.editor2.fingerpaint.model.PictureFrame;

/**
 * One raster bone picture. The layer and every pixel buffer are held at twice the document
 * resolution; paths are built in layer pixels (toDocX/toDocY) and written into the layer when a
 * stroke finishes. Stroke coordinates are document coordinates plus the origin.
 */
public class BonePaperDocument {

    /**
     * Layer pixels per document unit.
     */
    public static final int SCALE = 2;
    /**
     * Largest side of the anchored working area, in document units.
     */
    public static final int MAX_SIDE = 1536;
    public static final int UNDO_LIMIT = 20;

    public int docWidth;
    public int docHeight;
    public int originX;
    public int originY;

    /**
     * An anchored document carries a bone: it starts at the anchor and runs spanX to the right.
     */
    public boolean hasAnchor;
    public float spanX;
    public float boneAnchorX;
    public float boneAnchorY;

    public boolean readOnly;
    public boolean released;
    public boolean busy;

    public Bitmap layer;
    public final Canvas layerCanvas;
    /**
     * The layer's bytes, RGBA premultiplied, row stride docWidth * 8; kept in step after every
     * edit so fills can read it.
     */
    public byte[] pixelData;
    /**
     * Fill mask of layer size, one byte a pixel: 0 keeps a fill out. Null when no mask is set.
     */
    public byte[] fillMask;
    public Bitmap mask;
    public Bitmap overlay;
    public Bitmap strokeLayer;

    public final ArrayDeque<StrokeSnapshot> undoStack = new ArrayDeque<>();
    public final ArrayDeque<StrokeSnapshot> redoStack = new ArrayDeque<>();
    public StrokeSnapshot pendingSnapshot;

    public StrokeSink strokeSink;
    public StrokeSink fillListener;

    public final ExecutorService fillExecutor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean filling;
    public int fillGeneration;
    public boolean lastFillValid;
    public boolean lastFillErase;
    public int lastFillRepeat;
    public FillColor lastFillColor;

    public boolean lineStrokeOpen;
    public boolean brushStrokeOpen;
    public boolean maskStrokeOpen;
    public boolean freeformFill;
    public boolean eraserStroke;
    public boolean dotPending;
    public boolean tailPending;
    public float dotX, dotY, tailX, tailY;
    public float strokeWidth;
    public int strokeColor = 0xff000000;
    public float pressure = 1f;
    public final Path strokePath = new Path();
    public final Path strokeScratch = new Path();
    public final RectF strokeBounds = new RectF();
    public final RectF pendingBounds = new RectF();

    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BonePaperDocument(int width, int height) {
        if (width <= 0 || height <= 0 || width > MAX_SIDE || height > MAX_SIDE) {
            throw new PictureTooBigException("BonePaper document " + width + "x" + height, null);
        }
        docWidth = width;
        docHeight = height;
        try {
            layer = Bitmap.createBitmap(width * SCALE, height * SCALE, Bitmap.Config.ARGB_8888);
            pixelData = new byte[width * SCALE * height * SCALE * 4];
        } catch (OutOfMemoryError e) {
            throw outOfMemory("layer", width * SCALE, height * SCALE, e);
        }
        layerCanvas = new Canvas(layer);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * A blank picture for a bone of the given length, with half the length (at least 32 units) of
     * paper around the bone on every side.
     */
    public static BonePaperDocument create(float boneLength) {
        if (!(boneLength > 0) || Float.isInfinite(boneLength)) {
            throw new IllegalArgumentException("bone length " + boneLength);
        }
        int margin = Math.max(32, (int) Math.ceil(boneLength / 2f));
        int width = (int) Math.ceil(boneLength) + margin * 2;
        BonePaperDocument doc = new BonePaperDocument(width, margin * 2);
        doc.hasAnchor = true;
        doc.spanX = boneLength;
        doc.boneAnchorX = margin;
        doc.boneAnchorY = margin;
        return doc;
    }

    /**
     * A document holding a saved frame: its bitmap is the paper at document size, its pads the
     * bone's start on it.
     */
    public static BonePaperDocument fromFrame(PictureFrame frame, float boneLength) {
        Bitmap bitmap = frame.mBitmap;
        BonePaperDocument doc = new BonePaperDocument(bitmap.getWidth(), bitmap.getHeight());
        doc.hasAnchor = true;
        doc.spanX = boneLength;
        doc.boneAnchorX = frame.mXPad;
        doc.boneAnchorY = frame.mYPad;
        doc.layerCanvas.drawBitmap(bitmap, null, new RectF(0, 0, doc.layer.getWidth(), doc.layer.getHeight()), doc.bitmapPaint);
        doc.onContentChanged();
        return doc;
    }

    /**
     * The picture as a bone picture frame of the given state: the paper at document size, the
     * bone start as its pads, and a thumb.
     */
    public PictureFrame toFrame(int state) {
        PictureFrame frame = new PictureFrame();
        frame.mBitmap = Bitmap.createScaledBitmap(layer, docWidth, docHeight, true);
        float thumbScale = Math.min(1f, 128f / Math.max(docWidth, docHeight));
        frame.mThumb = Bitmap.createScaledBitmap(layer, Math.max(1, Math.round(docWidth * thumbScale)),
                Math.max(1, Math.round(docHeight * thumbScale)), true);
        frame.mXPad = boneAnchorX;
        frame.mYPad = boneAnchorY;
        frame.mState = state;
        return frame;
    }

    public static RuntimeException outOfMemory(String what, int width, int height, OutOfMemoryError e) {
        return new PictureTooBigException("Out of memory for " + what + " " + width + "x" + height, e);
    }

    public float anchorX() {
        return boneAnchorX;
    }

    public float anchorY() {
        return boneAnchorY;
    }

    public float toDocX(float x) {
        return (x - originX) * SCALE;
    }

    public float toDocY(float y) {
        return (y - originY) * SCALE;
    }

    /**
     * Every edit starts here: a closed document takes none, and the fill reports go to the
     * stroke sink the host installed.
     */
    public void prepareEdit() {
        if (released) {
            throw new IllegalStateException("BonePaperDocument is closed");
        }
        fillListener = strokeSink;
    }

    public void setBusy(boolean value) {
        busy = value;
        if (strokeSink != null) {
            strokeSink.onBusyChanged(value);
        }
    }

    public boolean hasLiveStroke() {
        return lineStrokeOpen || brushStrokeOpen || maskStrokeOpen;
    }

    public StrokeSnapshot snapshot() {
        try {
            return new StrokeSnapshot(layer.copy(Bitmap.Config.ARGB_8888, false));
        } catch (OutOfMemoryError e) {
            throw outOfMemory("undo copy", layer.getWidth(), layer.getHeight(), e);
        }
    }

    public void restoreSnapshot(StrokeSnapshot snapshot) {
        layer.eraseColor(0);
        layerCanvas.drawBitmap(snapshot.layer, 0f, 0f, null);
    }

    private void openStroke(float opacity) {
        pendingSnapshot = snapshot();
        pressure = Math.max(0f, Math.min(1f, opacity));
        strokePath.rewind();
        strokeBounds.setEmpty();
        pendingBounds.setEmpty();
        dotPending = false;
        tailPending = false;
    }

    public void beginStroke(float opacity, boolean eraser) {
        prepareEdit();
        if (filling) return;
        openStroke(opacity);
        eraserStroke = eraser;
        lineStrokeOpen = true;
    }

    public void beginBrushFill(float opacity, int color) {
        prepareEdit();
        if (filling) return;
        openStroke(opacity);
        eraserStroke = false;
        strokeColor = color | 0xff000000;
        brushStrokeOpen = true;
        freeformFill = true;
    }

    public void includePoint(float x, float y, float pad) {
        RectF r = new RectF(x - pad, y - pad, x + pad, y + pad);
        if (pendingBounds.isEmpty()) {
            pendingBounds.set(r);
        } else {
            pendingBounds.union(r);
        }
    }

    public void updateStrokeBounds() {
        strokeBounds.set(pendingBounds);
        if (!strokeBounds.intersect(0, 0, layer.getWidth(), layer.getHeight())) {
            strokeBounds.setEmpty();
        }
    }

    /**
     * A round dab at x,y in layer pixels; an eraser dab clears the layer at once, a paint dab
     * shows as the stroke's dot until the stroke is written.
     */
    public void stampDab(boolean eraser, float size, boolean first, float x, float y, float dx, float dy, int color) {
        strokeWidth = size * SCALE;
        if (eraser) {
            erasePaint.setStyle(Paint.Style.FILL);
            layerCanvas.drawCircle(x + dx, y + dy, strokeWidth / 2f, erasePaint);
            erasePaint.setStyle(Paint.Style.STROKE);
        } else {
            strokeColor = color | 0xff000000;
            dotPending = first;
            dotX = x + dx;
            dotY = y + dy;
        }
        includePoint(x + dx, y + dy, strokeWidth / 2f + 4f);
        updateStrokeBounds();
    }

    /**
     * Extends the open line stroke from x0,y0 to x1,y1 (document coordinates with the origin).
     * The eraser clears the layer as it goes; a paint stroke grows the path shown as its preview.
     */
    public void drawSegment(float x0, float y0, float x1, float y1, int color, float size, boolean eraser) {
        prepareEdit();
        if (filling) return;
        if (!lineStrokeOpen) {
            throw new IllegalStateException("BonePaperDocument segment with no live stroke");
        }
        strokeWidth = size * SCALE;
        float ax = toDocX(x0), ay = toDocY(y0), bx = toDocX(x1), by = toDocY(y1);
        if (strokePath.isEmpty()) {
            strokePath.moveTo(ax, ay);
        }
        strokePath.lineTo(bx, by);
        if (eraser) {
            erasePaint.setStrokeWidth(strokeWidth);
            layerCanvas.drawLine(ax, ay, bx, by, erasePaint);
        } else {
            strokeColor = color | 0xff000000;
        }
        float pad = strokeWidth / 2f + 4f;
        includePoint(ax, ay, pad);
        includePoint(bx, by, pad);
        updateStrokeBounds();
    }

    public void drawBrushSegment(float x0, float y0, float x1, float y1) {
        prepareEdit();
        if (filling) return;
        if (!brushStrokeOpen) {
            throw new IllegalStateException("BonePaperDocument brush segment with no live brushfill stroke");
        }
        float ax = toDocX(x0), ay = toDocY(y0), bx = toDocX(x1), by = toDocY(y1);
        if (strokePath.isEmpty()) {
            strokePath.moveTo(ax, ay);
        }
        strokePath.lineTo(bx, by);
        includePoint(ax, ay, 4f);
        includePoint(bx, by, 4f);
        updateStrokeBounds();
    }

    /**
     * Writes the live stroke into the layer at its opacity, as one undo step.
     */
    public void finishStroke() {
        prepareEdit();
        if (filling || !hasLiveStroke()) return;
        int alpha = Math.round(pressure * 255f);
        if (!eraserStroke) {
            int sc = layerCanvas.saveLayerAlpha(0, 0, layer.getWidth(), layer.getHeight(), alpha);
            if (brushStrokeOpen) {
                fillPaint.setColor(strokeColor);
                Path closed = new Path(strokePath);
                if (freeformFill) closed.close();
                layerCanvas.drawPath(closed, fillPaint);
            } else {
                strokePaint.setColor(strokeColor);
                strokePaint.setStrokeWidth(strokeWidth);
                if (dotPending) {
                    fillPaint.setColor(strokeColor);
                    layerCanvas.drawCircle(dotX, dotY, strokeWidth / 2f, fillPaint);
                }
                layerCanvas.drawPath(strokePath, strokePaint);
            }
            layerCanvas.restoreToCount(sc);
        }
        pushUndo(pendingSnapshot);
        pendingSnapshot = null;
        strokePath.rewind();
        strokeBounds.setEmpty();
        pendingBounds.setEmpty();
        dotPending = false;
        tailPending = false;
        lineStrokeOpen = false;
        brushStrokeOpen = false;
        maskStrokeOpen = false;
        freeformFill = false;
        lastFillValid = false;
        onContentChanged();
    }

    public void pushUndo(StrokeSnapshot before) {
        if (before == null) return;
        undoStack.push(before);
        while (undoStack.size() > UNDO_LIMIT) {
            undoStack.removeLast().layer.recycle();
        }
        for (StrokeSnapshot s : redoStack) s.layer.recycle();
        redoStack.clear();
    }

    public boolean undo() {
        prepareEdit();
        if (filling || hasLiveStroke() || undoStack.isEmpty()) return false;
        redoStack.push(snapshot());
        StrokeSnapshot s = undoStack.pop();
        restoreSnapshot(s);
        s.layer.recycle();
        lastFillValid = false;
        onContentChanged();
        return true;
    }

    public boolean redo() {
        prepareEdit();
        if (filling || hasLiveStroke() || redoStack.isEmpty()) return false;
        undoStack.push(snapshot());
        StrokeSnapshot s = redoStack.pop();
        restoreSnapshot(s);
        s.layer.recycle();
        lastFillValid = false;
        onContentChanged();
        return true;
    }

    /**
     * Refreshes pixelData from the layer after any change to it.
     */
    public void onContentChanged() {
        if (released) return;
        layer.copyPixelsToBuffer(ByteBuffer.wrap(pixelData));
    }

    /**
     * Takes the pixels a fill produced, as one undo step, when the fill is still the latest.
     */
    public void applyFill(int generation, byte[] pixels, FillSpec spec, FillColor color, int repeat) {
        if (released || generation != fillGeneration) return;
        pushUndo(snapshot());
        layer.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        pixelData = pixels;
        lastFillValid = true;
        lastFillErase = spec.erase;
        lastFillColor = color;
        lastFillRepeat = repeat;
    }

    /**
     * The mask keeps fills inside what is drawn now: its pixels are the layer's opaque ones.
     */
    public void setMaskFromLayer() {
        int w = layer.getWidth(), h = layer.getHeight();
        byte[] m = new byte[w * h];
        for (int i = 0; i < m.length; i++) {
            m[i] = (pixelData[i * 4 + 3] & 0xff) >= 26 ? (byte) 0xff : 0;
        }
        fillMask = m;
        Bitmap oldMask = mask;
        mask = layer.copy(Bitmap.Config.ARGB_8888, false);
        if (oldMask != null) oldMask.recycle();
        lastFillValid = false;
    }

    public void clearMask() {
        fillMask = null;
        if (mask != null) mask.recycle();
        mask = null;
        lastFillValid = false;
    }

    public void close() {
        if (released) return;
        released = true;
        fillExecutor.shutdownNow();
        for (StrokeSnapshot s : undoStack) s.layer.recycle();
        for (StrokeSnapshot s : redoStack) s.layer.recycle();
        if (mask != null) mask.recycle();
        if (pendingSnapshot != null) pendingSnapshot.layer.recycle();
        undoStack.clear();
        redoStack.clear();
        strokeSink = null;
        fillListener = null;
    }
}
