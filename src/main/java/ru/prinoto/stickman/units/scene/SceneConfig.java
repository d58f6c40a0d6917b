/*
 * Holds scene playback settings: a speed preset, a frame cap and a fixed 60 FPS constant, where
 * each speed preset maps to an interframe count.
 */
package ru.prinoto.stickman.units.scene;

import com.google.common.collect.Iterables;

import java.util.Arrays;

public class SceneConfig {

    public Speed mSpeed = Speed.NORMAL;
    public int mMaxFrames;

    public enum Speed {
        SLOW(0, 36),
        NORMAL(1, 24),
        FAST(2, 16),
        FASTER(3, 9),
        FASTEST(4, 5),
        NO_INTERPOLATION(5, 0),
        SLOW_MOTION(6, 108);

        public final int mIndex;
        public final int mInterframesNumber;

        Speed(int index, int interframes) {
            mIndex = index;
            mInterframesNumber = interframes;
        }
    }

    public void setSpeedByInterframesNumber(int interframes) {
        // Picks the first preset whose interframe count equals the argument, else NORMAL; for
        // example 9 gives FASTER and 10 gives NORMAL.
        mSpeed = Iterables.find(Arrays.asList(Speed.values()), s -> s.mInterframesNumber == interframes, SceneConfig.Speed.NORMAL);
    }

    public static final int FPS = 60;

}
