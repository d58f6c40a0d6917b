package editorui;

import android.view.View;

import ru.prinoto.stickman.editor2.vector.kurwa.KurwaToolsDrawer;

import tools.OvalTool;
import tools.RectangleTool;
import tools.SelectorTool;
import tools.ToolRegistry;

/**
 * Holding a tool drawer button: index 1 switches the rectangle tool between filled and outline,
 * index 2 the oval tool; index 0 hands the hold to the drawer's offset listener.
 */
public class ToolLongClickListener implements View.OnLongClickListener {
    private final KurwaToolsDrawer mDrawer;
    private final int mIndex;

    public ToolLongClickListener(KurwaToolsDrawer drawer, int index) {
        mDrawer = drawer;
        mIndex = index;
    }

    @Override
    public boolean onLongClick(View v) {
        if (mIndex == 1) {
            RectangleTool tool = (RectangleTool) ToolRegistry.get(SelectorTool.RECTANGLE);
            tool.filled = !tool.filled;
            mDrawer.updateToolStates();
            return true;
        } else if (mIndex == 2) {
            OvalTool tool = (OvalTool) ToolRegistry.get(SelectorTool.OVAL);
            tool.filled = !tool.filled;
            mDrawer.updateToolStates();
            return true;
        }
        return mDrawer.offsetLongClickListener != null && mDrawer.offsetLongClickListener.onDrawOffsetLongClick(v);
    }
}
