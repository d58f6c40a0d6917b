/*
 * Builds its own stickman view and fills it with frames pulled from a supplier. The owner sets
 * frameSource before committing the fragment, because the field is read only when the view is
 * created.
 */
package boarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.Supplier;

import preview.PreviewHost;
import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.units.Frame;

/**
 * The intro's preview of the sample project: a stickman view showing the frame the playback is on.
 */
public class PreviewFragment extends PreviewHost {

    public Supplier<Frame> frameSource;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stickmanView = new StickmanView(inflater.getContext());
        // With no source set, the view is returned with no presenter set up.
        if (frameSource != null) {
            // The supplier is wrapped here, not called, so a frame is fetched only when the
            // presenter asks for one.
            SVPresenter presenter = SVPresenter.fromFrameFetcher(frameSource::get);
            stickmanView.setupPresenter(presenter);
            presenter.onViewAttached(stickmanView);
        }
        return stickmanView;
    }

    @Override
    public void onDestroyView() {
        // Clears the inherited view reference before the base teardown, so the fragment does not
        // keep a destroyed view.
        stickmanView = null;
        super.onDestroyView();
    }
}
