package bv;

import android.view.View;

import ru.prinoto.stickman.editor2.vector.kurwa.ToolsAssortedActions;

/**
 * Holding the flip button of the object actions (action 6) switches the flip between left-right
 * and top-bottom.
 */
public class LongClickFlipListener implements View.OnLongClickListener {
    private final ToolsAssortedActions mActions;
    private final int mAction;

    public LongClickFlipListener(ToolsAssortedActions actions, int action) {
        mActions = actions;
        mAction = action;
    }

    @Override
    public boolean onLongClick(View v) {
        if (mAction != 6 || mActions.presenter == null) {
            return false;
        }
        mActions.presenter.flipHorizontal = !mActions.presenter.flipHorizontal;
        return true;
    }
}
