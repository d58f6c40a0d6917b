/*
 * Presenter for the sound screen. It renders the stage scene's preview frames in the background,
 * then either restores the scene's saved audio mode or asks the view to choose one, and it runs
 * playback and recording. Rx work runs on computation threads and results are delivered on the
 * main thread. Subscriptions are collected in one CompositeDisposable, which is cleared when the
 * view detaches. Audio state lives in the AudioManager singleton and in the movie's AudioData,
 * which onApplyRequested assigns back to the stage scene; mView is set by onAttachView and cleared
 * by onDetachView.
 */
package ru.prinoto.stickman.features.audio;

import android.util.Log;

import com.google.inject.internal.Preconditions;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.RejectedExecutionException;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.CartoonStage;
import ru.prinoto.stickman.features.editor.widgets.presenters.IStickmanView;
import ru.prinoto.stickman.features.preview.AbstractPreviewPresenter;
import ru.prinoto.stickman.units.Scene;

public class SoundMakerPresenter extends AbstractPreviewPresenter {

    private static final String TAG = "SoundMakerPresenter";

    /**
     * Holds the generation and playback subscriptions so that onDetachView can cancel them
     * together.
     */
    private CompositeDisposable mCompDisposable = new CompositeDisposable();

    private AudioManager mAudioManager = AudioManager.getInstance();

    /**
     * One-shot flag: onPlayRequested reads it and resets it, so audio is not started for playback
     * when a recording is about to start.
     */
    private boolean mRecordingRequested;

    ISoundMaker mView;

    SoundMakerPresenter(@Nonnull CartoonStage scene) {
        super(scene);
    }

    /**
     * @return false if the stored audio is empty and a new one has to be chosen
     */
    private boolean prepareExistingSoundIfNeeded() {
        // Checks run in the order voice, then music, then nothing, and the first match wins. If
        // none matches, the mode is left unchanged and the method still returns true.
        AudioData data = scene().mAudioData;
        if (mAudioManager.hasVoiceRecorded(data)) {
            long mt = getMovieSync().playtimeInMs();
            // false keeps the existing recording buffer; the length is the movie's playtime in
            // milliseconds.
            mAudioManager.setModeVoice(movieAudio(), false, mt);
            mView.onAudioReady();

        } else if (mAudioManager.hasMusicSelected(data)) {
            mAudioManager.setModeMusic(movieAudio(), data.mMusicPath);
            mView.onAudioReady();
        } else if (mAudioManager.hasNothing(data)) {
            mAudioManager.setModeNoAudio(movieAudio());
            mView.onAudioReady();

            // Only the "nothing stored" case returns false, which makes the completion handler ask
            // the user to choose audio.
            return false;
        }
        return true;
    }

    private void preparePreview() {
        // Renders frames 0 through framesNumber-1, emitting an integer for each step.
        final Disposable d = preparePreview(0, stage().scene().getFramesNumber() - 1)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    Log.d(TAG, "started generating");
                    // UI
                    if (mView != null) {
                        mView.showGeneratingStarted();
                    }
                })
                .subscribe(integer -> {
                    // UI
                    int percent = integer * 100 / Math.max(1, stage().scene().getFramesNumber() - 1);
                    if (mView != null) {
                        mView.showGeneratingProgress(percent);
                    }

                }, e -> {
                    // UI
                    if (mView != null) {
                        mView.showError(e);
                    }
                }, () -> {
                    if (mView != null) {
                        // Throws if generation completed without a movie.
                        Preconditions.checkNotNull(getMovieSync());

                        // make Movie the frame source for Presenter
                        mStickmanPresenter.setFrameFetcher(getMovieSync()::currentFrame);

                        mView.showGeneratedFinished();

                        boolean prepared = prepareExistingSoundIfNeeded();

                        if (!prepared) {
                            mView.chooseAudio();
                        }
                    }
                });
        mCompDisposable.add(d);
    }

    @Override
    public ISoundMaker getView() {
        return this.mView;
    }

    @Override
    public void onGenerateRequested() {
        try {
            // If the executor rejects the work, the exception is swallowed and generation simply
            // does not start.
            preparePreview();
        } catch (RejectedExecutionException e) {

        }
    }

    @Override
    public void onPlayRequested() {
        // Waits for the stage's movie on a computation thread. Unless recording is starting, audio
        // is started at time 0 before frame playback begins. On completion it stops and rewinds
        // through onStopRequested.
        final boolean recording = mRecordingRequested;
        mRecordingRequested = false;
        // fromFuture blocks a computation thread until the stage's movie is available.
        final Disposable d = Observable.fromFuture(stage().getMovie())
                .subscribeOn(Schedulers.computation())
                .flatMap(scene -> {
                    mStickmanPresenter.setFrameFetcher(scene::currentFrame);
                    if (!recording) {
                        // In a recording run, the audio start is done by onStartRecordingRequested
                        // instead.
                        mAudioManager.startAtTime(scene.mAudioData, 0, false);
                    }
                    return startPlayback(scene, false);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d1 -> {
                    // UI
                    if (mView != null) {
                        mView.showPlayingStarted();
                    }
                })
                .subscribe(l -> {
                    // UI
                    if (mView != null) {
                        mView.showPlaybackProgress(getProgress());
                    }
                }, e -> {
                    e.printStackTrace();
                    // UI
                    if (mView != null) {
                        mView.showError(e);
                    }

                }, () -> {
                    // Completion stops audio and rewinds through onStopRequested before the view
                    // is told that playback stopped.
                    onStopRequested();
                    // UI
                    if (mView != null) {
                        mView.showPlaybackStopped(false);
                    }

                });

        mCompDisposable.add(d);
    }

    @Override
    public void onStopPlaybackRequested(boolean atEnd) {
        // Audio is stopped before frame playback, then the widgets are refreshed.
        mAudioManager.stopAll();
        doStopPlayback();

        // UI
        if (mView != null) {
            mView.updateWidgets();
        }
    }

    @Override
    public void onSetPlaybackProgress(int progress) {
    }

    public void onAttachView(ISoundMaker view, IStickmanView stickmanView) {
        mView = view;

        mStickmanPresenter.onViewAttached(stickmanView);
    }

    void onDetachView() {
        mStickmanPresenter.onViewDetach();

        mView = null;
        // clear disposes the current subscriptions but leaves the container usable, so the next
        // attach can add new ones.
        mCompDisposable.clear();
    }

    /**
     * @return the sound that is being used in movie
     */
    AudioData movieAudio() {
        // Throws if the movie is not ready yet; every mode-changing call below depends on this.
        Preconditions.checkNotNull(getMovieSync());
        return getMovieSync().mAudioData;
    }

    /**
     * Prepare scene to save silence
     */
    public void oNoAudioRequested() {
        mAudioManager.setModeNoAudio(movieAudio());

        // UI
        if (mView != null) {
            mView.onAudioReady();
        }
    }

    public void onApplyRequested() {
        // Assigns the movie's AudioData object to the stage scene, then the view finishes.
        scene().mAudioData = movieAudio();

        // UI
        if (mView != null) {
            mView.onSoundApplied();
        }
    }

    public void onChooseAudio() {
        // Any playback or recording is stopped before the audio method is chosen again.
        onStopRequested();

        if (mView != null) {
            mView.chooseAudio();
        }
    }


    /**
     * Ready for playback or recording
     *
     * @param path chosen music path
     */
    void onMusicRequested(@Nonnull String path) {
        Preconditions.checkNotNull(getMovieSync());
        mAudioManager.setModeMusic(movieAudio(), path);
        mView.onAudioReady();
    }

    /**
     * Ready for recording
     *
     * @param initBuffer true if need initialize buffer (for post-recording)
     */
    void onPrepareVoiceRequested(boolean initBuffer) {
        // Throws if the movie is not ready; voice length is the movie's playtime, for example 4000
        // for a 4-second movie.
        Preconditions.checkNotNull(getMovieSync());
        long mt = getMovieSync().playtimeInMs();
        mAudioManager.setModeVoice(movieAudio(), initBuffer, mt);
        mView.onAudioReady();
    }

    void prepareAudio(@Nonnull Scene stage, String pathToFile) {
        mAudioManager.setModeMusic(movieAudio(), pathToFile);

        // UI
        if (mView != null) {
            mView.onAudioReady();
        }
    }

    /**
     * Ready for recording
     *
     * @param initBuffer       true if need initialize buffer (for post-recording)
     * @param externalLengthMs length of the recording in milliseconds
     */
    void prepareVoiceRecording(@Nonnull Scene scene, boolean initBuffer, long externalLengthMs) {
        mAudioManager.setModeVoice(movieAudio(), initBuffer, externalLengthMs);

        // UI
        if (mView != null) {
            mView.onAudioReady();
        }
    }

    public void onStartRecordingRequested() {
        // The flag must be set before onPlayRequested reads it. Frame playback then starts
        // asynchronously, while recording starts right away on this thread at time 0.
        mRecordingRequested = true;
        onPlayRequested();
        mAudioManager.startAtTime(movieAudio(), 0, true);
        if (mView != null) {
            mView.updateWidgets();
        }
    }

    public void onStopRequested() {
        // stopAll is called again inside onStopPlaybackRequested; the extra call also covers audio
        // that was started without frame playback.
        mAudioManager.stopAll();

        onStopPlaybackRequested(false);

        Scene s = getMovieSync();
        if (s != null) {
            // Rewinds the movie so that the next play or record starts from the first frame.
            s.ffToStart();
        }

        if (mView != null) {
            mView.updateWidgets();
        }
    }

    public boolean willPlayAudio() {
        // Dereferences the movie without a null check; updateWidgets calls this only after
        // confirming that the movie is non-null.
        Scene s = getMovieSync();

        return mAudioManager.hasVoiceRecorded(s.mAudioData) ||
                mAudioManager.hasMusicSelected(s.mAudioData);
    }
}
