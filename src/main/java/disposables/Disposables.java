package disposables;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Holds the subscriptions of a screen so they can be cleared or disposed together.
 */
public class Disposables {

    private final CompositeDisposable mDisposables = new CompositeDisposable();

    /**
     * @param capacityHint expected number of subscriptions; the set grows as needed
     */
    public Disposables(int capacityHint) {
    }

    public boolean add(Disposable disposable) {
        return mDisposables.add(disposable);
    }

    /**
     * Disposes the held subscriptions; later ones can still be added.
     */
    public void clear() {
        mDisposables.clear();
    }

    /**
     * Disposes the held subscriptions and any added later.
     */
    public void dispose() {
        mDisposables.dispose();
    }
}
