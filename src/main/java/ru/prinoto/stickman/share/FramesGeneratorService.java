/*
 * Exports a saved scene as either an mp4-style video or an animated gif, running each request on
 * the worker thread of its CustomIntentService parent. For video it stops running remote
 * processing services, clears the temp folder, renders every movie frame to numbered jpegs, adds
 * an optional audio input and hands one ffmpeg-style command line to a processing service with a
 * pending intent that later opens ShareService. For gif it renders up to five seconds of frames
 * straight into an in-memory encoder, writes the file and posts a notification that opens the gif
 * player. Both paths hold a foreground notification while rendering and drop it afterwards.
 */
package ru.prinoto.stickman.share;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.DevTools;
import com.lansatro.commons.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.audio.AudioData;
import ru.prinoto.stickman.audio.AudioManager;
import ru.prinoto.stickman.share.gif.AnimatedGifEncoder;
import ru.prinoto.stickman.share.gif.GifPlayerActivity2;
import ru.prinoto.stickman.units.BackgroundBitmapsHeap;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.StickmanView;

/**
 * A background service which generates individual frames
 * for the project and then calls processing service to make a video, or encodes a gif
 *
 * 0) first kill all other processing services (even if they are processing)
 * 1) generate frames -> save to tmp folder
 * 2) call processing service with desired command
 *
 */
public class FramesGeneratorService extends CustomIntentService {

    public enum VIDEO_QUALITY {HD, AVERAGE, SHITTY};
    /**
     * Assigned here but not read by any method of this class.
     */
    private VIDEO_QUALITY mDefaultQuality = VIDEO_QUALITY.AVERAGE;
    private static final String TAG = "FramesGeneratorService";

    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_FORMAT = "format";
    public static final String EXTRA_SHARE_DATA = "share_data";

    public static final String FORMAT_GIF = "format_gif";
    public static final String FORMAT_VIDEO = "format_video";

    public static final String START_ACTION = "ru.prinoto.stickman.vp.START_ACTION";
    /**
     * Shared by the foreground notification and the notif_id extra passed to the processing
     * service.
     */
    public static final int ONGOING_NOTIF_ID = 100500;
    public static final int NOTIF_ERROR = 100501;
    public static final int NOTIF_COMPLETED = 100502;


    public FramesGeneratorService() {
        super("frame_generator");
    }

    /**
     * Deletes each file directly inside the temp generation folder; listFiles returns null when
     * the folder is missing or unreadable, so nothing is done then.
     */
    public static void cleanTempImages() {
        File[] files = new File(StickmanApp.INTERNAL_TEMP_GENERATE).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Sends a STOP_ACTION to every running process of this package whose name starts with
     * ":remote", picking the target service from the last character of the process name: '1' maps
     * to ProcessingService, '2' to ProcessingService1, '3' to ProcessingService2.
     */
    private void killActiveProcesses() {
        String prefix = getPackageName() + ":remote";
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos;
        procInfos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {

            if (procInfo.processName.startsWith(prefix)) {
                Intent intent = new Intent("ru.prinoto.stickman.vp.STOP_ACTION");
                switch (procInfo.processName.charAt(procInfo.processName.length() - 1)) {
                    case '1':
                        intent.setClassName(getPackageName(), "ru.prinoto.stickman.vp.ProcessingService");
                        break;
                    case '2':
                        intent.setClassName(getPackageName(), "ru.prinoto.stickman.vp.ProcessingService1");
                        break;
                    case '3':
                        intent.setClassName(getPackageName(), "ru.prinoto.stickman.vp.ProcessingService2");
                        break;
                }

                startService(intent);

                Log.d(TAG, "killing " + procInfo.processName);
            }


        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The extras arrive from the caller; the gif branch passes path straight to SceneManager,
        // the video branch wraps it into a one-element array so one command is built.
        final String path = intent.getStringExtra(EXTRA_PATH);
        final String name =intent.getStringExtra(EXTRA_NAME);
        String format = intent.getStringExtra(EXTRA_FORMAT);
        final Bundle shareData = intent.getBundleExtra(EXTRA_SHARE_DATA);

        // Cached background bitmaps are evicted before rendering, freeing memory for the frame
        // bitmaps created below.
        BackgroundBitmapsHeap.getInstance().evictAll();

        if (FORMAT_VIDEO.equals(format)) {
            launchVideoConverting(new String[] {path}, name, shareData);
        } else if (FORMAT_GIF.equals(format)) {
            Scene scene;
            try {
                scene = SceneManager.getInstance().getSceneFromPath(path);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            startForeground();
            String gif = launchGifConverting(scene, name, GIF_LIMIT_MSEC);
            stopForeground(true);

            // launchGifConverting returns null on interruption or a write failure, so the ready
            // notification is only posted for a written file.
            if (!TextUtils.isEmpty(gif)) {
                showLocalFileNotification(getString(R.string.gif_is_ready), new File(gif));
            }
        }
    }

    /**
     * Renders every frame of the scene's movie to a numbered jpeg in the temp folder.
     *
     * @return the generated movie scene, or null if interrupted
     */
    private Scene generateFrames(Scene scene, int startFrameNum) throws IOException {
        final StickmanView mStickmanView = new StickmanView(this, true);
        mStickmanView.mDrawBound = false;
        mStickmanView.mDefaultMultiplier = 1;
        try {
            scene = scene.generateMovie(null);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
        mStickmanView.setScene(scene);
        int num = startFrameNum;

        // showNext advances the movie one frame at a time; each frame's bounding boxes are
        // refreshed before it is drawn to a bitmap.
        while (scene.showNext()) {
            // Thread.interrupted clears the flag as it reads it; returning null makes
            // launchVideoConverting stop without building a command.
            if(Thread.interrupted()) {
                return null;
            }

            scene.currentFrame().updateBoundingBoxes();

            Bitmap bitmap = mStickmanView.makeBitmapFromCurrentFrame(1);
            String index;
            // Zero padding to three digits matches the frame%03d.jpeg input pattern of the
            // command; for example 7 becomes frame007 and 42 becomes frame042.
            if (num < 10) {
                index = "00" + num;
            } else if (num < 100) {
                index = "0" + num;
            } else {
                index = "" + num;
            }

            File file = new File(StickmanApp.INTERNAL_TEMP_GENERATE, "frame" + index + ".jpeg");
            Log.d(TAG, file.getName());
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            // The bitmap is recycled only after the stream is closed, so each frame's native
            // memory is released before the next one is drawn.
            bitmap.recycle();

            num++;
        }
        Log.d(TAG, num + " - frames");

        return scene;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Caps the gif at five seconds of animation.
     */
    private static final long GIF_LIMIT_MSEC = 5000;
    /**
     * Returns the written gif path, or null when movie generation or frame drawing is interrupted
     * or the file cannot be written.
     */
    private String launchGifConverting(Scene scene, String name, long msecDuration) {
        final StickmanView stickmanView = new StickmanView(this, true);
        stickmanView.mDrawBound = false;
        stickmanView.mDefaultMultiplier = 1;
        Scene movie;
        try {
            movie = scene.generateMovie(null);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
        stickmanView.setScene(movie);

        int fps = 30;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        AnimatedGifEncoder age = new AnimatedGifEncoder();
        // The encoder receives frames at 30 fps while the movie is sampled at 60, so dropping
        // every second frame keeps playback speed.
        age.setQuality(80);
        age.setFrameRate(fps);
        age.setSize(scene.mSize.w, scene.mSize.h);

        age.start(bos);

        int originalFps = 60;
        // With the five second cap this is min(60 * 5000 / 1000, frame count) = min(300, frame
        // count); a 120 frame movie gives limit 120 and 60 encoded frames, a 900 frame movie is
        // cut to 300 and gives 150 frames, which is 5 seconds at 30 fps.
        int limit = (int) Math.min(originalFps * msecDuration / 1000f, movie.getFramesNumber());

        Log.d("Gif", "limit: " + limit +  ", fr: " + originalFps);
        // every second frame is taken
        for (int i = 0; i < limit; i += 2) {
            movie.setFrame(i);
            if (Thread.interrupted()) {
                return null;
            }
            movie.currentFrame().updateBoundingBoxes();
            age.addFrame(stickmanView.makeBitmapFromCurrentFrame(1));
        }
        // finish completes the gif stream inside bos; the bytes are written to disk only after
        // that.
        age.finish();

        String path = StickmanApp.getGifForName(name);

        try {
            FileOutputStream outStream = new FileOutputStream(path);
            try {
                outStream.write(bos.toByteArray());
            } finally {
                outStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DevTools.sendStacktrace(this, e);
            return null;
        }

        // The analytics broadcast is sent only once the gif file has been written.
        Intent intent = new Intent();
        intent.setAction("ru.prinoto.stickman.analytics");
        intent.putExtra("what", "gif");
        sendBroadcast(intent);

        return path;
    }

    /**
     * Must run on the service worker thread; it blocks while frames render and always leaves the
     * foreground state in the finally block, including the early returns.
     */
    private void launchVideoConverting(String[] paths, String name, Bundle shareData) {

        /**
         * can be many scenes, need to generate all of them
         */
        try {
            killActiveProcesses();

            startForeground();

            cleanTempImages();
            // A .nomedia file keeps the temporary jpegs out of media scans.
            new File(StickmanApp.INTERNAL_TEMP_GENERATE, ".nomedia").createNewFile();

            Scene scene = null;
            // lastGenFrame carries the next frame number across scenes: a first scene of 120
            // frames fills frame000 to frame119, so the second starts at 120.
            int lastGenFrame = 0;
            long fullPlaytime = 0;

            for (String path : paths) {
                scene = SceneManager.getInstance().getSceneFromPath(path);
                Scene movie = generateFrames(scene, lastGenFrame);
                if (movie == null) {
                    return;
                }
                // After the loop, scene holds the last loaded scene, and only its audio settings
                // are used below.
                lastGenFrame += movie.getFramesNumber();

                fullPlaytime += Scene.playtimeInMs(movie);
                Log.d(TAG, String.format(Locale.getDefault(), "Generated %d (%d ms)", movie.getFramesNumber(),
                        Scene.playtimeInMs(movie)));
            }

            // since this service runs in one thread, we can check jobs queue for another generating job
            // and abandon assembling
            if (hasMessages()) {
                Log.d(TAG, "Another job has been posted, abandoning this one");
                return;
            }


            String audioPart = "";

            // Voice audio is saved into the temp folder by AudioManager; music is copied there as
            // temp_music. Either yields an extra -i input placed before the image input, and an
            // empty string when saving fails.
            if (scene.mAudioData.mMode != AudioData.MODE.NO && scene.mAudioData.isValid()) {
                if (scene.mAudioData.mMode == AudioData.MODE.VOICE) {
                    String voicePath = AudioManager.getInstance().saveVoice(scene.mAudioData, new File(StickmanApp.INTERNAL_TEMP_GENERATE));
                    if (!TextUtils.isEmpty(voicePath)) {
                        audioPart = "-i " + voicePath + " ";
                    }
                } else if (scene.mAudioData.mMode == AudioData.MODE.MUSIC) {
                    File temp = new File(StickmanApp.INTERNAL_TEMP_GENERATE, "temp_music");
                    File musicFile = new File(AudioManager.getMusicFullPath(scene.mAudioData));
                    try {
                        FileUtils.copyFile(musicFile, temp, true);
                        audioPart = "-i " + temp.getAbsolutePath() + " ";
                    } catch (Exception e) {}
                }
            }

            Log.e(TAG, "audioPart: " + audioPart);

            // Images are read at 60 fps and the duration is the total playtime plus one second,
            // printed with Locale.US so the decimal separator is a dot; 2500 ms of playtime gives
            // -t 3.50.
            String commands = audioPart +
                    "-f image2 -r 60 -i " + StickmanApp.INTERNAL_TEMP_GENERATE + "/frame%03d.jpeg -y " +
                    "-qscale 1 -t " + String.format(Locale.US, "%.2f", (fullPlaytime / 1000f + 1)) + " " +
                    StickmanApp.getVideoForName(name);

            launchConvertingIntent(name, new String[] {commands}, shareData);

            Intent intent = new Intent();
            intent.setAction("ru.prinoto.stickman.analytics");
            intent.putExtra("what", "video");
            intent.putExtra("value", fullPlaytime);
            sendBroadcast(intent);

        } catch (Exception e) {
            e.printStackTrace();
            DevTools.sendStacktrace(this, e);
        } finally {
            stopForeground(true);
        }
    }

    /**
     * Method which calls FFMpeg service
     */
    private void launchConvertingIntent(String path, String[] commands, Bundle shareData) {
        String fullPath = StickmanApp.getVideoForName(path);

        Intent shareIntent = new Intent(this, ShareService.class);
        shareIntent.putExtra("share_data", shareData);
        shareIntent.putExtra("com.lansatro.rigid.share.yt.filepath", fullPath);
        shareIntent.putExtra("share_data", shareData);

        Random rand = new Random();
        // A random request code keeps this PendingIntent from being matched to an earlier one with
        // an equal intent, which would keep the old extras.
        PendingIntent pi = PendingIntent.getService(this, rand.nextInt(), shareIntent, 0);

        Intent ffmpegIntent = new Intent();
        ffmpegIntent.setClassName(getPackageName(), "ru.prinoto.stickman.vp.ProcessingControlService");

        ffmpegIntent.setAction(START_ACTION);
        ffmpegIntent.putExtra("version", 2);

        ffmpegIntent.putExtra("name", path);
        ffmpegIntent.putExtra("num", 0);
        ffmpegIntent.putExtra("commands", commands);
        ffmpegIntent.putExtra("package", this.getPackageName());
        ffmpegIntent.putExtra("pending", pi);
        ffmpegIntent.putExtra("fullpath", fullPath);
        ffmpegIntent.putExtra("appname", getString(R.string.appname));
        ffmpegIntent.putExtra("progress_message", getString(R.string.export_processing));
        ffmpegIntent.putExtra("finish_message", getString(R.string.video_ready));
        ffmpegIntent.putExtra("notif_id", ONGOING_NOTIF_ID);
        ffmpegIntent.putExtra("no_queue", true);

        Log.d(TAG, "Calling for the processing service...");

        startService(ffmpegIntent);
    }

    /**
     * Uses the application instance rather than a service context, so it can be static.
     */
    private static void showLocalFileNotification(String msg, File gifFile) {
        Context context = StickmanApp.sInstance;
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, GifPlayerActivity2.class);
        intent.putExtra("gif_path", gifFile.getAbsolutePath());
        intent.putExtra("share_only", false);

        Random rand = new Random();
        // Random request codes give each gif notification its own pending intent with its own
        // gif_path extra.
        PendingIntent pi = PendingIntent.getActivity(context, rand.nextInt(), intent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(context.getString(R.string.appname))
                .setContentText(msg)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_gray));

        // A random notification id makes each finished gif a separate notification rather than
        // replacing the previous one.
        mNotificationManager.notify(new Random().nextInt(), mBuilder.build());
    }

    /**
     * Resolves an implicit intent to the first matching service and returns a copy with that
     * component set, keeping the original action and extras; returns null when nothing matches.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if(resolveInfo == null || resolveInfo.isEmpty()) return null;

        // Get component info and create ComponentName
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        // Create a new intent. Use the old one for extras and such reuse
        Intent explicitIntent = new Intent(implicitIntent);

        // Set the component to be explicit
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    /**
     * Promotes the service to the foreground with the processing notification, so the long render
     * keeps running; callers pair it with stopForeground(true).
     */
    private void startForeground() {
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(getString(R.string.appname))
                .setContentText(getString(R.string.export_processing))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.icon_gray)).build();
        startForeground(ONGOING_NOTIF_ID, notification);
    }
}
