/*
 * Runs AudioActivity on a scene set as SceneManager's current scene, with sound files written
 * straight into the sound registry's folder, and checks the palette, the per-frame chips and undo.
 * The first test goes through the real library round trip: the add button's recorded intent starts
 * AssetsLibraryActivity, a row is tapped, and the result is handed back with receiveResult. The
 * second test calls addSoundClip and addSfxChip directly to reach the limits and the unknown-id
 * error.
 */
package ru.prinoto.stickman.features.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.prinoto.stickman.features.background.MediaTestSupport.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lansatro.animation2.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.prinoto.stickman.SceneLoader;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.features.assetslibrary.AssetsLibraryActivity;
import ru.prinoto.stickman.units.Scene;
import sounds.SoundRegistry;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class AudioActivityTest {

    /**
     * A sound picked from the library goes onto the palette and from there onto the first frame;
     * deleting the chip is taken back with undo.
     */
    @Test
    public void librarySoundBecomesAChipOnTheFrame() throws Exception {
        Scene scene = SceneLoader.createOneFrameScene();
        scene.addFrame();
        // Two frames with the first one current let the chip be checked on frame 0 and then shown
        // to be absent on frame 1.
        scene.setCurrentIndex(0);
        SceneManager.getInstance().setCurrentScene(scene);
        try (FileOutputStream fos = new FileOutputStream(new File(SoundRegistry.dir(), "Boom.ogg"))) {
            fos.write(new byte[]{'O', 'g', 'g', 'S', 0, 2});
        }

        AudioActivity act = Robolectric.buildActivity(AudioActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AudioActivity.class)).setup().visible().get();
        idle();
        // Before any chip exists, the chip row is hidden and there is nothing to undo.
        assertEquals(View.GONE, act.sfxChips.getVisibility());
        assertFalse(act.undoButton.isEnabled());

        act.paletteButton.performClick();
        assertEquals(View.VISIBLE, act.paletteColumn.getVisibility());
        act.addButton.performClick();
        ShadowActivity shadow = shadowOf(act);
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        assertEquals(AssetsLibraryActivity.class.getName(), forResult.intent.getComponent().getClassName());

        AssetsLibraryActivity library = Robolectric.buildActivity(AssetsLibraryActivity.class, forResult.intent).setup().get();
        await("library lists the sound", () -> library.soundAdapter.items.size() == 1);
        library.assetsList.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        library.assetsList.layout(0, 0, 800, 600);
        library.assetsList.findViewHolderForAdapterPosition(0).itemView.performClick();
        // receiveResult delivers the library's result code and intent to the audio screen, as
        // onActivityResult would.
        shadow.receiveResult(forResult.intent, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());

        assertEquals(1, act.paletteList.getChildCount());
        // The palette label drops the file extension, so Boom.ogg shows as Boom.
        assertEquals("Boom", ((TextView) act.paletteList.getChildAt(0).findViewById(R.id.audio_palette_item_label)).getText());

        // addSfxChip puts the sound on the current frame, index 0, and enables undo.
        act.addSfxChip("Boom.ogg");
        assertEquals(1, act.sfxStore.entriesFor(0).size());
        assertEquals(View.VISIBLE, act.sfxChips.getVisibility());
        View chip = act.sfxChips.getChildAt(0);
        assertEquals("Boom", ((TextView) chip.findViewById(R.id.audio_sfx_chip_label)).getText());
        assertTrue(act.undoButton.isEnabled());

        // the chip belongs to frame 1 only
        act.navigation.mNextFrame.performClick();
        idle();
        assertEquals(1, scene.getCurrentIndex());
        // Frame 1 has no chips, so the row is hidden.
        assertEquals(View.GONE, act.sfxChips.getVisibility());
        act.navigation.findViewById(R.id.btn_back).performClick();
        idle();
        // Going back to frame 0 rebuilds its one chip.
        assertEquals(1, act.sfxChips.getChildCount());

        act.sfxChips.getChildAt(0).findViewById(R.id.audio_sfx_chip_delete).performClick();
        assertTrue(act.sfxStore.entriesFor(0).isEmpty());
        // Undo restores the deleted entry together with its sound id.
        act.undoButton.performClick();
        assertEquals(1, act.sfxStore.entriesFor(0).size());
        assertEquals("Boom.ogg", act.sfxStore.entriesFor(0).get(0).soundId);
    }

    /**
     * A frame takes at most four chips; a sound already on the palette is not added twice; an id
     * the library does not know is refused.
     */
    @Test
    public void paletteAndFrameLimits() throws Exception {
        Scene scene = SceneLoader.createOneFrameScene();
        SceneManager.getInstance().setCurrentScene(scene);
        try (FileOutputStream fos = new FileOutputStream(new File(SoundRegistry.dir(), "Tick.wav"))) {
            fos.write(new byte[]{'R', 'I', 'F', 'F'});
        }
        AudioActivity act = Robolectric.buildActivity(AudioActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AudioActivity.class)).setup().visible().get();
        idle();
        // The play button stays disabled on a one-frame scene.
        assertFalse("one frame cannot be played", act.playButton.isEnabled());

        act.addSoundClip("Tick.wav");
        act.addSoundClip("Tick.wav");
        // Adding the same id a second time leaves one palette item and shows the already-added
        // toast.
        assertEquals(1, act.sfxStore.palette.items.size());
        assertEquals(act.getString(R.string.audio_palette_already), ShadowToast.getTextOfLatestToast());

        // This makes five adds against a limit of four: the fifth is refused with the limit
        // message formatted with 4, and no fifth chip view appears.
        for (int i = 0; i < 5; i++) {
            act.addSfxChip("Tick.wav");
        }
        assertEquals(4, act.sfxStore.entriesFor(0).size());
        assertEquals(4, act.sfxChips.getChildCount());
        assertEquals(act.getString(R.string.audio_sfx_max_per_frame, 4), ShadowToast.getTextOfLatestToast());
        // each chip of a frame gets its own colour
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (audioclips.SfxEntry e : act.sfxStore.entriesFor(0)) colours.add(e.colorIndex);
        // Four distinct colour indexes among four entries means no two chips share a colour.
        assertEquals(4, colours.size());

        try {
            // An id with no file in the registry makes addSoundClip throw an IllegalStateException
            // whose message names the id.
            act.addSoundClip("missing.ogg");
            fail("unknown sound accepted");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("missing.ogg"));
        }
    }
}
