/*
 * Takes a loaded document and installs it in the bone paper screen. The span is set first; then
 * history, the screen field and the canvas get the document, and the screen reloads.
 */
package bv;

import io.reactivex.functions.Consumer;

import ou.BonePaperDocument;

import ru.prinoto.stickman.editor2.bonepaper.BonePaperActivity;

/**
 * Installs a loaded document in the screen, its bone at the length the item has now.
 */
public class OpenHandler implements Consumer<Object> {

    private final BonePaperActivity mActivity;
    private final float mLength;

    public OpenHandler(BonePaperActivity activity, float length) {
        mActivity = activity;
        mLength = length;
    }

    @Override
    public void accept(Object value) {
        BonePaperDocument doc = (BonePaperDocument) value;
        // A result that arrives after the screen is destroyed closes the document instead of
        // installing it.
        if (mActivity.isDestroyed()) {
            doc.close();
            return;
        }
        // Set before the attach, so history and canvas get the current length.
        doc.spanX = mLength;
        mActivity.paperHistory.attach(doc);
        mActivity.document = doc;
        mActivity.canvas.setDocument(doc);
        mActivity.reloadDocument();
    }
}
