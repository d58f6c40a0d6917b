package pu;

import android.graphics.Bitmap;

import frames.FrameModel;

import kv.OnionMode;
import kv.ReferenceImage;

import lb.BitmapHolder;

import ru.prinoto.stickman.editor2.bonepaper.canvas.BonePaperCanvas;

/**
 * The onion settings of the bone paper and the onion pictures: the item's other parts and a
 * reference image, both placed by their offset point on the bone anchor.
 */
public class PaperConfig {

    public OnionMode onionMode = OnionMode.NONE;
    public boolean onionEnabled;
    public Bitmap onionBitmap;
    public BitmapHolder onionParts;
    public float onionOffsetX;
    public float onionOffsetY;
    public Runnable onStateChanged;

    /**
     * A disabled onion shows as NONE; a reference mode with no picture falls back to the parts.
     */
    public void refresh() {
        if (!onionEnabled) {
            onionMode = OnionMode.NONE;
        } else if (onionMode == OnionMode.REFERENCE && onionBitmap == null) {
            onionMode = OnionMode.PARTS;
        }
    }

    /**
     * Steps the onion mode NONE, PARTS, REFERENCE (only with a reference picture) and back to
     * NONE.
     */
    public void cycle() {
        if (onionMode == OnionMode.NONE) {
            onionMode = OnionMode.PARTS;
        } else if (onionMode == OnionMode.PARTS && onionBitmap != null) {
            onionMode = OnionMode.REFERENCE;
        } else {
            onionMode = OnionMode.NONE;
        }
        onionEnabled = onionMode != OnionMode.NONE;
    }

    /**
     * Shows the onion settings on the canvas; a background never has an onion.
     */
    public void bind(BonePaperCanvas canvas, FrameModel history, boolean backgroundMode) {
        refresh();
        canvas.partsBitmap = onionParts != null ? (Bitmap) onionParts.value : null;
        canvas.partsOffsetX = onionOffsetX;
        canvas.partsOffsetY = onionOffsetY;
        canvas.setReferenceUnderlay(onionBitmap != null ? new ReferenceImage(onionBitmap, onionOffsetX, onionOffsetY) : null);
        canvas.setOnionMode(backgroundMode ? OnionMode.NONE : onionMode);
        if (onStateChanged != null) {
            onStateChanged.run();
        }
    }
}
