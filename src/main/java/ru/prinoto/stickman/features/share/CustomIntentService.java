/*
 * Subclasses implement onHandleIntent. onCreate starts one HandlerThread. Each onStartCommand
 * posts its intent and start id to that thread's handler.
 */
package ru.prinoto.stickman.features.share;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Nullable;

/**
 * Handles each started intent in turn on one worker thread and stops itself when the queue is
 * empty, like IntentService.
 */
public abstract class CustomIntentService extends Service {

    private final String mName;
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj);
            // stopSelf with this start id stops the service only if no later start has arrived, so
            // queued intents still run.
            stopSelf(msg.arg1);
        }
    }

    public CustomIntentService(String name) {
        super();
        mName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("CustomIntentService[" + mName + "]");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // The handler exists because onCreate always runs before the first onStartCommand.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
        // If the process is killed, the service is not restarted to deliver intents still in the
        // queue.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the worker thread, and intents still queued are dropped.
        mServiceLooper.quit();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract void onHandleIntent(@Nullable Intent intent);
}
