package presenter;

import java.util.function.Supplier;

import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.units.Frame;

/**
 * What a playback shows: the frame its source gives, drawn with its options.
 */
public class StickmanPresenter {

    public final PresenterOptions options = new PresenterOptions();
    public Supplier<Frame> frameSource;
    /**
     * Draws the frame its source gives on a stickman view.
     */
    public final SVPresenter svPresenter = SVPresenter.fromFrameFetcher(() -> frameSource.get());
    /**
     * The view it is shown on, or null while detached.
     */
    public StickmanView view;
    /**
     * Told when the user has put a highlighted unit onto its target, or null.
     */
    public Runnable listener;
}
