/*
 * Runs as a background intent service that turns a saved scene into either a GIF or a video.
 * onHandleIntent reads the path, name, format and share bundle from the starting intent and picks
 * a branch by format. Both branches put the service in the foreground, load the scene from its
 * path, expand it into movie frames through generateFrames, and drop foreground state in a finally
 * block. The GIF branch encodes frames in memory, writes the file itself and posts a notification
 * that opens a player. The video branch writes numbered JPEG frames into the internal temp folder,
 * builds an ffmpeg argument string over them and hands it to FfmpegService together with a pending
 * intent that targets ShareService.
 */
package ru.prinoto.stickman.features.share;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.common.base.Preconditions;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.analytics2.Analytics2;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.CartoonStage;
import ru.prinoto.stickman.SceneLoader;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.audio.AudioData;
import ru.prinoto.stickman.features.audio.AudioManager;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.features.editor.widgets.presenters.StickmanViewDrawer;
import ru.prinoto.stickman.features.moviegen.MovieGeneratorUseCase;
import ru.prinoto.stickman.features.share.gif.AnimatedGifEncoder;
import ru.prinoto.stickman.features.share.gif.GifPlayerActivity2;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSize;

public class FramesGeneratorService extends CustomIntentService {
    private static final String TAG = "FramesGeneratorService";

    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_FORMAT = "format";
    public static final String EXTRA_SHARE_DATA = "share_data";
    public static final String FORMAT_VIDEO = "format_video";
    public static final String FORMAT_GIF = "format_gif";

    public static final int ONGOING_NOTIF_ID = 3;

    /**
     * Caps GIF output to the first 5000 ms of the scene; at the 60 fps scene rate assumed in
     * saveGifToPath that is at most 300 source frames.
     */
    private static final long GIF_LIMIT_MSEC = 5000;

    /**
     * Shared by the JPEG writer and the ffmpeg input argument, so both agree on names; index 7
     * becomes frame0007.jpeg, and ffmpeg's image2 input reads the same pattern as a numbered
     * sequence.
     */
    private static final String INTERMEDIATE_FRAME_FORMAT = "frame%04d.jpeg";

    public FramesGeneratorService() {
        super("frame_generator");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means binding yields no interface; work arrives only through started
        // intents.
        return null;
    }

    @Override
    protected void onHandleIntent(Intent embeddedIntent) {
        Intent starter = embeddedIntent;

        String path = starter.getStringExtra(EXTRA_PATH);
        String name = starter.getStringExtra(EXTRA_NAME);
        String format = starter.getStringExtra(EXTRA_FORMAT);
        Bundle shareData = starter.getBundleExtra(EXTRA_SHARE_DATA);

        // A missing or unknown format matches neither branch, and the intent is dropped without
        // any work.
        if (FORMAT_VIDEO.equals(format)) {
            launchVideoConverting(path, name, shareData);
        } else if (FORMAT_GIF.equals(format)) {
            launchGifConverting(path, name);
        }

    }

    /**
     * Builds two intents: one for ShareService carrying the share bundle and the final video path,
     * wrapped in a PendingIntent, and one for FfmpegService carrying the ffmpeg arguments, that
     * pending intent, the progress and finish texts and the ongoing notification id.
     */
    private void launchConvertingIntent(String name, String commands, Bundle shareData) {
        String filename = StickmanApp.getVideoForName(name);
        Intent shareIntent = new Intent(this, ShareService.class);
        shareIntent.putExtra("share_data", shareData);
        shareIntent.putExtra("share.service.filepath", filename);
        shareIntent.putExtra("share_data", shareData);
        PendingIntent launcherIntent = null;

        // From Oreo on, a service started from a PendingIntent in the background has to be a
        // foreground service, hence getForegroundService there and getService elsewhere; the
        // random request code keeps each export's PendingIntent distinct instead of matching an
        // earlier one.
        if (EnvUtils.isVersionOreo()) {
            launcherIntent = PendingIntent.getForegroundService(this, new Random().nextInt(),
                    shareIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            launcherIntent = PendingIntent.getService(this, new Random().nextInt(),
                    shareIntent, PendingIntent.FLAG_IMMUTABLE);
        }

        Log.d(TAG, "Calling for the processing service...");


        Intent intent = new Intent(this, FfmpegService.class);
        intent.putExtra("command", commands);
        intent.putExtra("name", name);
        intent.putExtra("pending", launcherIntent);
        intent.putExtra("progress_message", getString(R.string.export_processing));
        intent.putExtra("finish_message", getString(R.string.video_ready));
        intent.putExtra("notif_id", ONGOING_NOTIF_ID);


        // Same platform split for starting FfmpegService directly; startForegroundService obliges
        // that service to call startForeground itself.
        if (EnvUtils.isVersionOreo()) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Any failure while generating or encoding is only logged, and the ready notification is
     * posted only when the written file exists.
     */
    private void launchGifConverting(String name, @Nonnull String generateTo) {
        startForeground();


        try {
            Scene scene = generateFrames(SceneLoader.getSceneFromPath(name));

            File file = saveGifToPath(scene, generateTo);
            if (file.exists()) {
                showLocalFileNotification(getString(R.string.gif_is_ready), file);
            }
        } catch (Exception e) {
            Log.d(TAG, "gif converting", e);
        } finally {
            // Runs on every path, so the ongoing notification is removed even after an exception.
            stopForeground(true);
        }
    }

    /**
     * Order matters: frames are generated, then the temp folder is emptied so no leftover JPEGs
     * from a longer earlier export extend the sequence, then new frames are written, and only then
     * is the command built and sent.
     */
    private void launchVideoConverting(@Nonnull String name, String generateTo, Bundle shareData) {
        startForeground();

        // Empties the temp image folder and recreates a .nomedia marker so the media scanner skips
        // the intermediate frames; the returned boolean is not used.
        Callable cleanFolder = () -> {
            ShareService.cleanTempImages();

            File nomedia = new File(StickmanApp.INTERNAL_TEMP_GENERATE, ".nomedia");
            boolean result = nomedia .createNewFile();

            return result;
        };

        try {
            Scene scene = generateFrames(SceneLoader.getSceneFromPath(name));

            cleanFolder.call();

            saveAsImageSequence(scene);

            String cmd = buildFFmpegCommand(scene,
                    StickmanApp.getVideoForName(generateTo));

            launchConvertingIntent(generateTo, cmd, shareData);

            // Reached only when dispatching the command did not throw; records the scene's
            // playtime in analytics.
            Analytics2.userData().addVideoMsec(scene.playtimeInMs());

        } catch (Exception e) {
            Log.d(TAG, "converting", e);
        } finally {
            stopForeground(true);
        }
    }

    /** Forms the command to launch ffmpeg **/
    private String buildFFmpegCommand(@Nonnull Scene scene, String generateTo) {
        // Throws IllegalStateException when the scene is not a movie.
        Preconditions.checkState(scene.isMovie());
        String audioPart = "";
        // Audio goes first so it precedes the image input; a voice track is saved into the temp
        // folder and skipped if saving returns an empty path, while music is copied to temp_music
        // and dropped with a warning if the copy throws.
        if (scene.mAudioData.mMode != AudioData.MODE.NO && scene.mAudioData.isValid()) {
            if (scene.mAudioData.mMode == AudioData.MODE.VOICE) {
                String voiceFilePath = AudioManager.getInstance().saveVoice(scene.mAudioData, new File(StickmanApp.INTERNAL_TEMP_GENERATE));
                if (!TextUtils.isEmpty(voiceFilePath)) {
                    audioPart += "-i " + voiceFilePath + " ";
                }
            } else if (scene.mAudioData.mMode == AudioData.MODE.MUSIC) {
                File destFile = new File(StickmanApp.INTERNAL_TEMP_GENERATE, "temp_music");
                File srcFile = new File(AudioManager.getMusicFullPath(scene.mAudioData));
                try {
                    FileUtils.copyFile(srcFile, destFile, true);
                    audioPart += "-i " + destFile.getAbsolutePath() + " ";
                } catch (Exception e) {
                    Log.w(TAG, "music copy failed, exporting without soundtrack", e);
                }
            }

        }

        // Frames are read at 60 per second from the numbered JPEG pattern, and -y lets ffmpeg
        // overwrite an existing output file.
        String commands = audioPart
                + "-f image2 -r 60 -i " + StickmanApp.INTERNAL_TEMP_GENERATE + "/" + INTERMEDIATE_FRAME_FORMAT + " " + "-y ";

        int q;
        // For mpeg4, a lower qscale means better quality with 1 the best, so high quality picks 1
        // and otherwise 8.
        q = StickmanApp.getSettings().mHighQualityVideo ? 1 : 8;

        // Duration is playtime in seconds plus one: a 2500 ms scene gives -t 3.50; Locale.US keeps
        // the decimal point from becoming a comma, and the quotes keep paths with spaces whole.
        commands += String.format(Locale.US,"-c:v mpeg4 -qscale:v %d -t %.2f \"%s\"", q, scene.playtimeInMs()/1000f + 1, generateTo);

        return commands;
    }

    /**
     * Renders every frame into one reused ARGB bitmap of the scene size and writes each as a JPEG
     * at quality 95, so frame i lands in the file the ffmpeg pattern expects at position i.
     */
    private void saveAsImageSequence(@Nonnull Scene srcScene) throws Exception {
        SVPresenter presenter = SVPresenter.fromScene(srcScene);
        StickmanViewDrawer drawer = new StickmanViewDrawer(presenter);
        // Preview drawing mode is set before any frame is drawn.
        presenter.getDrawingConfig().mIsPreview = true;

        SceneSize size = srcScene.mSize;
        Bitmap bigbitmap = Bitmap.createBitmap(size.w, size.h, Bitmap.Config.ARGB_8888);
        for (int i=0; i<srcScene.getFramesNumber(); i++) {

            // Checks and clears the interrupt flag each frame, so a cancelled export stops between
            // frames with InterruptedException.
            if (Thread.interrupted()) throw new InterruptedException();

            // The index must be set before drawing, and each pass overwrites the same bitmap
            // before it is compressed.
            srcScene.setCurrentIndex(i);
            drawer.drawFrameOn(bigbitmap, 1f);

            File saveTo = new File(StickmanApp.INTERNAL_TEMP_GENERATE,
                    String.format(Locale.US,
                            INTERMEDIATE_FRAME_FORMAT,
                            i));

            saveTo.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(saveTo)) {
                bigbitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            }
        }

    }



    /**
     * Encodes into memory first and writes the whole byte array only after finish, so the
     * destination file is created only once encoding has completed.
     */
    private File saveGifToPath(@Nonnull Scene src, @Nonnull String dest) throws Exception {
        Preconditions.checkState(src.isMovie());

        SVPresenter presenter = SVPresenter.fromScene(src);
        StickmanViewDrawer drawer = new StickmanViewDrawer(presenter);
        presenter.getDrawingConfig().mIsPreview = true;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();;

        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.setQuality(80);

        // Scene frames are treated as 60 fps; taking every second frame and playing at 30 fps
        // keeps the GIF at real speed.
        int fps = 30;
        int skip = 2;
        // frame rate of the source scene
        int sceneFps = 60;

        encoder.setFrameRate(fps);
        encoder.setSize(src.mSize.w, src.mSize.h);

        encoder.start(bos);

        // The limit is the smaller of the 5 s cap and the scene length: a 600-frame scene gives
        // min(300, 600) = 300, so frames 0, 2, ..., 298 are encoded, 150 in all.
        int limit = (int) Math.min(GIF_LIMIT_MSEC * sceneFps / 1000f, src.getFramesNumber());
        Log.d("Gif", "limit: " + limit + ", fr: " + sceneFps);
        for (int i=0; i<limit; i+=skip) {

            src.setFrame(i);
            Bitmap bm = drawer.screenshot(src.currentFrame(), 1f);
            encoder.addFrame(bm);
        }
        encoder.finish();

        File destFile = new File(StickmanApp.getGifForName(dest));


        try (FileOutputStream f = new FileOutputStream(destFile)) {
            f.write(bos.toByteArray());
        }

        return destFile;
    }

    /**
     * Runs MovieGeneratorUseCase on a stage built from the scene; progress is ignored and errors
     * are only printed, and the result comes from getMovie().get(), which blocks this worker
     * thread until the movie is available.
     */
    private Scene generateFrames(Scene srcScene) throws ExecutionException, InterruptedException {
        MovieGeneratorUseCase case_ = new MovieGeneratorUseCase(CartoonStage.fromScene(srcScene));
        case_.execute(new Observer<Integer>() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Integer integer) {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
                Log.d(TAG, "Completed generateFrames");
            }
        });

        return case_.getMovie().get();
    }

    /**
     * Uses the application context rather than the service, posting on channel "ready" with a tap
     * intent that opens GifPlayerActivity2 on the file; random request code and notification id
     * let several ready notifications coexist instead of replacing one another.
     */
    private static void showLocalFileNotification(String message, File file) {
        NotificationManager notificationManager = (NotificationManager)
                (StickmanApp.sInstance).getSystemService(Context.NOTIFICATION_SERVICE);

        Context context = StickmanApp.sInstance;

        Intent finishIntent = new Intent(context, GifPlayerActivity2.class);
        finishIntent.putExtra("gif_path", file.getAbsolutePath());
        finishIntent.putExtra("share_only", false);

        PendingIntent launcherIntent = PendingIntent.getActivity(context, new Random().nextInt(),
                finishIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context, "ready")
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(context.getString(R.string.appname))
                .setContentText(message)
                .setContentIntent(launcherIntent)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.s_beep))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_gray))
                .build();

        notificationManager.notify(new Random().nextInt(), notification);

    }

    /**
     * Posts the progress notification on channel "ongoing" under ONGOING_NOTIF_ID, the same id
     * handed to FfmpegService, so the service may keep running in the foreground during
     * conversion.
     */
    private void startForeground() {
        Notification notification = new NotificationCompat.Builder(this, "ongoing")
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(getString(R.string.appname))
                .setContentText(getString(R.string.export_processing))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray))
                .build();

        startForeground(ONGOING_NOTIF_ID, notification);
    }
}
