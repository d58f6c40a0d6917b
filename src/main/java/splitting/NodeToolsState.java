package splitting;

import android.view.View;
import android.widget.LinearLayout;

import com.lansatro.animation2.R;

import ru.prinoto.stickman.editor2.skeleton.EditView;
import skeletonmodel.BoneGeometry;
import skeletonmodel.SplitTarget;
import skeletonui.UpdateRunnable;

/**
 * The split of a bone in the item editor: the guide shown on the editor and the panel that
 * applies or cancels it.
 */
public class NodeToolsState {

    public final EditView editView;
    public final SplitTarget splitTarget;
    public final LinearLayout splitPanel;
    public final UpdateRunnable beforeSplitAction;
    public final UpdateRunnable afterSplitAction;

    public NodeToolsState(EditView editView, SplitTarget splitTarget, LinearLayout splitPanel,
                          UpdateRunnable beforeSplitAction, UpdateRunnable afterSplitAction) {
        this.editView = editView;
        this.splitTarget = splitTarget;
        this.splitPanel = splitPanel;
        this.beforeSplitAction = beforeSplitAction;
        this.afterSplitAction = afterSplitAction;
    }

    /**
     * Wires the panel's buttons to the guide now on the editor: apply splits there, cancel drops
     * the guide.
     */
    public void showSplitControls() {
        BoneGeometry guide = editView.splitGuide;
        splitPanel.findViewById(R.id.skeleton_split_apply).setOnClickListener(v -> {
            cancelSplit();
            guide.target.split(guide);
            afterSplitAction.run();
        });
        splitPanel.findViewById(R.id.skeleton_split_cancel).setOnClickListener(v -> {
            cancelSplit();
            afterSplitAction.run();
        });
    }

    public void cancelSplit() {
        if (editView.splitGuide != null) {
            editView.splitGuide = null;
            editView.invalidate();
        }
        splitPanel.setVisibility(View.GONE);
    }
}
