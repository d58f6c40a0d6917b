package observers;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.disposables.DisposableHelper;

/**
 * Hands a task's result or error to one of two callbacks. Disposing it drops whichever has not
 * arrived yet.
 */
public class CallbackObserver<T> implements SingleObserver<T>, Disposable {

    private final AtomicReference<Disposable> mUpstream = new AtomicReference<>();
    private final Consumer<? super T> mOnSuccess;
    private final Consumer<? super Throwable> mOnError;

    /**
     * @param flags delivery flags of the task library; callbacks are always delivered once
     */
    public CallbackObserver(int flags, Consumer<? super T> onSuccess, Consumer<? super Throwable> onError) {
        mOnSuccess = onSuccess;
        mOnError = onError;
    }

    @Override
    public void onSubscribe(Disposable d) {
        DisposableHelper.setOnce(mUpstream, d);
    }

    @Override
    public void onSuccess(T value) {
        if (isDisposed()) return;
        mUpstream.lazySet(DisposableHelper.DISPOSED);
        try {
            mOnSuccess.accept(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onError(Throwable e) {
        if (isDisposed()) return;
        mUpstream.lazySet(DisposableHelper.DISPOSED);
        try {
            mOnError.accept(e);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void dispose() {
        DisposableHelper.dispose(mUpstream);
    }

    @Override
    public boolean isDisposed() {
        return mUpstream.get() == DisposableHelper.DISPOSED;
    }
}
