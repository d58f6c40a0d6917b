package mu;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import nu.CommitListener;
import nu.TransformListener;

import ou.BonePaperDocument;

import ru.prinoto.stickman.editor2.bonepaper.BonePaperActivity;
import ru.prinoto.stickman.editor2.fingerpaint.model.PictureFrame;

/**
 * The bone paper screen's answers to its loads and its canvas. Kind 0 turns a loaded frame into
 * a document (on the loading thread); kind 1 takes a failed open; kind 2 takes the background
 * document; kinds 4 and 5 are the canvas's transform and commit listeners, which reach the
 * screen through activity.
 */
public class EditorHost implements Function<Object, Object>, Consumer<Object>, TransformListener, CommitListener {

    public final BonePaperActivity activity;
    private final int mKind;

    public EditorHost(BonePaperActivity activity, int kind) {
        this.activity = activity;
        mKind = kind;
    }

    @Override
    public Object apply(Object value) {
        return BonePaperDocument.fromFrame((PictureFrame) value, activity.boneHintLength);
    }

    @Override
    public void accept(Object value) {
        switch (mKind) {
            case 1:
                activity.showOpenError((Throwable) value);
                break;
            case 2: {
                BonePaperDocument doc = (BonePaperDocument) value;
                if (activity.isDestroyed()) {
                    doc.close();
                    return;
                }
                activity.document = doc;
                activity.canvas.setDocument(doc);
                activity.reloadDocument();
                break;
            }
            default:
                throw new IllegalStateException("kind " + mKind);
        }
    }
}
