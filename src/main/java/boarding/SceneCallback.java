package boarding;

import java.util.function.Supplier;

import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;

/**
 * The frame of a scene a presenter shows. Source 2: the scene's current frame, so the view
 * follows the scene as it plays; otherwise the scene's first frame.
 */
public class SceneCallback implements Supplier<Frame> {

    private final Scene mScene;
    private final int mSource;

    public SceneCallback(Scene scene, int source) {
        mScene = scene;
        mSource = source;
    }

    @Override
    public Frame get() {
        return mSource == 2 ? mScene.currentFrame() : mScene.getFrameByIndex(0);
    }
}
