package statespanel;

import ru.prinoto.stickman.editor2.vector.kurwa.states.KurwaStatesPanel;

/**
 * Action 1 gives the states panel its compact width; action 0 hides it after it has collapsed.
 */
public class PanelRunnable implements Runnable {
    private final KurwaStatesPanel mPanel;
    private final int mAction;

    public PanelRunnable(KurwaStatesPanel panel, int action) {
        mPanel = panel;
        mAction = action;
    }

    @Override
    public void run() {
        if (mAction == 1) {
            KurwaStatesPanel.applyCompactWidth(mPanel);
        } else {
            KurwaStatesPanel.hideAfterCollapse(mPanel);
        }
    }
}
