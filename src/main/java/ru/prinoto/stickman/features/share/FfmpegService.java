/*
 * Runs one ffmpeg command per intent as a foreground IntentService, using libffmpeg.so from the
 * app's native library directory. onHandleIntent checks the "command" extra, enters the
 * foreground, starts the process through CommandExecutor, then blocks on mLock until mDone is set.
 * mDone is set either by onFinish or at once when the binary is missing. Both paths call
 * sendFinalNotification, which leaves the foreground and fires the optional "pending"
 * PendingIntent. Progress lines are only logged; other lines are checked for "Permission denied",
 * which shows a toast through mErrorHandler.
 */
package ru.prinoto.stickman.features.share;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.bugsnag.android.Bugsnag;
import com.google.inject.internal.Preconditions;
import com.lansatro.animation2.R;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import ru.prinoto.stickman.StickmanApp;

public class FfmpegService extends IntentService {
    /**
     * Matches ffmpeg's status line and captures frame, fps, q, size (also "Lsize" on the final
     * line), time, bitrate and speed; matches() needs the whole line to fit.
     */
    private final Pattern mPattern =  Pattern.compile("frame=(.+) fps=(.+) q=(.+) L?size=(.+) time=(.+) bitrate=(.+) speed=(.+)");

    private static final String TAG = "FfmpegService";

    public static final File LOG_FILE = new File(StickmanApp.EXTERNAL_UTIL, "logs.txt");

    /**
     * Created in onCreate, so its messages run on the main looper even when posted from the
     * process callback.
     */
    private Handler mErrorHandler;

    /**
     * Guards mDone, which passes completion from the callback thread to the worker thread waiting
     * in onHandleIntent.
     */
    private final Object mLock = new Object();

    private boolean mDone;

    public FfmpegService() {
        super("FfmpegService");
    }

    private void ffmpeg(File ffmpeg, String command, Intent intent) {
        final StringBuilder logs = new StringBuilder();

        // -nostdin is placed before the caller's arguments so ffmpeg does not read from standard
        // input.
        CommandExecutor.executeInBackground(ffmpeg.getAbsolutePath() + " -nostdin " + command, new CommandExecutor.ProgressCallback() {
            @Override
            public boolean onProgress(long time, String line) {
                if (line != null) {
                    Matcher matcher2 = mPattern.matcher(line);
                    if (matcher2.matches()) {
                        Log.d(TAG, "onProgress(" + time + "), matches: " +
                                "frame=" + matcher2.group(1).trim() + ", " +
                                "fps=" + matcher2.group(2).trim() + ", " +
                                "q=" + matcher2.group(3).trim() + ", " +
                                "size=" + matcher2.group(4).trim() + ", " +
                                "time=" + matcher2.group(5).trim() + ", " +
                                "bitrate=" + matcher2.group(6).trim() + ", " +
                                "speed=" + matcher2.group(7).trim());
                    } else {
                        logs.append(line).append("\n");
                        Log.d(TAG, "onProgress(" + time + "), line = " + line);

                        if (line.contains("Permission denied")) {
                            mErrorHandler.obtainMessage().sendToTarget();
                        }
                    }
                }
                return true;
            }

            @Override
            public void onFinish() {
                Log.d(TAG, "onFinish()");

                sendFinalNotification(intent);

                // The flag is set under the lock before notify, so the waiting loop sees it even
                // if onFinish runs before the worker starts waiting.
                synchronized (mLock) {
                    mDone = true;
                    mLock.notify();
                }
            }
        });
    }

    private void ffmpegExec(String command, Intent intent) {
        File ffmpeg = new File(getApplicationInfo().nativeLibraryDir + "/libffmpeg.so");
        if (!ffmpeg.exists()) {
            Log.e(TAG, "ffmpeg not found");
            Bugsnag.notify(new IllegalStateException("ffmpeg not found"));
            sendFinalNotification(intent);
            // No notify is needed here: this runs on the worker thread before it waits, so the
            // loop finds mDone already true.
            synchronized (mLock) {
                mDone = true;
            }
        }else {
            ffmpeg(ffmpeg, command, intent);
        }
    }

    private void sendFinalNotification(Intent intent) {
        // Drops foreground state and removes the ongoing notification before the caller's
        // PendingIntent is fired.
        stopForeground(true);

        PendingIntent pending = intent.getParcelableExtra("pending");
        if (pending != null) {
            try {
                //Perform the operation associated with our pendingIntent
                pending.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "Pending intent was cancelled.");
            }
        }

    }

    private void startForeground(int notifyId) {

        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "ongoing")
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(getString(R.string.appname))
                .setContentText(getString(R.string.export_processing))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray));

        Notification note = mBuilder.build();

        startForeground(notifyId, note);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Handler(Callback) binds to the looper of the creating thread, which is the main thread
        // in onCreate.
        mErrorHandler = new Handler(message -> {
            Toast.makeText(getApplicationContext(), "Exporting video is not supported on this device", Toast.LENGTH_LONG).show();
            return false;
        });
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.d(TAG, "onHandleIntent: starting");

        // Throws if the intent or its "command" extra is missing or if the command is empty, so
        // that intent fails before anything starts.
        Preconditions.checkState(intent != null && intent.hasExtra("command"));
        String command = intent.getStringExtra("command");
        Preconditions.checkArgument(!TextUtils.isEmpty(command));

        // Reset for each intent, because IntentService handles queued intents one after another on
        // the same instance.
        synchronized (mLock) {
            mDone = false;
        }
        // Enters the foreground with a notification on the "ongoing" channel before the process is
        // launched.
        startForeground(4);
        ffmpegExec(command, intent);

        try {
            synchronized (mLock) {
                // Loops to guard against spurious wakeups; an interrupt ends the wait early and
                // the method returns.
                while (!mDone) {
                    mLock.wait();
                }
            }
            Log.d(TAG, "onHandleIntent: notify");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
