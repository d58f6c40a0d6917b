package preview;

import androidx.fragment.app.Fragment;

import ru.prinoto.stickman.features.editor.widgets.StickmanView;

/**
 * A fragment that shows a scene in its stickman view.
 */
public class PreviewHost extends Fragment {

    public StickmanView stickmanView;

    /**
     * Shows the scene again from the frame it is on now.
     */
    public void restart() {
        if (stickmanView != null) {
            stickmanView.redraw();
        }
    }
}
