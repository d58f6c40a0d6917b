/*
 * Drives SoundMakerActivity through its method dialog, found by the tag "method", to record a
 * voice, take a built-in song, delete the sound, or pick a file through ExFilePickerActivity, and
 * checks the scene's audio data afterwards. Every run starts through open, which waits for the
 * preview before any click. The voice test saves and reloads the scene to show that the recording
 * survives. It then reopens the screen on the same scene to check a kept sound and its removal.
 * pickMusic writes a music file, walks the file browser to it and applies it, returning its
 * absolute path.
 */
package ru.prinoto.stickman.features.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.prinoto.stickman.features.background.MediaTestSupport.*;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.lansatro.animation2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import ru.prinoto.stickman.SceneLoader;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class SoundMakerActivityTest {

    /**
     * With the microphone allowed, "voice" prepares a recording buffer as long as the movie; the
     * recorded voice is saved with the scene. On the next visit the sound is kept without asking,
     * and "no sound" in the method dialog removes it.
     */
    @Test
    public void voiceIsRecordedSavedAndThenRemoved() throws Exception {
        Scene scene = SceneLoader.createOneFrameScene();
        scene.addFrame();
        SceneManager.getInstance().setCurrentScene(scene);
        // RECORD_AUDIO is granted before the screen opens, since the voice path is taken with the
        // microphone allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        SoundMakerActivity act = open();
        SoundMethodDialog dialog = (SoundMethodDialog) act.getSupportFragmentManager().findFragmentByTag("method");
        // On a first visit with no sound, the dialog opens by itself with its delete option
        // hidden.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.audio_method_delete).getVisibility());
        dialog.getView().findViewById(R.id.audio_method_voice).performClick();
        idle();
        assertEquals(View.VISIBLE, act.mRecordButton.getVisibility());
        act.mRecordButton.performClick();
        assertEquals(View.VISIBLE, act.mStopButton.getVisibility());
        act.mStopButton.performClick();
        act.mApply.performClick();
        assertTrue(act.isFinishing());
        assertTrue(scene.mAudioData.isVoice());
        // The buffer has to be longer than WAV_HEADER_LENGTH, so some bytes follow the header.
        int wavBytes = scene.mAudioData.mRecBuf.capacity();
        assertTrue(wavBytes > AudioData.WAV_HEADER_LENGTH);

        // performSave writes the scene and returns a path; loading from that path must give a
        // voice sound whose buffer has the same capacity.
        Scene loaded = SceneLoader.getSceneFromPath(SceneHelper.performSave(scene, "voice", new SceneHelper.SaveConfig()));
        assertTrue(loaded.mAudioData.isVoice());
        assertEquals(wavBytes, loaded.mAudioData.mRecBuf.capacity());

        // a voice recorded at the low rate keeps it in the movie that the sound maker works on
        scene.mAudioData.mRate = AudioManager.LOW_RATE;
        SoundMakerActivity again = open();
        assertEquals(AudioManager.LOW_RATE, again.getMovie().mAudioData.mRate);
        // The scene already holds a sound, so the reopened screen shows no method dialog, and
        // mSelect opens it on demand.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("method"));
        again.mSelect.performClick();
        idle();
        SoundMethodDialog method = (SoundMethodDialog) again.getSupportFragmentManager().findFragmentByTag("method");
        method.getView().findViewById(R.id.audio_method_delete).performClick();
        assertTrue(again.isFinishing());
        // Delete ends the screen and leaves the scene's audio empty.
        assertTrue(scene.mAudioData.isEmpty());
    }

    /** A built-in song from the dialog's list is copied into the music folder and becomes the sound. */
    @Test
    public void builtInSongIsCopiedIntoTheMusicFolder() throws Exception {
        Scene scene = SceneLoader.createOneFrameScene();
        scene.addFrame();
        SceneManager.getInstance().setCurrentScene(scene);

        SoundMakerActivity act = open();
        SoundMethodDialog dialog = (SoundMethodDialog) act.getSupportFragmentManager().findFragmentByTag("method");
        dialog.getView().findViewById(R.id.audio_method_music).performClick();
        ListView list = dialog.getView().findViewById(R.id.audio_method_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Item 0 of the song list is a built-in song; it is copied as adventure.ogg into
        // StickmanApp.MUSIC, and its path is stored.
        list.performItemClick(null, 0, 0);
        idle();
        act.mApply.performClick();

        File song = new File(StickmanApp.MUSIC, "adventure.ogg");
        assertTrue(scene.mAudioData.isMusic());
        assertEquals(song.getAbsolutePath(), scene.mAudioData.mMusicPath);
        assertTrue(song.length() > 0);
    }

    /** Opens the screen as the editor's addSound does and waits for the preview to be made. */
    static SoundMakerActivity open() throws Exception {
        SoundMakerActivity act = Robolectric.buildActivity(SoundMakerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SoundMakerActivity.class)).setup().visible().get();
        // mPrepareLab is hidden once the preview is ready; the idle afterwards runs anything
        // posted after that point.
        await("preview made", () -> act.mPrepareLab.getVisibility() == View.GONE);
        idle();
        return act;
    }

    /** Opens the sound screen, chooses "pick a file" and walks the browser into the file's folder. */
    public static String pickMusic(File music) throws Exception {
        // Parent folders are created first so the write below has a directory to go into; the
        // bytes only give the file some content.
        music.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(music)) {
            fos.write(new byte[]{'O', 'g', 'g', 'S', 0, 2});
        }
        // WRITE_EXTERNAL_STORAGE is granted before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        SoundMakerActivity act = open();
        SoundMethodDialog dialog = (SoundMethodDialog) act.getSupportFragmentManager().findFragmentByTag("method");
        idle();

        dialog.getView().findViewById(R.id.audio_method_music).performClick();
        ListView list = dialog.getView().findViewById(R.id.audio_method_list);
        // The last entry of the song list is the one that starts the file browser for a result.
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(null, last, last);

        ShadowActivity shadow = shadowOf(act);
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        assertEquals(ExFilePickerActivity.class.getName(), forResult.intent.getComponent().getClassName());

        ExFilePickerActivity picker = Robolectric.buildActivity(ExFilePickerActivity.class, forResult.intent).setup().get();
        GridView grid = picker.findViewById(R.id.gridview);
        // Each folder name from the storage root down to the file's folder is clicked in turn, and
        // then the file itself.
        for (String dir : relativeToStorage(music.getParentFile())) {
            clickNamed(grid, dir);
        }
        clickNamed(grid, music.getName());
        assertTrue(picker.isFinishing());
        shadow.receiveResult(forResult.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // idleFor moves the main looper's clock 2 seconds ahead, so work delayed after the result
        // runs before apply is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        act.findViewById(R.id.audio_apply).performClick();
        assertTrue(act.isFinishing());
        return music.getAbsolutePath();
    }

    /**
     * Walks from dir up to the external storage root, prepending each name, so root/A/B gives [A,
     * B] and the root itself gives an empty list; dir has to lie under that root for the walk to
     * stop.
     */
    private static java.util.List<String> relativeToStorage(File dir) {
        java.util.LinkedList<String> names = new java.util.LinkedList<>();
        File root = android.os.Environment.getExternalStorageDirectory().getAbsoluteFile();
        for (File d = dir.getAbsoluteFile(); !d.equals(root); d = d.getParentFile()) {
            names.addFirst(d.getName());
        }
        return names;
    }

    /**
     * Clicks the first grid item whose File name equals name; the adapter's items must be File
     * objects, and if none matches the test fails.
     */
    private static void clickNamed(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((File) grid.getAdapter().getItem(i)).getName().equals(name)) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        fail("no " + name + " in the browser");
    }
}
