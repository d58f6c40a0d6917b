package ru.prinoto.stickman.generator.interpolator;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;

/**
 * No in-betweens: the from frame is held for the whole step, then the movie jumps to the next key
 * frame. framesNum copies are made, so 0 copies drop the frame from the movie.
 */
public class NullInterpolator implements IInterpolator {

    @Override
    public List<Frame> interpolate(@Nonnull Frame from, @Nonnull Frame to, int framesNum, @Nonnull Scene scene) {
        List<Frame> result = new ArrayList<>(Math.max(framesNum, 0));
        for (int k = 0; k < framesNum; k++) {
            result.add(ConstantLengthInterpolator.copyOf(from, scene));
        }
        return result;
    }
}
