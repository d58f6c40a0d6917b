package background;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Threads for file and network work.
 */
public class BackgroundSchedulers {

    public static final Scheduler IO = Schedulers.io();
}
