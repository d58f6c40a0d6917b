/*
 * Subclasses supply an Observable; execute builds it, subscribes the given observer and returns
 * that same observer, and the second form delivers events on the given scheduler. The stored
 * executor is kept for subclasses and is not used here.
 */
package ru.prinoto.stickman.units;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;

import java.util.concurrent.ExecutorService;

public abstract class UseCase<T> {

    protected final ExecutorService mThreadExecutor;

    public UseCase(ExecutorService threadExecutor) {
        mThreadExecutor = threadExecutor;
    }

    protected abstract Observable<T> buildUseCaseObservable();

    public Observer<T> execute(Observer<T> UseCaseSubscriber) {
        return buildUseCaseObservable()
                .subscribeWith(UseCaseSubscriber);
    }

    public Observer<T> execute(Observer<T> UseCaseSubscriber,
                               Scheduler whereToObserve) {
        return buildUseCaseObservable()
                .observeOn(whereToObserve)
                .subscribeWith(UseCaseSubscriber);
    }
}
