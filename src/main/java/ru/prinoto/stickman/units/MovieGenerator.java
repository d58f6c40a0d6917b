package ru.prinoto.stickman.units;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.util.Pair;

import com.google.common.base.Optional;
import com.google.inject.internal.Preconditions;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import ru.prinoto.stickman.features.audio.AudioData;
import ru.prinoto.stickman.generator.interpolator.ConstantLengthInterpolator;
import ru.prinoto.stickman.generator.interpolator.IInterpolator;

/**
 * Builds a movie scene by interpolating between consecutive source frames in parallel, using one
 * pool thread per core.
 */
@Deprecated
public class MovieGenerator {

    private static final String TAG = "MovieGenerator";

    public static final int SIGNAL_GENERATOR_STARTED = 100;
    public static final int SIGNAL_FRAME_COMPLETED = 101;
    public static final int SIGNAL_GENERATOR_IS_DONE = 102;

    private static final int CORES_NUMBER = Runtime.getRuntime().availableProcessors();
    /**
     * Static pool shared by every call. Its threads are never shut down here.
     */
    private static ExecutorService mGenExecutor =
            Executors.newFixedThreadPool(CORES_NUMBER);

    private static final int LOG_THROTTLE = 1;

    @WorkerThread
    public static Scene generate(final @NonNull Scene source, @Nullable Handler h) throws InterruptedException, ExecutionException {
        return generate(source, 0, source.getFramesNumber() - 1, h);
    }

    /**
     * Generates movie for the selected part of the source scene.
     *
     * The order of actions:
     * 1. Generate frames and image data
     * 2. Recalculate bounding boxes in multiple threads
     * 3. FF to the beginning of the scene
     * 4. Apply frame animations from the start of the scene, so they work right from any FF
     *
     * @param source source scene
     * @param start start frame number
     * @param end end frame number (inclusive)
     * @param h handler for progress reports
     * @return movie scene with all data
     */
    @WorkerThread
    public static Scene generate(final @NonNull Scene source, final int start, final int end, final Handler h) throws InterruptedException, ExecutionException {
        // At least two frames are needed, because every step interpolates frame i into frame i+1.
        Preconditions.checkArgument(source.getFrames().size() > 1);

        if (h != null)
            h.obtainMessage(SIGNAL_GENERATOR_STARTED).sendToTarget();

        final Scene result = new Scene(source.mSize);
        result.mIsMovie = true;
        result.mUnitsAssets = source.mUnitsAssets;

        result.mSize = source.mSize;
        result.mConfig.mSpeed = source.mConfig.mSpeed;
        result.mSource = source;
        result.mSpeedMods = source.mSpeedModifier.getFineSpeedValues(source.getFramesNumber());
        source.mMasks.copyInto(result.mMasks);

        // Audio and unit animations are carried over only when the range reaches the last source
        // frame. Otherwise the movie gets empty audio.
        if (end != source.getFramesNumber() - 1) {
            result.mAudioData = new AudioData();
        } else {
            result.mAudioData = source.mAudioData.copy();
            result.mUnitAnimations.putAll(source.mUnitAnimations);
        }

        //
        // 1. Generate frames and image data
        //

        List<Future<List<Frame>>> futures = new LinkedList<>();
        // Example: end-start=10 with 4 cores gives part=2 and slices [0,2) [2,4) [4,6) [6,10); the
        // last slice takes the remainder. If the range is shorter than the core count, part is 0
        // and only the last slice has any work.
        int part = (end - start) / CORES_NUMBER;
        // Frames outside the range count as already done, so progress reaches the reported total.
        AtomicInteger counter = new AtomicInteger(source.mFrames.size() - 1 - (end - start));
        for (int i = 0 ; i < CORES_NUMBER ; i++) {
            final int s = i * part;
            final int e = (i == CORES_NUMBER - 1) ? (end - start) : (i + 1) * part;
            Log.e(TAG,  s + " " + e + " :" + (end - start));
            Future<List<Frame>> f = mGenExecutor.submit(() -> generateSliceTask(start, s, e, source, result, counter, h));
            futures.add(f);
        }

        long ms = System.currentTimeMillis();
        // Results are read in submission order, so frames are appended in timeline order whatever
        // the finishing order. get rethrows a task failure as ExecutionException.
        for (Future<List<Frame>> f : futures) {
            result.mFrames.addAll(f.get());
        }
        Log.d(TAG, "generating took " + (System.currentTimeMillis() - ms));


        //
        // 2. Recalculate bounding boxes in multiple threads
        //

        List<Future> boxFutures = new LinkedList<>();
        int boxPart = result.mFrames.size() / CORES_NUMBER;

        // Each task works on its own slice of frames, so no two tasks touch the same frame.
        for (int i = 0 ; i < CORES_NUMBER ; i++) {
            final int s = i * boxPart;
            final int e = (i == CORES_NUMBER - 1) ? result.mFrames.size() : (i + 1) * boxPart;
            Log.e(TAG,  s + " " + e + " :" + result.mFrames.size());
            Future f = mGenExecutor.submit(() -> {
                for (Frame frame : result.getFramesRange(s, e - 1)) {
                    if (frame.hasTransparency()) {
                        frame.updateBoundingBoxes();
                    }
                }
            });
            boxFutures.add(f);
        }

        ms = System.currentTimeMillis();
        for (Future f : boxFutures) {
            f.get();
        }
        Log.d(TAG, "adjusting took " + (System.currentTimeMillis() - ms));


        //
        // 3. FF to the beginning of the scene
        //

        // we must go back to the beginning to apply frame animations properly
        result.ffToStart();

        //
        // 4. Apply frame animations from the start of the scene, so they work right from any FF
        //

        applyFrameAnimation(source.mUnitAnimations, result);

        return result;
    }

    static List<Frame> generateSliceTask(int start, int s,
                                         int e, Scene source, Scene result,
                                         AtomicInteger cnt, Handler h)  throws Exception {
        // Slice bounds are offsets from start; this turns them into absolute source frame indices.
        return doGenerateSlice(start + s,
                start + e, source, result, cnt, h);
    }

    private static List<Frame> doGenerateSlice(int start,
                                               int end,
                                               @NonNull Scene source,
                                               @NonNull Scene result,
                                               @NonNull AtomicInteger counter,
                                               @Nullable Handler h) {
        List<Frame> ret = new LinkedList<>();

        if (start == end)
            return ret;

        IInterpolator interpolator = new ConstantLengthInterpolator();

        // end is exclusive, but frame i+1 is read, so end may be at most the last source index.
        for (int i = start ; i < end ; i++) {
            if (h != null && i % LOG_THROTTLE == 0) {
                Message m = h.obtainMessage(SIGNAL_FRAME_COMPLETED);
                // The counter is shared by all slices, so arg1 is overall progress, not per-slice
                // progress.
                m.arg1 = counter.incrementAndGet();
                m.arg2 = source.mFrames.size() - 1;
                m.sendToTarget();
            }

            Frame from = source.mFrames.get(i);
            Frame to = source.mFrames.get(i + 1);

            // MAX(1) is a safety measure
            final int intersNum = Math.max((int) (result.mConfig.mSpeed.mInterframesNumber * result.getSpeedMod(i)), 1);
            List<Frame> interpolated = interpolator.interpolate(from, to,
                    intersNum, result);
            // An interrupt or a null result ends this slice early, and the frames made so far are
            // still returned, so the movie comes out shorter. Thread.interrupted also clears the
            // flag.
            if (Thread.interrupted() || interpolated == null) {
                Log.d(TAG, "generate: interrupted");
                break;
            }
            ret.addAll(interpolated);
        }

        return ret;
    }

    /**
     * Applies frame animation to the whole movie,
     * taking into account that there may be different interframe num and different starting frame
     *
     * @param unitAnimations
     * @param movie
     */
    private static void applyFrameAnimation(HashMap<String, FBFAnimation> unitAnimations, Scene movie) {
        for (String unitName : unitAnimations.keySet()) {
            // Every unit starts again from state 0.
            Pair<Integer, Boolean> activeState = new Pair<>(0, false);

            FBFAnimation animation = unitAnimations.get(unitName);
            if (animation == null) continue;

            int[] rangeInSource = animation.toIndices(movie.mSource);
            int[] rangeInMovie = translateSrcRangeToMovieRange(movie,
                    rangeInSource[0], rangeInSource[1]);
            for (int i = rangeInMovie[0] ; i < rangeInMovie[1] ; i ++) {
                Frame frame = movie.getFrameByIndex(i);
                Optional<Unit> u = frame.findUnitByExactName(unitName);

                if (u.isPresent()) {
                    // The state advances on each absolute movie index divisible by period, not on
                    // an index relative to the range start. Frames in between keep the last state.
                    if (i % animation.period == 0) {
                        activeState = u.get().nextState(activeState, animation.loop);
                    } else {
                        u.get().setAssetsState(activeState.first);
                    }
                }
            }
        }
    }

    /**
     * Converts [start;end] frame indexes from the time scale of the source scene to the
     * index scale of the target movie
     *
     * @param movie
     * @param start
     * @param end
     * @return int[0] - start offset in movie
     *         int[1] - end offset (exclusive!)
     */
    private static int[] translateSrcRangeToMovieRange(Scene movie, int start, int end) {
        Preconditions.checkArgument(movie.isMovie());

        // -1/-1 means the animation spans the whole source scene.
        if (end == -1 && start == -1) {
            start = 0;
            end = movie.mSource.getFramesNumber() - 1;
        }
        Preconditions.checkArgument(end > start);

        final int[] ret = new int[] {-1, -1};
        // Takes the first movie frame whose origin is start and the first whose origin is end.
        // Because the end is exclusive, frames from end onward get no animation.
        for (int i = 0 ; i < movie.getFramesNumber() ; i ++) {
            Frame f = movie.getFrameByIndex(i);
            if (ret[0] == -1 && f.mOriginFrameIndex == start)
                ret[0] = i;
            if (ret[1] == -1 && f.mOriginFrameIndex == end)
                ret[1] = i;
        }

        // fall back to the movie bounds when an origin frame was not found
        ret[0] = (ret[0] == -1) ? 0 : ret[0];
        // When end is not found, the last movie index is used, and as an exclusive bound it leaves
        // the last frame out.
        ret[1] = (ret[1] == -1) ? movie.getFramesNumber() - 1 : ret[1];
        return ret;
    }
}
