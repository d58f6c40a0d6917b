package editorwidgets;

/**
 * Told when the gestures changed the picture's matrix; the view redraws.
 */
public class Callback {

    private final ZoomImageView mView;

    public Callback(ZoomImageView view, int kind) {
        mView = view;
    }

    public void onMatrixChanged() {
        mView.transform.readFrom(mView.matrix);
        mView.invalidate();
    }
}
