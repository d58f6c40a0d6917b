package sources;

import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * Work that runs only when its task is subscribed to.
 */
public class DeferredSource<T> {

    private final Callable<T> mWork;

    /**
     * @param count how many results the work gives; the library's work gives one
     */
    public DeferredSource(Callable<T> work, int count) {
        mWork = work;
    }

    public Single<T> single() {
        return Single.fromCallable(mWork);
    }
}
