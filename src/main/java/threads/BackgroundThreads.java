package threads;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Schedulers for work off the main thread.
 */
public class BackgroundThreads {

    public static final Scheduler io = Schedulers.io();
}
