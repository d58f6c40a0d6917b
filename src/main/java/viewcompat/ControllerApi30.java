package viewcompat;

import android.view.Window;

import controllers.InsetsControllerBase;
import keyboard.KeyboardControl;

/**
 * System bar control for API 30 and above.
 */
public class ControllerApi30 extends InsetsControllerBase {

    public ControllerApi30(Window window, KeyboardControl keyboard) {
        super(window, keyboard);
    }
}
