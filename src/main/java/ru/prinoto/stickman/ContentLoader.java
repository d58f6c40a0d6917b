package ru.prinoto.stickman;

import io.reactivex.Single;
import ru.prinoto.stickman.units.Scene;

/**
 * Loads a saved project for the onboarding screens and keeps the one last loaded as current.
 */
public class ContentLoader {

    private static ContentLoader sInstance;

    public ProjectHolder current;

    public static synchronized ContentLoader get() {
        if (sInstance == null) {
            sInstance = new ContentLoader();
        }
        return sInstance;
    }

    /**
     * Reads the project archive at the given path; the loaded scene becomes the current project.
     */
    public Single<Scene> load(String path) {
        return SceneManager.getInstance().mSceneLoader.loadFromPathAsync(path)
                .doOnSuccess(scene -> current = new ProjectHolder(scene));
    }
}
