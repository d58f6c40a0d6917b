/*
 * Sink that records one Bezier curve as an undo state.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

public interface ISingleUndoWriter {
    void commit(@Nonnull BezierCurve data);
}
