/*
 * Builds a movie Scene from a range of source frames by interpolating each source frame with the
 * next one, in parallel on a shared pool sized to the processor count. buildUseCaseObservable
 * submits generate on the use case's own executor and returns a progress subject that counts
 * processed source frames. generate cuts the range into one slice per core and runs
 * doGenerateSlice for each. It joins the slices in order, refreshes bounding boxes of transparent
 * frames in a second parallel pass, then applies frame-by-frame unit animations. Slices and the
 * waiting thread all write to the one progress subject under its lock, and the finished Scene is
 * reached through the Future kept on the CartoonStage.
 */
package ru.prinoto.stickman.features.moviegen;

import android.util.Log;
import android.util.Pair;

import com.google.common.base.Optional;
import com.google.inject.internal.Preconditions;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.CartoonStage;
import ru.prinoto.stickman.features.audio.AudioData;
import ru.prinoto.stickman.generator.interpolator.ConstantLengthInterpolator;
import ru.prinoto.stickman.generator.interpolator.IInterpolator;
import ru.prinoto.stickman.generator.interpolator.NullInterpolator;
import ru.prinoto.stickman.units.FBFAnimation;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UseCase;

public class MovieGeneratorUseCase extends UseCase<Integer> {

    private static final String TAG = "MovieGenerator";

    /**
     * Sets both the size of the shared slice pool and how many slices each pass is cut into.
     */
    private static final int CORES_NUMBER = Runtime.getRuntime().availableProcessors();

    // various helpers to parallel movie generation and animation
    private static final ExecutorService mSliceExecutor = Executors.newFixedThreadPool(CORES_NUMBER);

    private final CartoonStage mCartoonStage; // kinda glue
    /**
     * Each source frame from the start index up to end - 1 is interpolated with its successor, so
     * end must itself be a valid source frame index.
     */
    private final int mStartIndex; // indices in original scene to make movie from
    private final int mEndIndex;

    public MovieGeneratorUseCase(CartoonStage c) {
        // Covers the whole scene, from the first frame to the scene's last index.
        this(c, 0, c.scene().lastIndex());
    }

    public MovieGeneratorUseCase(CartoonStage cs, int startIndex, int endIndex) {
        // The base executor has at most one thread and a SynchronousQueue with no capacity. While
        // a generation runs, a second submit is rejected with RejectedExecutionException instead
        // of waiting, and an idle thread is dropped after one minute.
        super(new ThreadPoolExecutor(0, 1, 1, TimeUnit.MINUTES, new SynchronousQueue<Runnable>()));
        mCartoonStage = cs;
        mStartIndex = startIndex;
        mEndIndex = endIndex;
    }

    /**
     * For each animated unit name, maps the animation's source range onto movie indices and walks
     * those frames. On movie indices divisible by the period the unit advances with nextState; on
     * the others it is set to the state reached so far. With period 3 the state changes at 0, 3
     * and 6 and holds in between, and frames without a unit of that exact name are skipped.
     */
    private static void applyFrameAnimation(HashMap<String, FBFAnimation> animations,
                                            @Nonnull Scene source, @Nonnull Scene movie) {
        for (String animated : animations.keySet()) {
            // The state starts again at (0, false) for every animated name.
            Pair<Integer, Boolean> state = new Pair<>(0, false);
            FBFAnimation anim = animations.get(animated);
            if (anim == null) {
                continue;
            }
            int frameIndices[] = anim.toIndices(source);
            frameIndices = translateSrcRangeToMovieRange(movie, frameIndices[0], frameIndices[1]);
            for (int i = frameIndices[0]; i < frameIndices[1]; ++i) {
                Frame f = movie.getFrameByIndex(i);
                Optional<Unit> u = f.findUnitByExactName(animated);
                if (u.isPresent()) {
                    if (i % anim.period == 0) {
                        state = u.get().nextState(state, anim.loop);
                    } else {
                        u.get().setAssetsState(state.first);
                    }
                }
            }
        }

        // animate multiframed assets, we'll have to adjust their BBoxes
        Set<String> multi = source.mUnitsAssets.multiframedAssets();
        // Names are compared with their number removed, so every numbered copy of a multi-framed
        // asset gets its bounding box recomputed after its state changed.
        Set<Unit> toBeUpdated = movie.findUnits(unit -> multi.contains(SceneHelper.removeNumber(unit.getName())));
        for (Unit u : toBeUpdated) {
            u.updateBoundingBox();
        }
    }

    /**
     * Restore frames ids
     */
    private void assignFrameNumbers(Scene movie) {
        int i = 0;
        for (Frame f : movie.getFrames()) {
            f.setId(i);
            i++;
        }
    }

    /**
     * Slices and the waiting thread report to one subject: the first error ends it, later ones
     * are dropped.
     */
    private static void failOnce(@Nonnull BehaviorSubject<Integer> progress, @Nonnull Throwable e) {
        // Locking on the subject also serialises this with the slices' onNext calls, because an
        // RxJava Subject must not be signalled from several threads at once.
        synchronized (progress) {
            if (!progress.hasThrowable()) {
                progress.onError(e);
            }
        }
    }

    /**
     * Multiple instances of this method generate slices
     * of a movie, concatenation will be done after
     * @param start Inclusive
     * @param end Exclusive
     */
    private static List<Frame> doGenerateSlice(int start, int end, @Nonnull Scene src, @Nonnull Scene movie,
                                               @Nonnull AtomicInteger counter, @Nonnull BehaviorSubject<Integer> progress) {
        List<Frame> slice = new LinkedList<>();
        if (start == end) {
            return slice;
        }

        // interpolated frames are appended to 'slice' array
        IInterpolator i;
        if (src.mNoInterpolation) {
            i = new NullInterpolator();
        } else {
            i = new ConstantLengthInterpolator();
        }

        // generate frames
        for (int frameIdx=start; frameIdx < end; ++frameIdx) {
            synchronized (progress) {
                // The shared counter makes each emitted value the total of source frames started
                // across all slices, not a per-slice count.
                progress.onNext(counter.incrementAndGet());
            }
            Frame f = src.getFrames().get(frameIdx);
            Frame fNext = src.getFrames().get(frameIdx + 1);

            // The configured count is scaled by this source frame's speed modifier and truncated.
            // With 4 and a modifier of 0.3 it gives 1; with 0.1 it gives 0, which interpolation
            // raises to 1, while without interpolation 0 is kept.
            int interframes = (int) (movie.mConfig.mSpeed.mInterframesNumber * movie.getSpeedMod(frameIdx));
            if (!src.mNoInterpolation) {
                interframes = Math.max(interframes, 1);
            }
            List<Frame> interpolated = i.interpolate(f, fNext, interframes, movie);
            // Thread.interrupted also clears the flag, so an interruption is reported here only
            // once.
            if (Thread.interrupted() || interpolated == null) {
                Log.d(TAG, "generate: interrupted");
                failOnce(progress, new InterruptedException());
                break;
            }

            slice.addAll(interpolated);
        }

        return slice;
    }


    /**
     * Requires more than one source frame. Progress completes only after both passes and the
     * animation step; a failure while waiting for slices is put on progress and rethrown, so the
     * Future fails too.
     */
    private Scene generate(@Nonnull Scene mSource, int start, int end, @Nonnull BehaviorSubject<Integer> progress) throws Exception {
        Preconditions.checkArgument(mSource.getFrames().size() > 1);

        Scene movie = new Scene();
        movie.mIsMovie = true;
        movie.mUnitsAssets = mSource.mUnitsAssets;
        movie.mSize = mSource.mSize;
        movie.mConfig.mSpeed = mSource.mConfig.mSpeed;
        movie.mSource = mSource;
        movie.mSpeedMods = mSource.mSpeedModifier.getFineSpeedValues(mSource.getFramesNumber());
        movie.mAssetsOp = mSource.mAssetsOp;
        mSource.mMasks.copyInto(movie.mMasks);

        // A range that doesn't end at the source's last frame counts as a slice of the scene and
        // gets empty audio and no unit animations of its own.
        boolean isSliced = end != (mSource.getFramesNumber() - 1);
        if (!isSliced) {
            movie.mAudioData = mSource.mAudioData.copy();
            movie.mUnitAnimations.putAll(mSource.mUnitAnimations);
        } else {
            movie.mAudioData = new AudioData();
        }

        // different threads for autogeneration
        Collection<Future<List<Frame>>> results = new LinkedList<>();

        int slicesNumber = CORES_NUMBER;
        int length = end - start;
        // With 4 cores, start 0 and end 10, sliceSize is 2 and the slices are [0,2), [2,4), [4,6)
        // and [6,10), so the last one takes the remainder. When the range is shorter than the core
        // count, every slice but the last is empty.
        int sliceSize = length / slicesNumber;
        final AtomicInteger counter = new AtomicInteger();
        for (int sliceIdx = 0; sliceIdx < slicesNumber; ++sliceIdx) {
            int sliceStart = sliceIdx * sliceSize;
            int sliceEnd = sliceIdx == (slicesNumber - 1)
                    ? length
                    : (sliceIdx + 1) * sliceSize;
            Log.e(TAG, sliceStart + " " + sliceEnd + " :" + length);
            results.add(mSliceExecutor.submit(() -> doGenerateSlice(start + sliceStart, start + sliceEnd,
                    mSource, movie, counter, progress)));
        }

        long startTime = System.currentTimeMillis();
        try {
            for (Future<List<Frame>> result : results) {
                // Waiting in submission order keeps the joined frames in source order, whatever
                // order the slices finish in.
                movie.getFrames().addAll(result.get());
            }
        } catch (Exception e) {
            failOnce(progress, e);
            throw e;
        }
        Log.d(TAG, "generating took " + (System.currentTimeMillis() - startTime));


        // additional pass: frames with transparency get their bounding boxes updated, in parallel slices
        Collection<Future> adjustFutures = new LinkedList<>();
        // The finished frame list is cut into per-core ranges the same way as before, so each task
        // works on its own frames.
        int frameCount = movie.getFrames().size();
        int slicesNum = CORES_NUMBER;
        int slice = frameCount / slicesNum;
        for (int sliceIdx = 0; sliceIdx < slicesNum; ++sliceIdx) {
            int sliceStart = sliceIdx * slice;
            int sliceEnd = sliceIdx == (slicesNum - 1) ? frameCount : (sliceIdx + 1) * slice;
            Log.e(TAG, sliceStart + " " + sliceEnd + " :" + frameCount);
            adjustFutures.add(mSliceExecutor.submit(() -> {
                for (Frame f : movie.getFramesRange(sliceStart, sliceEnd - 1)) {
                    if (f.hasTransparency()) {
                        f.updateBoundingBoxes();
                    }
                }
            }));
        }

        startTime = System.currentTimeMillis();
        // All adjustments must finish before the movie is rewound and animated, since those steps
        // touch the same frames.
        for (Future f : adjustFutures) {
            f.get();
        }
        Log.d(TAG, "adjusting took " + (System.currentTimeMillis() - startTime));

        movie.ffToStart();
        // Animations come from the source rather than from movie.mUnitAnimations, so sliced movies
        // are animated as well.
        applyFrameAnimation(mSource.mUnitAnimations, mSource, movie);

        progress.onComplete();

        return movie;
    }


    /**
     * Considering that movie==>scene map already exists,
     * @param movie Movie
     * @param index1 Include
     * @param index2 Exclude
     * @return range array
     */
    private static int[] translateSrcRangeToMovieRange(Scene movie, int index1, int index2) {
        Preconditions.checkArgument(movie.isMovie());
        // Two -1 values stand for the whole source, from 0 to its last frame.
        if (index2 == -1 && index1 == -1) {
            index2 = movie.mSource.getFramesNumber() - 1;
            index1 = 0;
        }
        Preconditions.checkArgument(index2 > index1);

        int r[] = new int[]{-1, -1};

        // Keeps the first movie frame whose origin index equals each bound.
        for (int i = 0; i < movie.getFramesNumber(); ++i) {
            if (r[0] == -1 && movie.getFrameByIndex(i).mOriginFrameIndex == index1) {
                r[0] = i;
            }
            if (r[1] == -1 && movie.getFrameByIndex(i).mOriginFrameIndex == index2) {
                r[1] = i;
            }
        }

        // An unmatched start falls back to movie index 0, an unmatched end to the last movie
        // index.
        if (r[0] == -1) {
            r[0] = 0;
        }
        if (r[1] == -1) {
            r[1] = movie.getFramesNumber() - 1;
        }

        return r;
    }

    @Override
    public Observable<Integer> buildUseCaseObservable() {
        BehaviorSubject<Integer> progress = BehaviorSubject.createDefault(0);

        try {
            // The generation Future is stored on the CartoonStage, where getMovie reads it. If the
            // submit is rejected because a generation is still running, progress, which starts at
            // 0, errors at once.
            mCartoonStage.mMovieFuture = mThreadExecutor.submit(() ->
                    generate(mCartoonStage.scene(), mStartIndex, mEndIndex, progress)
            );

        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Rejected task");
            progress.onError(e);

        } catch (Exception e) {
            e.printStackTrace();
            progress.onError(e);
        }

        return progress;
    }

    public Future<Scene> getMovie() {
        return mCartoonStage.mMovieFuture;
    }
}
