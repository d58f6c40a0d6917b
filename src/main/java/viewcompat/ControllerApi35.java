package viewcompat;

import android.view.Window;

import controllers.InsetsControllerBase;
import keyboard.KeyboardControl;

/**
 * System bar control for API 35 and above.
 */
public class ControllerApi35 extends InsetsControllerBase {

    public ControllerApi35(Window window, KeyboardControl keyboard) {
        super(window, keyboard);
    }
}
