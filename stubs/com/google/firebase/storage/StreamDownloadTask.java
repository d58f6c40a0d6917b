// Stand-in for Firebase Storage, which is not served: a stream download, backed by a plain gms Task.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

/**
 * Forwards every status query and listener call to a wrapped gms Task and returns itself for
 * chaining. It is built only by failed, which fails that Task at once, so no bytes are streamed
 * and the StreamProcessor is never called, unlike Firebase Storage, which runs doInBackground on a
 * background thread with the object's stream.
 */
public class StreamDownloadTask extends Task<StreamDownloadTask.TaskSnapshot> {

    public interface StreamProcessor {
        void doInBackground(TaskSnapshot state, InputStream stream) throws IOException;
    }

    public class TaskSnapshot {
        private final long mTotalByteCount;

        TaskSnapshot(long totalByteCount) {
            mTotalByteCount = totalByteCount;
        }

        public long getTotalByteCount() {
            return mTotalByteCount;
        }
    }

    private final Task<TaskSnapshot> mTask;

    private StreamDownloadTask(TaskCompletionSource<TaskSnapshot> source) {
        mTask = source.getTask();
    }

    static StreamDownloadTask failed(Exception e) {
        TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
        StreamDownloadTask task = new StreamDownloadTask(source);
        source.setException(e);
        return task;
    }

    @Override
    public boolean isComplete() {
        return mTask.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return mTask.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return mTask.isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return mTask.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return mTask.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return mTask.getException();
    }

    @Override
    public StreamDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        mTask.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StreamDownloadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        mTask.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StreamDownloadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        mTask.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StreamDownloadTask addOnFailureListener(OnFailureListener listener) {
        mTask.addOnFailureListener(listener);
        return this;
    }

    @Override
    public StreamDownloadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        mTask.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public StreamDownloadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        mTask.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public StreamDownloadTask addOnCompleteListener(OnCompleteListener<TaskSnapshot> listener) {
        mTask.addOnCompleteListener(listener);
        return this;
    }
}
