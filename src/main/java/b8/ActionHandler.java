/*
 * Runs the bone paper activity's import, placement, transform and save actions. It decodes and
 * saves on the io scheduler and delivers the results on the main thread. Every subscription goes
 * into the shared disposables, so it can be cancelled together with the screen. Each layer edit
 * follows one order: prepareEdit, stop if the document is filling, snapshot, draw into the layer
 * canvas, push the snapshot as the undo step, then notify through edited. A picked sequence is
 * placed one picture at a time.
 */
package b8;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.File;
import java.io.IOException;
import java.util.List;

import appcore.AppContext;
import assetlib.ImageFiles;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import kv.SelectionLayer;

import nu.TransformState;

import ou.BonePaperDocument;
import ou.StrokeSnapshot;

import pu.PaperHost;

import ru.prinoto.stickman.editor2.bonepaper.BonePaperActivity;
import ru.prinoto.stickman.editor2.bonepaper.canvas.BonePaperCanvas;

/**
 * The bone paper's heavier actions: importing pictures as a floating selection, placing it,
 * applying a layer transform, and saving the picture.
 */
public class ActionHandler {

    public BonePaperActivity activity;
    public CompositeDisposable disposables;
    public PaperHost host;
    /**
     * The pictures of a picked sequence still waiting to be placed after the floating one.
     */
    public List<File> pendingPick;

    /**
     * Decodes the picture off the main thread and floats it over the middle of the document.
     */
    public void importImage(File file, List<File> sequence, boolean background) {
        // Keeps the rest of a multi-picture pick, e.g. a pick of three files leaves the last two
        // pending; a single file or a null sequence clears it.
        pendingPick = sequence != null && sequence.size() > 1 ? sequence.subList(1, sequence.size()) : null;
        Disposable d = Single.fromCallable(() -> {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            // decodeFile returns null for a file it cannot read, and throwing sends that case to
            // the error handler.
            if (bitmap == null) throw new IOException("Cannot read " + file);
            return bitmap;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::floatPicture, e -> AppContext.showError());
        disposables.add(d);
    }

    private void floatPicture(Bitmap bitmap) {
        BonePaperCanvas canvas = activity.canvas;
        BonePaperDocument doc = activity.document;
        // The decode can finish after the screen is gone or has no document; the bitmap is then
        // recycled because nothing will draw it.
        if (doc == null || activity.isDestroyed()) {
            bitmap.recycle();
            return;
        }
        canvas.clearSelection();
        SelectionLayer sel = new SelectionLayer(bitmap, doc.docWidth / 2f, doc.docHeight / 2f,
                canvas.getResources().getDisplayMetrics().density);
        // The scale passed in fits the picture inside the document and never exceeds 1, e.g. a
        // 2000 by 1000 picture on a 1000 by 1000 document gives min(1, min(0.5, 1)) = 0.5.
        sel.scaleFactor = SelectionLayer.fittedScale(bitmap,
                Math.min(1f, Math.min(doc.docWidth / (float) bitmap.getWidth(), doc.docHeight / (float) bitmap.getHeight())));
        canvas.floatingSelection = sel;
        canvas.invalidate();
        activity.updateControls();
    }

    /**
     * Draws the floating selection into the layer as one undo step.
     */
    public void placeSelection() {
        BonePaperCanvas canvas = activity.canvas;
        BonePaperDocument doc = activity.document;
        SelectionLayer sel = canvas.floatingSelection;
        if (sel == null || doc == null) return;
        doc.prepareEdit();
        // While the document reports filling, the method returns before drawing, and the selection
        // stays floating.
        if (doc.filling) return;
        StrokeSnapshot before = doc.snapshot();
        sel.attachTo(doc);
        Matrix m = new Matrix(sel.matrix);
        // The selection matrix works in document units; the extra post-scale by SCALE maps it onto
        // the layer's pixels.
        m.postScale(BonePaperDocument.SCALE, BonePaperDocument.SCALE);
        doc.layerCanvas.drawBitmap(sel.bitmap, m, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        doc.pushUndo(before);
        doc.onContentChanged();
        canvas.clearSelection();
        edited();
        // Placing one picture of a sequence imports the next, so a pick is laid down one placement
        // at a time.
        if (pendingPick != null && !pendingPick.isEmpty()) {
            importImage(pendingPick.get(0), pendingPick, false);
        }
    }

    /**
     * Redraws the layer through the finished transform, as one undo step.
     */
    public void applyTransform(TransformState state) {
        BonePaperDocument doc = activity.document;
        if (doc == null) return;
        doc.prepareEdit();
        if (doc.filling) return;
        StrokeSnapshot before = doc.snapshot();
        Matrix m = new Matrix();
        // The chain takes the old layer back to document units, applies the offset and the
        // transform, shifts by the document origin, and scales back to layer pixels.
        m.setScale(1f / BonePaperDocument.SCALE, 1f / BonePaperDocument.SCALE);
        m.postTranslate(state.offsetX, state.offsetY);
        m.postConcat(state.transform);
        m.postTranslate(-doc.originX, -doc.originY);
        m.postScale(BonePaperDocument.SCALE, BonePaperDocument.SCALE);
        // The layer is erased so the transformed snapshot replaces the old content instead of
        // being drawn over it.
        doc.layer.eraseColor(0);
        doc.layerCanvas.drawBitmap(before.layer, m, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        doc.pushUndo(before);
        doc.onContentChanged();
        edited();
    }

    private void edited() {
        // Called after each applied edit: it syncs paper history, marks the document changed, and
        // refreshes the panel, controls and canvas.
        activity.paperHistory.sync(activity.document);
        activity.documentChanged = true;
        activity.refreshPanelIfChanged();
        activity.updateControls();
        activity.canvas.invalidate();
    }

    /**
     * Saves off the main thread, then finishes with the result: a bone picture's id and state,
     * or for a background the library id of its picture.
     */
    public void save() {
        BonePaperDocument doc = activity.document;
        // Does nothing without a document, for a read-only document, or while loading is set,
        // which includes an earlier save still running.
        if (doc == null || doc.readOnly || activity.loading) return;
        // An unfinished stroke is committed first so that it is part of what gets saved.
        doc.finishStroke();
        activity.loading = true;
        activity.updateControls();
        boolean background = activity.backgroundMode;
        Intent in = activity.getIntent();
        long pictureId = in.getLongExtra("bonepic_id", -1);
        int state = in.getIntExtra("state", 0);
        Disposable d = Single.fromCallable(() -> {
            Intent result = new Intent();
            if (background) {
                // A background is saved at document size, so the layer is scaled from its pixel
                // size to docWidth by docHeight.
                Bitmap picture = Bitmap.createScaledBitmap(doc.layer, doc.docWidth, doc.docHeight, true);
                result.putExtra("result_image_id", ImageFiles.save(picture));
            } else {
                result.putExtra("id", activity.documentLoader.save(pictureId, state, doc));
                result.putExtra("state", state);
            }
            return result;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    activity.setResult(BonePaperActivity.RESULT_OK, result);
                    activity.finish();
                }, e -> {
                    // On failure, loading is cleared so saving can be tried again; on success the
                    // screen closes with the result instead.
                    activity.loading = false;
                    activity.updateControls();
                    AppContext.showError();
                });
        disposables.add(d);
    }
}
