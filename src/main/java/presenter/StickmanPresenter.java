package presenter;

import java.util.function.Supplier;

import ru.prinoto.stickman.units.Frame;

/**
 * What a playback shows: the frame its source gives, drawn with its options.
 */
public class StickmanPresenter {

    public final PresenterOptions options = new PresenterOptions();
    public Supplier<Frame> frameSource;
}
