/*
 * Runs video-sharing jobs in a foreground service. Each start command queues its intent on one
 * background handler thread, so jobs run one at a time in arrival order. A job checks that the
 * file exists and clears the app's temporary image directory. It then either posts a notification
 * that opens the file locally, or builds a ShareData for YoutubeUploader and deletes the file once
 * the upload has set its url. The main-thread handler made in onCreate is passed to the uploader.
 */
package ru.prinoto.stickman.features.share;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import ru.prinoto.stickman.StickmanApp;

public class ShareService extends Service {

    /**
     * Intent extra holding the path of the exported file; onHandleIntent returns early if that
     * file does not exist.
     */
    public static final String EXTRA_FILE_PATH = "share.service.filepath";

    public static final String EXTRA_DESTINATION = "share.service.destination";

    /**
     * Compared against ".gif" before the share bundle is read, so a missing gif ends the job
     * before anything else is touched.
     */
    public static final String EXTRA_FILE_FORMAT = "file_format";

    public static final String TAG = "ShareService";

    /**
     * These keys are read from the "share_data" bundle, not from top-level extras; this one has
     * the same string value as EXTRA_DESTINATION.
     */
    public static final String SHARE_DESTINATION = "share.service.destination";

    public static final String SHARE_YT_AUTH_TOKEN = "share.service.token";

    public static final String SHARE_TITLE = "share.service.title";

    public static final String SHARE_DESCRIPTION = "share.service.description";

    public static final String SHARE_PRIVACY = "share.service.privacy";

    public static final String SHARE_SRC_FILE = "share.service.srcfile";

    /**
     * Runs jobs on the background looper; mLooper is kept so onDestroy can quit that thread.
     */
    private Handler mHandler;

    private Looper mLooper;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("YtShareService");
        thread.start();

        // onCreate runs on the main thread, so this handler posts back to it and is handed to the
        // uploader as its context.
        Handler mainHandler = new Handler();

        mLooper = thread.getLooper();
        mHandler = new Handler(mLooper) {
            @Override
            public void handleMessage(Message msg) {
                ShareService.this.onHandleIntent((Intent) msg.obj, mainHandler);
                // stopSelf with the start ID stops the service only if no later start has arrived,
                // so queued jobs keep it alive.
                stopSelf(msg.arg1);
            }
        };
    }

    @Override
    public void onDestroy() {
        // Quitting discards any messages still queued, so jobs not yet started are dropped.
        mLooper.quit();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Raised on every start, before the job is queued; the fixed ID makes repeated calls
        // update one notification.
        startForeground();

        Message msg = mHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mHandler.sendMessage(msg);

        // If the process is killed, the system does not restart the service with a null intent, so
        // onHandleIntent always gets a real intent.
        return START_NOT_STICKY;
    }

    private void startForeground() {
        Notification notification = new NotificationCompat.Builder(this, "ongoing")
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(getString(R.string.appname))
                .setContentText(getString(R.string.video_uploading))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.icon_gray))
                .build();
        startForeground(3, notification);
    }

    private void onHandleIntent(Intent intent, final Handler context) {
        final String path = intent.getStringExtra(EXTRA_FILE_PATH);

        if (".gif".equals(intent.getStringExtra(EXTRA_FILE_FORMAT))
                && !new File(path).exists()) {
            return;
        }

        Bundle shareData = intent.getBundleExtra("share_data");

        String destination = shareData.getString(SHARE_DESTINATION);
        // A missing or empty destination falls back to the local-save branch.
        if (TextUtils.isEmpty(destination)) {
            destination = "sdcard";
        }
        Log.d(TAG, "Sharing file " + path);

        try {
            File f = new File(path);
            if (!f.exists()) {
                return;
            }
            // ? I'm not sure if it is the
            // right place for it
            cleanTempImages();

            // Runs before the branch, so the file is scanned for both destinations.
            EnvUtils.mediascan(f.getAbsolutePath());

            if ("sdcard".equals(destination)) {
                showLocalFileNotification(getString(R.string.video_ready), f);
            } else {
                String token = shareData.getString(SHARE_YT_AUTH_TOKEN);
                String title = shareData.getString(SHARE_TITLE);
                String desc = shareData.getString(SHARE_DESCRIPTION);
                String privacy = shareData.getString(SHARE_PRIVACY);

                final ShareData data = new ShareData(destination, title, desc,
                        privacy, f, token);
                Log.d(TAG, "Uploading ");
                YoutubeUploader up = new YoutubeUploader(context, data);
                up.upload(this);

                // The file is removed only after a successful upload, which sets the video's url.
                // The local-save branch keeps it.
                if (data.url != null) {
                    f.delete();
                }
            }
        } finally {
            // Removes the ongoing notification even if the upload throws; the early gif return
            // above skips this.
            stopForeground(true);
        }
    }

    /**
     * Static so other code can clear the directory without a service instance; an IOException is
     * printed and swallowed, so a failed cleanup does not stop the share.
     */
    public static void cleanTempImages() {
        try {
            FileUtils.cleanDirectory(new File(StickmanApp.INTERNAL_TEMP_GENERATE));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void showLocalFileNotification(String message, File file) {
        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws.
        final Uri uri = FileProvider.getUriForFile(this, "com.lansatro.animation2.fileprovider", file);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // This replaces the data set in the constructor and adds the MIME type used to find a
        // player, which may read the file.
        intent.setDataAndType(uri, "video/mp4");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<ResolveInfo> mApps = getPackageManager().queryIntentServices(intent,
                0);
        if (mApps == null) {
            Toast.makeText(ShareService.this, "No video player", Toast.LENGTH_SHORT)
                    .show();
        } else {
            // A random request code keeps each notification's PendingIntent distinct instead of
            // replacing an earlier one with the same intent.
            final PendingIntent intentsp = PendingIntent.getActivity(ShareService.this,
                    new Random().nextInt(), intent, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ready");
            builder.setSmallIcon(R.drawable.icon_gray_small)
                    .setContentTitle(getString(R.string.appname))
                    .setContentText(message)
                    .setContentIntent(intentsp)
                    .setAutoCancel(true)
                    .setSound(Uri.parse("android.resource://" + getPackageName() + "/2131755012"))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                            R.drawable.icon_gray));

            // A random notification ID lets successive "ready" notifications stack rather than
            // overwrite each other.
            mgr.notify(new Random().nextInt(), builder.build());
        }
    }

    /**
     * Describes one upload job; every field is final except url, which onHandleIntent reads after
     * upload to decide whether to delete src.
     */
    static class ShareData {
        private ShareData(String destination, String title, String description, String privacy,
                         File src, String auth) {
            this.destination = destination;
            this.title = title;
            this.desrc = description;
            this.privacy = privacy;
            this.src = src;
            this.ytToken = auth;
        }



        public final String destination;
        public final File src;
        public final String title;
        public final String desrc;
        public final String privacy;
        public String url;
        public final String ytToken;
    }
}
