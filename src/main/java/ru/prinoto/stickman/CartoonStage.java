package ru.prinoto.stickman;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.Future;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.features.audio.AudioManager;
import ru.prinoto.stickman.units.Scene;

/**
 * Class that holds the current state of the cartoon editor. If used as a singleton, it takes current scene from
 * {@link SceneManager}. Otherwise it uses scene instance provided in the factory method.
 */
public class CartoonStage {

    /**
     * Created eagerly and shared by every defaultStage caller.
     */
    private static CartoonStage sStage = new CartoonStage();

    public Future<Scene> mMovieFuture;
    public AudioManager mAudioManager = AudioManager.getInstance();
    public LiveData<Boolean> mEnforceEpisodesLive = new MutableLiveData<>();

    public static CartoonStage defaultStage() {
        return sStage;
    }

    /**
     * The returned stage always reports s and ignores SceneManager. It still fetches its own
     * mAudioManager from AudioManager.getInstance().
     */
    public static CartoonStage fromScene(@Nonnull Scene s) {
        return new CartoonStage() {
            @Override
            public Scene scene() {
                return s;
            }
        };
    }

    /**
     * Null until mMovieFuture is assigned.
     */
    public Future<Scene> getMovie() {
        return mMovieFuture;
    }

    /**
     * SceneManager is read on every call, so the result follows scene switches.
     */
    public Scene scene() {
        return SceneManager.getInstance().getCurrentScene();
    }
}
