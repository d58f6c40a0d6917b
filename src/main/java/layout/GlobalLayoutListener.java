package layout;

import android.view.ViewTreeObserver;

import ru.prinoto.stickman.features.audio.AudioActivity;

/**
 * Runs once, after the effects screen's first layout, to size the recording countdown circle.
 */
public class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final AudioActivity mActivity;

    public GlobalLayoutListener(AudioActivity activity, int flags) {
        mActivity = activity;
    }

    @Override
    public void onGlobalLayout() {
        mActivity.findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
        mActivity.resizeCountdownCircle();
    }
}
