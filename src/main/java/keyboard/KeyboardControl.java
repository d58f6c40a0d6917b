package keyboard;

import android.view.View;

/**
 * The view whose window's soft keyboard and system bars are controlled.
 */
public class KeyboardControl {

    public final View view;

    public KeyboardControl(View view) {
        this.view = view;
    }
}
