/*
 * Steps through a list of units at 600 ms each, keeping current on the unit the progress has
 * reached and asking the overlay to refresh at each change.
 */
package hints;

import java.util.ArrayList;
import java.util.List;

import boarding.IntroAction;
import ru.prinoto.stickman.units.Unit;

/**
 * Shows the units of the preview one after another, the way they are stacked in the frame.
 */
public class StackHint extends Hint {

    public final List<Unit> items = new ArrayList<>();
    public int step;
    public int count;
    public Unit current;

    public StackHint(IntroAction action) {
        super(action);
    }

    public void play(List<Unit> units) {
        items.clear();
        items.addAll(units);
        count = items.size();
        step = 0;
        current = count > 0 ? items.get(0) : null;
        // An empty list still runs for 600 ms, with current left null.
        animate(600L * Math.max(1, count));
    }

    @Override
    protected void onProgress(float progress) {
        if (count == 0) {
            return;
        }
        // Splits progress into equal slots: with 4 units, progress 0.6 gives step 2. The min keeps
        // progress 1 on the last unit instead of running past it.
        int next = Math.min(count - 1, (int) (progress * count));
        if (next != step) {
            step = next;
            current = items.get(step);
            invalidate();
        }
    }

    public void invalidate() {
        if (options != null && options.overlay != null) {
            options.overlay.refresh();
        }
    }
}
