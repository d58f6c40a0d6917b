package skeletonui;

import android.view.View;

import ru.prinoto.stickman.editor2.skeleton.SkeletonNodeTools;

/**
 * A button of the node tools: a click runs its command code.
 */
public class NodeClickListener implements View.OnClickListener {

    private final SkeletonNodeTools tools;
    private final int command;

    public NodeClickListener(SkeletonNodeTools tools, int command) {
        this.tools = tools;
        this.command = command;
    }

    @Override
    public void onClick(View v) {
        tools.runCommand(command);
    }
}
