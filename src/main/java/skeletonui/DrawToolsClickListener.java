package skeletonui;

import android.view.View;

import ru.prinoto.stickman.editor2.skeleton.SkeletonDrawTools;

/**
 * A button of the draw tools: a click runs its command code.
 */
public class DrawToolsClickListener implements View.OnClickListener {

    private final SkeletonDrawTools tools;
    private final int command;

    public DrawToolsClickListener(SkeletonDrawTools tools, int command) {
        this.tools = tools;
        this.command = command;
    }

    @Override
    public void onClick(View v) {
        tools.runCommand(command);
    }
}
