package listeners;

import android.view.View;
import android.widget.Toast;

import com.lansatro.animation2.R;

import ru.prinoto.stickman.editor2.widget2.ToolsToColor;

/**
 * Action 1: a tap on the side colour tool's lid, which covers the bars while no shape is being
 * edited, says that a shape has to be picked first.
 */
public class ViewClickListener implements View.OnClickListener {
    private final ToolsToColor mTool;
    private final int mAction;

    public ViewClickListener(ToolsToColor tool, int action) {
        mTool = tool;
        mAction = action;
    }

    @Override
    public void onClick(View v) {
        if (mAction == 1) {
            Toast.makeText(mTool.getContext(), R.string.kurwa_pick_shape_first, Toast.LENGTH_SHORT).show();
        }
    }
}
