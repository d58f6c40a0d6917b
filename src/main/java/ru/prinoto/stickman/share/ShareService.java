/*
 * Runs as a started service that queues each start intent onto a background handler thread and
 * handles the requests one at a time, in arrival order. For each request it goes foreground, reads
 * the file path and the "share_data" bundle, clears temporary images and media-scans the file. It
 * then either posts a notification that opens the file, when the destination is "sdcard" or empty,
 * or uploads the file with YoutubeUploader, deleting the source once a URL is set. Each handled
 * message ends with stopSelf(startId), so the service stops only after the latest request.
 */
package ru.prinoto.stickman.share;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;

import java.io.File;
import java.util.Random;

import ru.prinoto.stickman.StickmanApp;

/**
 * A foreground service that handles share requests one by one on a separate handler thread.
 */
public class ShareService extends Service {

    public static final String TAG = "ShareService";

    public static final String EXTRA_FILE_PATH = "share.service.filepath";
    public static final String EXTRA_FILE_FORMAT = "file_format";
    /**
     * Same key string as SHARE_DESTINATION, so the destination the fragment puts into the share
     * bundle is what is read here.
     */
    public static final String EXTRA_DESTINATION = "share.service.destination";
    public static final String SHARE_PRIVACY = "share.service.privacy";
    public static final String SHARE_TITLE = "share.service.title";
    public static final String SHARE_DESCRIPTION = "share.service.description";
    public static final String SHARE_DESTINATION = "share.service.destination";
    public static final String SHARE_YT_AUTH_TOKEN = "share.service.token";
    public static final String SHARE_SRC_FILE = "share.service.srcfile";

    private Handler mHandler;
    private Looper mLooper;

    public ShareService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The handler thread runs onHandleIntent off the main thread. mainHandler is created here
        // on the main thread and is passed to the uploader as its callbacks handler.
        HandlerThread tr = new HandlerThread("YtShareService");
        tr.start();
        final Handler mainHandler = new Handler();
        mLooper = tr.getLooper();
        mHandler = new Handler(mLooper) {
            @Override
            public void handleMessage(Message msg) {
                onHandleIntent((Intent) msg.obj, mainHandler);
                // stopSelf with the start id stops the service only if no newer start request has
                // arrived, so queued requests still get handled.
                stopSelf(msg.arg1);
            }
        };
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops any messages still queued.
        mLooper.quit();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // stays in the foreground until the request has been handled
        startForeground();

        Message msg = mHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mHandler.sendMessage(msg);
        // Not sticky: if the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    private void startForeground() {
        // Notification id 3 on the "ongoing" channel. Each start command calls this again, and
        // each handled request removes it in the finally block.
        startForeground(3,
                new NotificationCompat.Builder(this, "ongoing")
                        .setSmallIcon(R.drawable.icon_gray_small)
                        .setContentTitle(getString(R.string.appname))
                        .setContentText(getString(R.string.video_uploading))
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray))
                        .build()
        );
    }

    private void onHandleIntent(Intent intent, Handler callbacksHandler) {
        final String file = intent.getStringExtra(EXTRA_FILE_PATH);

        // A missing GIF file ends the request before the share bundle is read.
        if (".gif".equals(intent.getStringExtra(EXTRA_FILE_FORMAT)) && !new File(file).exists()) {
            return;
        }


        Bundle shareData = intent.getBundleExtra("share_data");
        String destination = shareData.getString(EXTRA_DESTINATION);
        // A missing or empty destination falls back to saving locally, as "sdcard".
        destination = TextUtils.isEmpty(destination) ? "sdcard" : destination;

        Log.d(TAG, "Sharing file " + file);
        File src = null;
        try {
            src = new File(file);
            if (!src.exists()) {
                return;
            }
            // Temp images are cleared only once the source file is confirmed to exist.
            cleanTempImages();

            EnvUtils.mediascan(src.getAbsolutePath());

            // Local saves end here with a notification; the upload fields below are read only for
            // other destinations.
            if ("sdcard".equals(destination)) {
                showLocalFileNotification(getString(R.string.video_ready), src);
                return;
            }

            String authToken = shareData.getString(SHARE_YT_AUTH_TOKEN);
            String title = shareData.getString(SHARE_TITLE);
            String desrc = shareData.getString(SHARE_DESCRIPTION);
            String privacy = shareData.getString(SHARE_PRIVACY);

            ShareData data = new ShareData(destination, title, desrc, privacy, src, authToken);


            Log.d(TAG, "Uploading ");
            final YoutubeUploader u = new YoutubeUploader(callbacksHandler, data);
            u.upload(this);
            // Only uploaded files are deleted, after upload() returns with the video's url set.
            if (data.url != null) {
                src.delete();
            }
        } finally {
            stopForeground(true);
        }
    }

    /**
     * If the temp directory is missing or is not a directory, listFiles returns null and nothing
     * is deleted.
     */
    public static void cleanTempImages() {
        File temp = new File(StickmanApp.INTERNAL_TEMP_GENERATE);
        File[] images = temp.listFiles();
        if (images != null)
            for (File image : images) {
                image.delete();
            }
    }

    void showLocalFileNotification(String msgText, File out) {
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The file is exposed through a content URI, and the intent grants read permission so the
        // viewer can open it.
        Uri uri = FileProvider.getUriForFile(this, "com.lansatro.animation2.fileprovider", out);
        Intent videoIntent = new Intent(Intent.ACTION_VIEW, uri);
        videoIntent.setDataAndType(uri, "video/mp4");
        videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager packageManager = getPackageManager();

        if (packageManager.queryIntentServices(videoIntent, 0) == null) {
            Toast.makeText(this, "No video player", Toast.LENGTH_SHORT).show();
            return;
        }

        // Random request codes keep PendingIntents for different files from matching one another.
        // Random notification ids let several ready notifications show side by side.
        PendingIntent contentIntent = PendingIntent.getActivity(this, new Random().nextInt(), videoIntent, PendingIntent.FLAG_IMMUTABLE);
        mgr.notify(new Random().nextInt(),
                new NotificationCompat.Builder(this, "ready")
                        .setSmallIcon(R.drawable.icon_gray_small)
                        .setContentTitle(getString(R.string.appname))
                        .setContentText(msgText)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setSound(Uri.parse("android.resource://" + getPackageName() + "/2131558400"))
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray))
                        .build()
        );
    }

    /**
     * Holds one upload request. The fields other than url are fixed at construction from the share
     * bundle and the source file.
     */
    static class ShareData {
        public final String destination;
        public final String title;
        public final String desrc;
        public final String privacy;
        public final File src;
        public final String ytToken;

        /**
         * The only mutable field; it starts as null.
         */
        public String url;

        private ShareData(String destination, String title, String desrc, String privacy, File src, String ytToken) {
            this.destination = destination;
            this.title = title;
            this.desrc = desrc;
            this.privacy = privacy;
            this.src = src;
            this.ytToken = ytToken;
        }
    }
}
