package coordination;

import hints.Hint;
import presenter.PresenterOptions;

/**
 * Holds the intro scene and its three hints; refresh picks the hint shown over the preview, at
 * most one at a time.
 */
public class HintCoordinator {

    public Object scene;
    public Hint pulse;
    public Hint stack;
    public Hint sweep;
    public PresenterOptions options;
    public Hint active;

    public void refresh() {
        active = pulse != null && pulse.running ? pulse
                : stack != null && stack.running ? stack
                : sweep != null && sweep.running ? sweep
                : null;
        if (options != null && options.jointRenderer != null) {
            options.jointRenderer.listener.run();
        }
    }
}
