package strip;

import java.util.ArrayList;

import ru.prinoto.stickman.units.Unit;

/**
 * One build of the interpolation debug strip: the unit's states from one frame to the next, the
 * canvas size they are drawn in and the name of the interpolator that made them.
 */
public class StripState {

    public final int width;
    public final int height;
    public final int frameIndex;
    public final int nextFrameIndex;
    public final String unitName;
    public final ArrayList<Unit> states;
    public final String interpolatorName;

    public StripState(int width, int height, int frameIndex, int nextFrameIndex, String unitName,
                      ArrayList<Unit> states, String interpolatorName) {
        this.width = width;
        this.height = height;
        this.frameIndex = frameIndex;
        this.nextFrameIndex = nextFrameIndex;
        this.unitName = unitName;
        this.states = states;
        this.interpolatorName = interpolatorName;
    }
}
