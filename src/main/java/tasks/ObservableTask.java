package tasks;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.functions.Function;

/**
 * One piece of background work and its single result, with the threads it runs and reports on.
 */
public class ObservableTask<T> {

    private final Single<T> mSingle;

    public ObservableTask(Single<T> single) {
        mSingle = single;
    }

    public ObservableTask<T> subscribeOn(Scheduler scheduler) {
        return new ObservableTask<>(mSingle.subscribeOn(scheduler));
    }

    public ObservableTask<T> observeOn(Scheduler scheduler) {
        return new ObservableTask<>(mSingle.observeOn(scheduler));
    }

    public <R> ObservableTask<R> map(Function<? super T, ? extends R> mapper) {
        return new ObservableTask<>(mSingle.map(mapper));
    }

    public void subscribe(SingleObserver<? super T> observer) {
        mSingle.subscribe(observer);
    }
}
