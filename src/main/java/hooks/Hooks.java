package hooks;

import tasks.ObservableTask;

/**
 * Assembly hook of the task library: every task a screen keeps is passed here once it is built.
 * With no hook installed the task is kept as it is.
 */
public class Hooks {

    public static ObservableTask apply(ObservableTask task) {
        return task;
    }
}
