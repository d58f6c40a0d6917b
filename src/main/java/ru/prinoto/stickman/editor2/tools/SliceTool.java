/*
 * Ignores touches completely: each of the three touch handlers returns an empty or false result,
 * so nothing from FreeHandTool's drawing runs.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.PointF;

public class SliceTool extends FreeHandTool {

    @Override
    public BaseTool.TouchDownResult handleDown(PointF p) {
        return TouchDownResult.empty();
    }

    @Override
    public boolean handleMove(PointF p) {
        return false;
    }

    @Override
    public boolean handleUp(PointF p) {
        return false;
    }

    @Override
    public boolean commitUndo() {
        return false;
    }
}
