/*
 * Puts a Bezier command into the single holder and hands it to the Bezier tool, which both methods
 * first make current through the tools manager. resetVectorCommand builds a fresh unfilled magenta
 * line of stroke width 10 from (160,170) to (460,420), and setCommand installs a caller's command
 * instead. Both clear the command's initial-drawing flag before the tool receives it.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.graphics.Color;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

public class CommandsPresenter {

    public BezierHolder mSingleCommand = new BezierHolder();

    public void resetVectorCommand() {

        BezierTool tool = (BezierTool) ToolsManager.setTool(ToolsManager.TOOL.BEZIER);
        BezierCurve bc = BezierCurve.makeLine(160, 170, 460, 420);
        bc.mFillColor = Color.TRANSPARENT;
        bc.mStrokeColor = Color.MAGENTA;
        bc.mStrokeWidth = 10f;
        mSingleCommand.mCommand = new BezierCommand(bc);
        mSingleCommand.mCommand.mInitialDrawingMode = false;
        tool.setCommand(mSingleCommand.mCommand);
    }

    public void setCommand(BezierCommand command) {
        mSingleCommand.mCommand = command;
        mSingleCommand.mCommand.mInitialDrawingMode = false;
        BezierTool tool =  (BezierTool) ToolsManager.setTool(ToolsManager.TOOL.BEZIER);
        tool.setCommand(mSingleCommand.mCommand);

    }

}
