package mainthread;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class MainThreadScheduler {

    public static Scheduler mainThread() {
        return AndroidSchedulers.mainThread();
    }
}
