package hints;

import boarding.IntroAction;
import ru.prinoto.stickman.units.Unit;

/**
 * Pulses one unit of the preview to show it can be picked.
 */
public class PulseHint extends Hint {

    public Unit target;

    public PulseHint(IntroAction action) {
        super(action);
    }

    public void play(Unit unit) {
        target = unit;
        animate(1200L);
    }

    @Override
    protected void onEnd() {
        target = null;
    }
}
