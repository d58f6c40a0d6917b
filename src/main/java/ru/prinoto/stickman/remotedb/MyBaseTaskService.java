package ru.prinoto.stickman.remotedb;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.util.Log;

/**
 * Base for services that run background tasks: counts the running tasks, stops the service when
 * the last one completes, and owns the progress notification.
 */
public abstract class MyBaseTaskService extends Service {

    private static final String TAG = "MyBaseTaskService";
    static final int PROGRESS_NOTIFICATION_ID = 0;

    private int mNumTasks = 0;

    public void taskStarted() {
        changeNumberOfTasks(1);
    }

    public void taskCompleted() {
        changeNumberOfTasks(-1);
    }

    private synchronized void changeNumberOfTasks(int delta) {
        Log.d(TAG, "changeNumberOfTasks:" + mNumTasks + ":" + delta);
        mNumTasks += delta;

        // No more tasks left: the service is no longer needed.
        if (mNumTasks <= 0) {
            Log.d(TAG, "stopping");
            stopSelf();
        }
    }

    protected void dismissProgressNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(PROGRESS_NOTIFICATION_ID);
        }
    }
}
