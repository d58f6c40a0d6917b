package editorui;

import android.view.View;

import ru.prinoto.stickman.editor2.vector.kurwa.AnimateOverlay;

/**
 * Clicks of the animation overlay. Kind 0 is a tap on the overlay outside its panel, which only
 * keeps the touch from the editor below; kind 1 is the stop button, which hides the overlay and
 * tells the callback.
 */
public class OverlayClickListener implements View.OnClickListener {

    private final AnimateOverlay mOverlay;
    private final int mKind;

    public OverlayClickListener(AnimateOverlay overlay, int kind) {
        mOverlay = overlay;
        mKind = kind;
    }

    @Override
    public void onClick(View v) {
        if (mKind != 1) {
            return;
        }
        mOverlay.setVisibility(View.GONE);
        if (mOverlay.callback != null) {
            mOverlay.callback.onStop();
        }
    }
}
