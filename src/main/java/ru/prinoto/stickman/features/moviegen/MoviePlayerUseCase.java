/*
 * Plays a movie Scene one frame per tick. Ticks come every mTimeFrame milliseconds from one shared
 * thread and are moved to the observe scheduler; each tick reports whether it is the last frame
 * and then advances the movie, until the movie ends or the stop trigger emits.
 */
package ru.prinoto.stickman.features.moviegen;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.units.Scene;

public class MoviePlayerUseCase {

    public static final long LAST_FRAME = 1;
    public static final long PROGRESS = 0;
    private static final String TAG = "MoviePlayerUseCase";

    private final long mTimeFrame;

    private Scheduler mObserveScheduler;

    private static final Scheduler mTickScheduler = Schedulers.from(Executors.newSingleThreadExecutor());

    private boolean mIsEmitting = false;

    public MoviePlayerUseCase(long timeFrame, @Nonnull Scheduler observeScheduler) {
        mTimeFrame = timeFrame;
        mObserveScheduler = observeScheduler;
    }

    private boolean isLastFrame(@Nonnull Scene scene) {
        // True one frame before the last, because showNext runs after this check: with 10 frames,
        // the tick at index 8 emits LAST_FRAME and then shows frame 9.
        return scene.getCurrentIndex() == (scene.getFramesNumber() - 2);
    }

    /**
     *
     * @param movie an instance of a movie
     * @param stopTrigger stops the ticks when it emits
     * @return an Observable that emits a tick in an interval until the movie ends or stopTrigger emits
     */
    public Observable<Long> buildObservable(@Nonnull Scene movie, @Nonnull ObservableSource<Long> stopTrigger) {
        // The predicate form of takeUntil still lets the tick for which isEnd holds through before
        // completing. mIsEmitting is set on the tick thread and cleared on completion, error or
        // disposal.
        return Observable.interval(mTimeFrame, TimeUnit.MILLISECONDS, mTickScheduler)
                .doOnNext(i -> mIsEmitting = true)
                .observeOn(mObserveScheduler)
                .takeUntil((io.reactivex.functions.Predicate<Long>) i -> movie.isEnd())
                .takeUntil(stopTrigger)
                .map(i -> isLastFrame(movie) ? 1L : 0L)
                .doOnNext(frame -> movie.showNext())
                .doFinally(() -> mIsEmitting = false);
    }

    public boolean isTicking() {
        return mIsEmitting;
    }

}
