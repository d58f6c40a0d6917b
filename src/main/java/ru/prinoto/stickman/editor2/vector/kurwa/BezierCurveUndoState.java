/*
 * Undo state that holds one Bezier curve in a package-visible field.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

class BezierCurveUndoState implements KurwaUndoState {

    /**
     * current b-curve copy
     */
    BezierCurve mCurve;

}
