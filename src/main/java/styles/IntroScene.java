package styles;

import android.os.Handler;
import android.os.Looper;

/**
 * The intro's opening: once started it tells onReady on the main thread, unless stopped first.
 */
public class IntroScene {

    public Runnable onReady;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mRunning;

    private final Runnable mReady = () -> {
        if (mRunning && onReady != null) {
            onReady.run();
        }
    };

    public void start() {
        mRunning = true;
        mHandler.post(mReady);
    }

    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mReady);
    }
}
