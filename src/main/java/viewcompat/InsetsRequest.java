package viewcompat;

import android.view.View;

import androidx.core.view.ViewCompat;

public class InsetsRequest {

    /**
     * Asks for a new pass of window insets to the view.
     */
    public static void request(View view) {
        ViewCompat.requestApplyInsets(view);
    }
}
