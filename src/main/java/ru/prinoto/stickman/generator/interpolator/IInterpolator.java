package ru.prinoto.stickman.generator.interpolator;

import java.util.List;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;

/**
 * Makes the frames of a movie that lead from one key frame to the next.
 */
public interface IInterpolator {

    /**
     * Returns framesNum new frames owned by the given scene. The first one is a copy of from, and
     * each next one is a step closer to to. The to frame itself is not included, because it starts
     * the next pair. Scene.addFrame takes entry 1 of a 2-frame result as the middle frame.
     *
     * @param from key frame the movie leaves
     * @param to key frame the movie goes to
     * @param framesNum how many frames this pair takes in the movie
     * @param scene the scene the new frames belong to
     */
    List<Frame> interpolate(@Nonnull Frame from, @Nonnull Frame to, int framesNum, @Nonnull Scene scene);
}
