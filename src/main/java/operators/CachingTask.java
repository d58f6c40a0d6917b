package operators;

import io.reactivex.Single;
import tasks.ObservableTask;

/**
 * Runs the source task once, on the first subscription, and hands its result (or error) to every
 * subscriber, later ones included.
 */
public class CachingTask<T> extends ObservableTask<T> {

    public CachingTask(ObservableTask<T> source) {
        super(Single.<T>wrap(observer -> source.subscribe(observer)).cache());
    }
}
