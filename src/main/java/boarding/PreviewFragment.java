package boarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import preview.PreviewHost;
import ru.prinoto.stickman.features.editor.widgets.StickmanView;

/**
 * The intro's preview of the sample project.
 */
public class PreviewFragment extends PreviewHost {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stickmanView = new StickmanView(inflater.getContext());
        return stickmanView;
    }

    @Override
    public void onDestroyView() {
        stickmanView = null;
        super.onDestroyView();
    }
}
