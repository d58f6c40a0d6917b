package reactive;

import sources.DeferredSource;
import tasks.ObservableTask;

public class TaskFactory {

    public static <T> ObservableTask<T> create(DeferredSource<T> source) {
        return new ObservableTask<>(source.single());
    }
}
