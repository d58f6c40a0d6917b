/*
 * Builds a path from the first unit's base point through the base points of the others in list
 * order, shows it for 1.5 seconds and passes each progress value to the listener. visible goes
 * back to false only on a natural end.
 */
package hints;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.List;

import boarding.IntroAction;
import boarding.IntroCallback;
import ru.prinoto.stickman.units.Unit;

/**
 * Sweeps a line from the first unit through the others; its listener gets the progress of the
 * sweep.
 */
public class SweepHint extends Hint {

    public PointF origin;
    public Path path;
    public boolean visible;
    public IntroCallback listener;

    public SweepHint(IntroAction action) {
        super(action);
    }

    public void play(List<Unit> units) {
        // Needs at least one unit; an empty list throws here.
        Unit first = units.get(0);
        // Copies the coordinates, so a later move of the unit leaves the origin where it was.
        origin = new PointF(first.getBasePoint().x, first.getBasePoint().y);
        path = new Path();
        path.moveTo(origin.x, origin.y);
        for (int i = 1; i < units.size(); i++) {
            path.lineTo(units.get(i).getBasePoint().x, units.get(i).getBasePoint().y);
        }
        visible = true;
        animate(1500L);
    }

    @Override
    protected void onProgress(float progress) {
        if (listener != null) {
            listener.accept(progress);
        }
    }

    @Override
    protected void onEnd() {
        visible = false;
    }
}
