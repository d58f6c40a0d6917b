package controllers;

import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

import keyboard.KeyboardControl;

/**
 * Shows and hides the system bars of a window.
 */
public abstract class InsetsControllerBase {

    protected final WindowInsetsControllerCompat mController;

    protected InsetsControllerBase(Window window, KeyboardControl keyboard) {
        mController = new WindowInsetsControllerCompat(window, keyboard.view);
    }

    /**
     * Hidden bars come back for a while on a swipe from the edge.
     */
    public void applyBehavior() {
        mController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * @param types a mask of WindowInsetsCompat.Type values
     */
    public void hide(int types) {
        mController.hide(types);
    }
}
