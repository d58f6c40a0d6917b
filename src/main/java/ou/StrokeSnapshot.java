package ou;

import android.graphics.Bitmap;

/**
 * The document layer as it was before an edit; undo, redo and a cancelled stroke put it back.
 */
public class StrokeSnapshot {

    public final Bitmap layer;

    public StrokeSnapshot(Bitmap layer) {
        this.layer = layer;
    }
}
