/*
 * A runnable that refreshes the coordinator only when it was built with action 7; for any other
 * code, run does nothing.
 */
package tasks;

import coordination.HintCoordinator;

/**
 * Refreshes the hint coordinator when a hint finishes (action 7).
 */
public class RefreshTask implements Runnable {

    private final HintCoordinator mCoordinator;
    private final int mAction;

    public RefreshTask(HintCoordinator coordinator, int action) {
        mCoordinator = coordinator;
        mAction = action;
    }

    @Override
    public void run() {
        if (mAction == 7) {
            mCoordinator.refresh();
        }
    }
}
