/*
 * Base for preview screens. It wraps the stage's scene in a preview-configured SVPresenter,
 * generates the movie for a frame range through MovieGeneratorUseCase, and plays a generated scene
 * through MoviePlayerUseCase. Once the stage's movie future is done, getMovieSync and getProgress
 * read from it. Subclasses call preparePreview, then startPlayback with the generated scene, then
 * doStopPlayback. doStopPlayback notifies the optional callback and pushes a value into the valve
 * subject given to the player observable.
 */
package ru.prinoto.stickman.features.preview;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.CartoonStage;
import ru.prinoto.stickman.features.editor.widgets.presenters.DrawingConfig;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.features.moviegen.MovieGeneratorUseCase;
import ru.prinoto.stickman.features.moviegen.MoviePlayerUseCase;
import ru.prinoto.stickman.units.Scene;

public abstract class AbstractPreviewPresenter {

    private final CartoonStage mCartoonStage;
    /**
     * Subject passed to every player observable built by startPlayback; doStopPlayback emits on
     * it.
     */
    private PublishSubject<Long> mPlaybackValve = PublishSubject.create();

    protected SVPresenter mStickmanPresenter;
    protected final MoviePlayerUseCase mPlayerUseCase;
    protected final MovieGeneratorUseCase mGeneratorUseCase;
    private IPlaybackCallback mPlaybackCallback;

    public AbstractPreviewPresenter(CartoonStage stage) {
        // Covers the whole scene, from frame 0 to its last index, with no playback callback.
        this(stage, 0, stage.scene().lastIndex(), null);
    }

    public AbstractPreviewPresenter(CartoonStage stage, int startIndex, int endIndex, @Nullable IPlaybackCallback playbackCallback) {
        mCartoonStage = stage;
        mStickmanPresenter = SVPresenter.fromScene(stage.scene());
        mPlaybackCallback = playbackCallback;

        // Sets the presenter's drawing config for preview: camera applied, preview mode on, and
        // drawing clipped to the movie area.
        DrawingConfig config = mStickmanPresenter.getDrawingConfig();
        config.mApplyCamera = true;
        config.mIsPreview = true;
        config.mClipMovieArea = true;

        mPlayerUseCase = new MoviePlayerUseCase(16L, AndroidSchedulers.mainThread());
        mGeneratorUseCase = new MovieGeneratorUseCase(mCartoonStage, startIndex, endIndex);
    }

    public final CartoonStage stage() {
        return mCartoonStage;
    }

    public SVPresenter stickmanPresenter() {
        return mStickmanPresenter;
    }

    public abstract void onSetPlaybackProgress(int position);

    public final Scene scene() {
        return stage().scene();
    }

    /**
     * Returns the generated scene only if the stage's movie future has finished. It returns null,
     * without blocking, while generation runs, if it failed, or if the wait was interrupted.
     */
    @Nullable
    public Scene getMovieSync() {
        try {
            if (stage().getMovie().isDone()) {
                return stage().getMovie().get();
            } else {
                return null;
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fraction of the generated movie already played, current index over frame count; e.g. index
     * 30 of 120 frames gives 0.25. Returns 0 while generation is still running or if it failed.
     */
    public float getProgress() {
        if (!stage().getMovie().isDone()) {
            return 0;
        }
        float progress;
        try {
            Scene scene = stage().getMovie().get();
            progress = (float) scene.getCurrentIndex() / (float) scene.getFramesNumber();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return 0;
        }

        return progress;
    }

    protected Observable<Integer> preparePreview(int startIndex, int endIndex) {
        return mGeneratorUseCase.buildUseCaseObservable();
    }

    /**
     * Resumes from the scene's current frame unless asked to restart or the scene is already at
     * its end; e.g. stopped at frame 40 resumes at 40, while a finished scene restarts at 0. The
     * index is set before the callback, so onStarted sees it.
     */
    protected Observable<Long> startPlayback(@Nonnull Scene scene, boolean overrideCurrentFrame) {
        int startIndex;
        if (overrideCurrentFrame || scene.isEnd()) {
            startIndex = 0;
        } else {
            startIndex = scene.getCurrentIndex();
        }

        scene.setCurrentIndex(startIndex);

        if (mPlaybackCallback != null) {
            mPlaybackCallback.onStarted(scene, startIndex);
        }

        return mPlayerUseCase.buildObservable(scene, mPlaybackValve);
    }

    /**
     * The callback hears about the stop before the valve emits.
     */
    protected void doStopPlayback() {
        if (mPlaybackCallback != null) {
            mPlaybackCallback.onStopped();
        }
        mPlaybackValve.onNext(0L);
    }

    public abstract void onStopPlaybackRequested(boolean finished);

    public abstract void onPlayRequested();

    public abstract void onGenerateRequested();

    public abstract IPreviewView getView();

    /**
     * Optional hooks around playback: onStarted gets the scene and its starting frame, and
     * onStopped fires from doStopPlayback.
     */
    public interface IPlaybackCallback {
        void onStarted(@Nonnull Scene scene, int startIndex);
        void onStopped();
    }
}
