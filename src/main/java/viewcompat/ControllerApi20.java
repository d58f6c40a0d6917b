package viewcompat;

import android.view.Window;

import controllers.InsetsControllerBase;
import keyboard.KeyboardControl;

/**
 * System bar control for API 20 and above.
 */
public class ControllerApi20 extends InsetsControllerBase {

    public ControllerApi20(Window window, KeyboardControl keyboard) {
        super(window, keyboard);
    }
}
