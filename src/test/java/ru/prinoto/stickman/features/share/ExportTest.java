/*
 * Runs the export dialog end to end with native graphics. A GIF is made by FramesGeneratorService,
 * a movie by FramesGeneratorService then FfmpegService using the host's ffmpeg, and the YouTube
 * path ends in a refused sign-in. Services started by the program are not run by themselves, so
 * each test takes the started intent off the shadow application and builds that service by hand,
 * in the order the program chains them. The setup loads the manifest, opens a saved two-frame
 * scene and shows ShareFragment on a bare activity. The results are checked with ImageIO, ffprobe,
 * and waitFor, which polls while draining the looper.
 */
package ru.prinoto.stickman.features.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import com.getkeepsafe.relinker.MissingLibraryException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.io.ByteStreams;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.PrefUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.editor.MainEditor;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.features.editor.widgets.presenters.StickmanViewDrawer;
import ru.prinoto.stickman.features.preview.PreviewTest;
import ru.prinoto.stickman.features.share.gif.GifPlayerActivity2;
import ru.prinoto.stickman.host.FreshProcess;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.scene.SceneConfig;

/** Exporting the current scene from the export dialog: a GIF, and a movie made by ffmpeg. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {

    private Application mApp;
    private Scene mScene;
    private ShareFragment mDialog;

    @Before
    public void openExportDialog() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Blocks until every manifest task has completed, so the scene and the export do not run
        // while it is still loading.
        ru.prinoto.stickman.units.manifest.Manifest.getInstance().onAllTasksCompleted().blockingAwait();
        mScene = PreviewTest.openSavedTwoFrameScene(SceneConfig.Speed.FAST, true);
        // Storage lets the outputs be written, and GET_ACCOUNTS is there for the YouTube account
        // lookup.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);

        // the program runs ffmpeg as the libffmpeg.so of its native library dir
        File libs = Files.createTempDirectory("native").toFile();
        // The first line printed by which is the host's ffmpeg path, and run fails the test
        // through its exit-code assertion if ffmpeg cannot be found.
        Files.createSymbolicLink(new File(libs, "libffmpeg.so").toPath(), new File(run("which", "ffmpeg").get(0)).toPath());
        // Set on the application's own ApplicationInfo, so the program's lookup of its native
        // library dir finds the link.
        mApp.getApplicationInfo().nativeLibraryDir = libs.getAbsolutePath();

        FreshProcess.resetFileProvider();

        // A bare FragmentActivity hosts the dialog, so the setup needs no editor.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mDialog = ShareFragment.newInstance(true);
        mDialog.show(host.getSupportFragmentManager(), "export");
        idle();
    }

    @Test
    public void gifOfTheSceneIsWrittenAndShared() throws Exception {
        mDialog.requireView().findViewById(R.id.post_prod_gif).performClick();
        // The click only asks for the service; it is recorded and has to be started here by hand.
        Intent generate = waitFor("the frames service", () -> shadowOf(mApp).getNextStartedService());
        assertEquals(FramesGeneratorService.class.getName(), generate.getComponent().getClassName());
        // Flags 0 and start id 1, as for a first start.
        Robolectric.buildService(FramesGeneratorService.class, generate).create().startCommand(0, 1);

        // The notification is found by its text among everything posted, and only once it has a
        // content intent.
        Notification ready = waitFor("the GIF notification", () -> readyNotification(mApp.getString(R.string.gif_is_ready)));
        Intent player = shadowOf(ready.contentIntent).getSavedIntent();
        assertEquals(GifPlayerActivity2.class.getName(), player.getComponent().getClassName());
        File gif = new File(player.getStringExtra(GifPlayerActivity2.EXTRA_PATH));
        // The GIF sits at the path the program derives from the export's name.
        assertEquals(StickmanApp.getGifForName(generate.getStringExtra(FramesGeneratorService.EXTRA_NAME)), gif.getPath());

        // every second frame of the 60 fps movie, drawn as the program draws the scene
        List<BufferedImage> frames = decodeGif(gif);
        int movieFrames = SceneConfig.Speed.FAST.mInterframesNumber;
        // The GIF keeps every second frame counting from the first, so an odd count rounds up. For
        // example, 61 movie frames give 31 GIF frames, and 60 give 30.
        assertEquals((movieFrames + 1) / 2, frames.size());
        assertEquals(mScene.mSize.w, frames.get(0).getWidth());
        assertEquals(mScene.mSize.h, frames.get(0).getHeight());
        // The reference is frame 0 drawn at scale 1 by a preview presenter of the same scene.
        Bitmap first = new StickmanViewDrawer(previewPresenter(mScene)).screenshot(mScene.getFrameByIndex(0), 1f);
        double same = difference(frames.get(0), first);
        double raised = difference(frames.get(frames.size() - 1), first);
        // An average of under 3 grey levels allows for the GIF's limited palette.
        assertTrue("first GIF frame is the first scene frame: " + same, same < 3);
        // The last frame must differ from the first scene frame by at least 0.05 more than the
        // first GIF frame does.
        assertTrue("the hand rises over the GIF: " + raised + " vs " + same, raised > same + 0.05);

        // the notification opens the player, whose decoder loads its native library through ReLinker:
        // a library built for Android alone, which this host has not
        Throwable noNative = assertThrows(ExceptionInInitializerError.class,
                () -> Robolectric.buildActivity(GifPlayerActivity2.class, player).setup());
        assertTrue(noNative.getCause() instanceof MissingLibraryException);

        // the player shares it through the file provider
        player.putExtra(GifPlayerActivity2.EXTRA_SHARE_ONLY, true);
        // With share-only set, setup gets through, starts the send and finishes the activity.
        GifPlayerActivity2 activity = Robolectric.buildActivity(GifPlayerActivity2.class, player).setup().get();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority must match the program's file provider for the receiving app to read the
        // GIF.
        assertEquals("com.lansatro.animation2.fileprovider", shared.getAuthority());
        assertTrue(activity.isFinishing());
    }

    /** From Android 8 on NotificationCompat leaves the sound to the channel: this keeps the one it was given. */
    @Implements(NotificationCompat.Builder.class)
    public static class SoundKept {
        /**
         * Static, so the test can read it without reaching the shadow of the builder the service
         * made. It holds the last sound set on any builder.
         */
        static Uri sSound;
        @RealObject NotificationCompat.Builder mReal;

        @Implementation
        protected NotificationCompat.Builder setSound(Uri sound) {
            sSound = sound;
            // Returning the real builder keeps the service's chained calls working.
            return mReal;
        }
    }

    @Test
    @Config(shadows = SoundKept.class, instrumentedPackages = "androidx.core.app")
    public void movieOfTheSceneIsEncodedByFfmpeg() throws Exception {
        mDialog.requireView().findViewById(R.id.post_prod_video).performClick();
        Intent generate = waitFor("the frames service", () -> shadowOf(mApp).getNextStartedService());
        // The format extra is what sends this export down the video path and not the GIF one.
        assertEquals(FramesGeneratorService.FORMAT_VIDEO, generate.getStringExtra(FramesGeneratorService.EXTRA_FORMAT));
        Robolectric.buildService(FramesGeneratorService.class, generate).create().startCommand(0, 1);

        // When the frames service is done, it starts FfmpegService for the encoding.
        Intent encode = waitFor("the ffmpeg service", () -> shadowOf(mApp).getNextStartedService());
        assertEquals(FfmpegService.class.getName(), encode.getComponent().getClassName());
        Robolectric.buildService(FfmpegService.class, encode).create().startCommand(0, 1);

        // when ffmpeg is done the share service is started for the finished file
        Intent share = waitFor("the share service", () -> shadowOf(mApp).getNextStartedService());
        assertEquals(ShareService.class.getName(), share.getComponent().getClassName());
        File movie = new File(share.getStringExtra(ShareService.EXTRA_FILE_PATH));
        assertEquals(StickmanApp.getVideoForName(generate.getStringExtra(FramesGeneratorService.EXTRA_NAME)), movie.getPath());

        // count_frames makes ffprobe decode the whole video stream and report nb_read_frames,
        // which is compared with the full FAST frame count, not halved as for the GIF.
        List<String> probe = run("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=codec_name,width,height,nb_read_frames", "-of", "csv=p=0", movie.getPath());
        assertEquals("mpeg4," + mScene.mSize.w + "," + mScene.mSize.h + "," + SceneConfig.Speed.FAST.mInterframesNumber,
                probe.get(0));
        // with the scene's music
        List<String> sound = run("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries", "stream=codec_type",
                "-of", "csv=p=0", movie.getPath());
        assertEquals("audio", sound.get(0));

        // the share service tells the movie is ready and opens it in a player
        ShareService shareService = Robolectric.buildService(ShareService.class, share).create().startCommand(0, 2).get();
        Notification ready = waitFor("the movie notification", () -> readyNotification(mApp.getString(R.string.video_ready)));
        Intent view = shadowOf(ready.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        // a player may read the movie through the program's file provider
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver shows that the uri resolves through the provider to
        // the very bytes of the movie.
        try (InputStream in = mApp.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(Files.readAllBytes(movie.toPath()), ByteStreams.toByteArray(in));
        }
        // and the service stops once the request is handled
        waitFor("the share service to stop", () -> shadowOf(shareService).isStoppedBySelf() ? true : null);
        // its sound is the program's beep
        int beep = Integer.parseInt(SoundKept.sSound.getLastPathSegment());
        assertEquals(mApp.getPackageName() + ":raw/s_beep", mApp.getResources().getResourceName(beep));
        // on a channel that the program made, with that beep (Android 8 on plays the channel's sound)
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel's sound is compared by that same resource id.
        assertEquals(beep, Integer.parseInt(nm.getNotificationChannel(ready.getChannelId()).getSound().getLastPathSegment()));
    }

    private Notification readyNotification(String text) {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // String.valueOf turns a missing text into "null" so it cannot match. The result is null
        // when no notification matches yet, which makes waitFor keep polling.
        return shadowOf(nm).getAllNotifications().stream()
                .filter(n -> n.contentIntent != null && text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                .findFirst().orElse(null);
    }

    /** Play services are there, as on a phone; the sign-in through them still has no server here. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesInstalled {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // SUCCESS lets the program go on from the availability check to the sign-in.
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    @Config(shadows = PlayServicesInstalled.class, instrumentedPackages = "com.google.android.gms.common")
    public void youtubeUploadEndsInTheFailedSignIn() throws Exception {
        // An account is added to the shadow account manager and already chosen in the prefs, so no
        // account picker comes up.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("user@example.com", "com.google"));
        ShareFragment.prefs().edit().putString(YoutubeProcessor.PREF_ACCOUNT_NAME, "user@example.com").apply();
        // an adult, as answered to the editor's age question before
        PrefUtils.writeInt("userAge", 20);
        // the free flavour's export dialog, opened from the editor, offers YouTube
        mDialog.dismiss();
        MainEditor editor = Robolectric.buildActivity(MainEditor.class).setup().get();
        editor.findViewById(R.id.main_sidebar_export).performClick();
        idle();
        // The editor shows its ShareFragment under the same export tag.
        mDialog = (ShareFragment) editor.getSupportFragmentManager().findFragmentByTag("export");
        View youtube = mDialog.requireView().findViewById(R.id.post_prod_yt);
        assertEquals(View.VISIBLE, youtube.getVisibility());

        youtube.performClick();
        // The click first shows a ProgressDialog while the sign-in runs.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress instanceof ProgressDialog);
        // This waits for an alert newer than the progress dialog, which is the sign-in's answer.
        AlertDialog alert = waitFor("the sign-in answer", () -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != progress ? latest : null;
        });
        assertEquals(mApp.getString(R.string.youtube_cannot_auth), shadowOf(alert).getTitle().toString());
        assertTrue(alert.isShowing());
        assertFalse(progress.isShowing());
        // a refused sign-in forgets the chosen account, so the next try asks again
        assertNull(ShareFragment.prefs().getString(YoutubeProcessor.PREF_ACCOUNT_NAME, null));
        // No upload service is started after the refusal.
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    private static SVPresenter previewPresenter(Scene scene) {
        SVPresenter presenter = SVPresenter.fromScene(scene);
        presenter.getDrawingConfig().mIsPreview = true;
        return presenter;
    }

    private static List<BufferedImage> decodeGif(File gif) throws Exception {
        List<BufferedImage> frames = new ArrayList<>();
        // The first GIF reader ImageIO offers is used, and getNumImages(true) scans the whole
        // stream to count the frames.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            for (int i = 0; i < reader.getNumImages(true); i++) {
                frames.add(reader.read(i));
            }
        }
        return frames;
    }

    /** Mean difference of the grey levels, 0..255. */
    private static double difference(BufferedImage image, Bitmap bitmap) {
        long sum = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Reads pixels by position in both, so the bitmap must be at least as large as the
                // image. For example, white against black adds 255.
                sum += Math.abs(grey(image.getRGB(x, y)) - grey(bitmap.getPixel(x, y)));
            }
        }
        // For example, 100 by 100 pixels with a total of 30000 gives 3.0.
        return sum / (double) (image.getWidth() * image.getHeight());
    }

    private static int grey(int argb) {
        // The plain average of red, green and blue, with alpha ignored. For example, 0xff336699
        // gives (51+102+153)/3 = 102.
        return (((argb >> 16) & 0xff) + ((argb >> 8) & 0xff) + (argb & 0xff)) / 3;
    }

    private static List<String> run(String... command) throws Exception {
        // stderr is merged into the output, so a failure message includes it and a full error pipe
        // cannot stall the process.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                out.add(line);
            }
        }
        // Checked after all output is read. A non-zero exit fails the test with the output as the
        // message.
        assertEquals(out.toString(), 0, p.waitFor());
        return out;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T waitFor(String what, Supplier<T> result) throws InterruptedException {
        // the looper clock stands still while the test waits, so the wait counts its own sleeps
        for (int waited = 0; waited < 120_000; waited += 10) {
            idle();
            T t = result.get();
            if (t != null) {
                return t;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
