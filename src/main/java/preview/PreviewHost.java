package preview;

import androidx.fragment.app.Fragment;

import ru.prinoto.stickman.features.editor.widgets.StickmanView;

/**
 * A fragment that shows a scene in its stickman view.
 */
public class PreviewHost extends Fragment {

    public StickmanView stickmanView;
}
