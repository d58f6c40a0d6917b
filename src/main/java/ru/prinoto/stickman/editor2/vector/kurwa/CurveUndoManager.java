/*
 * Undo manager for Bezier curves that commits copies of the given curve.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.utils.SimpleUndoManager;

public class CurveUndoManager extends SimpleUndoManager<BezierCurve> {

    /**
     * Throttled commits pass the current time and return the base class result; unthrottled
     * commits always report true.
     */
    boolean commit(@Nonnull BezierCurve data, boolean throttled) {
        if (throttled) {
            return commit(data.copy(), System.currentTimeMillis());
        } else {
            commit(data.copy());
            return true;
        }
    }

}
