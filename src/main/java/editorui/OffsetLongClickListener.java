package editorui;

import android.view.View;

/**
 * Told when a draw tool button of the tool drawer is held, to start drawing with an offset from
 * the finger.
 */
public interface OffsetLongClickListener {
    boolean onDrawOffsetLongClick(View button);
}
