package pu;

import android.util.Log;

import io.reactivex.functions.Consumer;

/**
 * Logs a failed background load that the screen can do without.
 */
public class ResultLogger implements Consumer<Throwable> {

    public ResultLogger(int kind) {
    }

    @Override
    public void accept(Throwable throwable) {
        Log.w("BonePaper", "load failed", throwable);
    }
}
