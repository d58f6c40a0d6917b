package preview;

import ru.prinoto.stickman.units.Scene;

/**
 * Playback of the onboarding's sample project, redrawing its view on every frame.
 */
public class Playback extends PlaybackBase {

    public Playback(Scene scene, Runnable onFrame) {
        super(scene);
        mOnFrame = onFrame;
    }

    /**
     * The scene it plays, or null while there is none to play.
     */
    public Scene loadedScene() {
        return mScene;
    }
}
