package windows;

import android.view.Window;

import androidx.core.view.WindowCompat;

public class EdgeToEdge {

    /**
     * Lays the window's content out behind the system bars.
     */
    public static void enable(Window window) {
        WindowCompat.setDecorFitsSystemWindows(window, false);
    }
}
