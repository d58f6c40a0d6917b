/*
 * Coordinates movie generation and playback for SimplePreviewFragment on top of
 * AbstractPreviewPresenter. preparePreview runs the inherited frame-range generation, reports
 * percent progress on the main thread and starts playback when generation completes. Playback
 * waits on the stage's movie future on the computation scheduler, points the stickman presenter at
 * that scene's frames, and pushes progress to the view on each emitted tick. Subscriptions are
 * collected in mCompDisposable and cleared in onDetachView; mView is null between detach and the
 * next attach, so every view callback checks it.
 */
package ru.prinoto.stickman.features.preview;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.CartoonStage;
import ru.prinoto.stickman.features.editor.widgets.presenters.IStickmanView;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.units.Scene;

class SimplePreviewPresenter extends AbstractPreviewPresenter {
    private static final String TAG = "SimplePreviewPresenter";
    private ISimplePreviewView mView;
    /**
     * Uses clear rather than dispose on detach, which keeps the container usable for subscriptions
     * added after a later reattach.
     */
    private CompositeDisposable mCompDisposable = new CompositeDisposable();


    SimplePreviewPresenter(@Nonnull CartoonStage stage, int w, int h, @Nullable IPlaybackCallback playbackCbk) {
        super(stage, w, h, playbackCbk);
    }

    @Override
    public ISimplePreviewView getView() {
        return mView;
    }

    /**
     * stView is the stickman widget; SVPresenter draws into it while this presenter drives
     * playback.
     */
    void onAttachView(ISimplePreviewView view, IStickmanView stView) {
        mView = view;
        mView.setPresenter(this);
        mStickmanPresenter.onViewAttached(stView);
    }

    void onDetachView() {
        // Playback is stopped before the widget detaches and the view is dropped, so no tick
        // renders into a detached view.
        doStopPlayback();
        mStickmanPresenter.onViewDetach();
        mView = null;
        mCompDisposable.clear();
    }

    @Override
    public void onGenerateRequested() {
        // If scheduling generation throws RejectedExecutionException, the request is dropped
        // silently and no view callback fires.
        try {
            preparePreview();
        } catch (RejectedExecutionException e) {
            // ignored
        }
    }

    /**
     * Presses play button
     */
    @Override
    public void onPlayRequested() {

        Log.e(TAG, "onPlayRequested");
        // A second tap during playback would start a parallel subscription, so a ticking player
        // returns early.
        if (mPlayerUseCase.isTicking()) {
            // already playing
            return;
        }

        // fromFuture blocks while waiting on the movie future; subscribeOn moves that wait onto
        // the computation scheduler.
        Disposable d = Observable.fromFuture(stage().getMovie())
                .subscribeOn(Schedulers.computation())
                .flatMap((s) -> {
                    // The frame fetcher is set before playback starts so the widget reads frames
                    // of this scene and not a stale one.
                    mStickmanPresenter.setFrameFetcher(s::currentFrame);
                    return startPlayback(s, false);
                    })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((unused) -> {
                    if (mView != null) {
                        mView.showPlayingStarted();
                    }
                })
                .subscribe((unused) -> {
                    if (mView != null) {
                        // Each item emitted by startPlayback is a tick; only the current progress
                        // is read, not the item.
                        mView.showPlaybackProgress(getProgress());
                    }
                },
                (err) -> {
                    err.printStackTrace();
                    // error in playback
                    if (mView != null) {
                        mView.showError(err);
                    }
                },
                () -> {
                    // end of playback
                    boolean naturally = getMovieSync().isEnd();
                    onStopPlaybackRequested(naturally);
                    if (mView != null && naturally) {
                        mView.onPlaybackFinishedNaturally();
                    }
                });

        mCompDisposable.add(d);
    }

    /**
     * Seek bar moved or moved
     */
    void onSeekingStarted() {
        // Playback is stopped first so the player does not overwrite the position the user is
        // dragging to.
        doStopPlayback();
        if (mView != null) {
            mView.showOverlay(false);
        }
    }

    /**
     * Internally called on seekbar change
     * @param r accepted values 0..100
     */
    @Override
    public void onSetPlaybackProgress(int r) {
        // Seeks are ignored until the movie future is done, so the get below never waits on the
        // main thread.
        if (!stage().getMovie().isDone()) {
            return;
        }

        try {
            Scene s = stage().getMovie().get();
            float rr = r / 100.f;
            // For r 50 and a 240-frame scene, rr is 0.5 and frame 120 is selected.
            int f = (int) (s.getFramesNumber() * rr);
            s.setFrame(f);
            if (mView != null) {
                mView.showPlaybackProgress(rr);
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop button clicked
     */
    public void onStopClicked() {
        doStopPlayback();
    }

    /**
     *
     * @param b indicates whether an overlay should be displayed
     */
    @Override
    public void onStopPlaybackRequested(boolean b) {
        doStopPlayback();
        if (mView != null) {
            mView.showPlaybackStopped(b);
        }
    }

    @Override
    public SVPresenter stickmanPresenter() {
        return mStickmanPresenter;
    }

    private void preparePreview() {
        // Generates the whole scene, frames 0 to the last index inclusive.
        Disposable d = preparePreview(0, stage().scene().getFramesNumber() - 1)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    Log.d(TAG, "started generating");
                    if (mView != null) {
                        mView.showGeneratingStarted();
                    }
                })
                .subscribe(i -> {
                    // With 101 frames the divisor is 100, so item 50 gives 50%; Math.max keeps the
                    // divisor at 1 for one-frame or empty scenes.
                    int progr = i * 100 / Math.max(1, stage().scene().getFramesNumber() - 1);
                    if (mView != null) {
                        mView.showGeneratingProgress(progr);
                    }
                }, throwable -> {
                    if (mView != null) {
                        mView.showError(throwable);
                    }
                }, () -> {
                    if (mView != null) {
                        mView.showGeneratedFinished();
                    }
                    // Playback starts automatically once the movie is generated, whether or not a
                    // view is attached.
                    onPlayRequested();
                });
        mCompDisposable.add(d);
    }
}
