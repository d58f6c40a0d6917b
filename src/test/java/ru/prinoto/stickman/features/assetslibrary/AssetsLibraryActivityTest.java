/*
 * Feeds AssetsLibraryActivity share intents from other apps and a pick intent, then checks what
 * lands in the image and sound libraries and what the screen returns. The share tests write real
 * files in the cache directory and pass them as file URIs. The library imports them in the
 * background, so counts are read through await after each start. A refused share shows up as the
 * screen finishing at once with a toast while the libraries stay empty. Picking needs the list to
 * be laid out by hand so that a row exists to click.
 */
package ru.prinoto.stickman.features.assetslibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.prinoto.stickman.features.background.MediaTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import assetlib.ImageFiles;
import assetlib.ImageItem;
import sounds.SoundItem;
import sounds.SoundRegistry;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class AssetsLibraryActivityTest {

    /**
     * A sound and a picture shared from other apps land in the library; the sound effects screen's
     * pick intent then lists the sound and returns it on a tap.
     */
    @Test
    public void sharedSoundAndPictureAreKeptAndTheSoundIsPicked() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File boom = new File(cache, "Boom.ogg");
        try (FileOutputStream fos = new FileOutputStream(boom)) {
            // A few fixed bytes give the file a non-zero length for the size comparison below.
            fos.write(new byte[]{'O', 'g', 'g', 'S', 0, 2, 0, 0});
        }
        AssetsLibraryActivity soundShare = start(new Intent(Intent.ACTION_SEND).setType("audio/ogg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(boom)));
        // The category field follows the shared type: 2 after this audio share, 1 after the image
        // share.
        assertEquals(2, soundShare.category);
        await("sound imported", () -> soundShare.soundAdapter.items.size() == 1);
        SoundItem sound = (SoundItem) soundShare.soundAdapter.items.get(0);
        // The stored sound keeps the shared file's name as its id, and its copy has the same
        // length as the original.
        assertEquals("Boom.ogg", sound.id);
        assertEquals(boom.length(), SoundRegistry.find("Boom.ogg").file.length());
        // With one item listed, the empty view is hidden.
        assertEquals(View.GONE, soundShare.emptyView.getVisibility());

        File photo = writePng(new File(cache, "photo.png"), 64, 48, Color.BLUE);
        AssetsLibraryActivity imageShare = start(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
        assertEquals(1, imageShare.category);
        await("picture imported", () -> imageShare.imageAdapter.items.size() == 1);
        ImageItem image = (ImageItem) imageShare.imageAdapter.items.get(0);
        // The picture's file is wherever ImageFiles.fileFor maps its id, and it decodes with the
        // width that was written, 64.
        assertEquals(ImageFiles.fileFor(image.id), image.file);
        assertEquals(64, android.graphics.BitmapFactory.decodeFile(image.file.getPath()).getWidth());

        // as the sound effects screen opens it, to pick a sound
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), AssetsLibraryActivity.class)
                .putExtra("pick_mode", true).putExtra("category", "sound_effects");
        AssetsLibraryActivity picker = start(pick);
        await("sounds listed", () -> picker.soundAdapter.items.size() == 1);
        RecyclerView list = picker.assetsList;
        // The activity is not made visible, so the list gets no layout pass and has no view
        // holders until it is measured and laid out here at 800 by 600.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 600);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // A tap in pick mode finishes with RESULT_OK and puts the chosen id under result_sound_id.
        assertEquals("Boom.ogg", shadowOf(picker).getResultIntent().getStringExtra("result_sound_id"));
    }

    /**
     * Several shared pictures are taken only when all are PNG; a shared sound with no file, or of a
     * kind the library cannot hold, closes the screen with a message.
     */
    @Test
    public void sharesTheLibraryCannotTakeAreRefused() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File png = writePng(new File(cache, "a.png"), 8, 8, Color.RED);
        // The JPEG is written through Bitmap.compress, so it is a real image of another format
        // rather than a renamed PNG.
        File jpg = new File(cache, "b.jpg");
        try (FileOutputStream fos = new FileOutputStream(jpg)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, fos);
        }
        ArrayList<Uri> mixed = new ArrayList<>();
        mixed.add(Uri.fromFile(png));
        mixed.add(Uri.fromFile(jpg));
        AssetsLibraryActivity refused = start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, mixed));
        // One non-PNG among the shared pictures refuses the whole share, so not even a.png is
        // kept.
        assertTrue(refused.isFinishing());
        assertEquals(refused.getString(com.lansatro.animation2.R.string.image_library_multi_share_png_only),
                ShadowToast.getTextOfLatestToast());
        assertTrue(ImageFiles.all().isEmpty());

        ArrayList<Uri> pngs = new ArrayList<>();
        pngs.add(Uri.fromFile(png));
        pngs.add(Uri.fromFile(writePng(new File(cache, "c.png"), 8, 8, Color.GREEN)));
        AssetsLibraryActivity taken = start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pngs));
        // Two PNGs are both kept, and the screen stays open.
        assertFalse(taken.isFinishing());
        await("two pictures", () -> taken.imageAdapter.items.size() == 2);

        // An audio share without EXTRA_STREAM has no file to import and is refused with the
        // unsupported-sound toast.
        AssetsLibraryActivity noFile = start(new Intent(Intent.ACTION_SEND).setType("audio/mpeg"));
        assertTrue(noFile.isFinishing());
        assertEquals(noFile.getString(com.lansatro.animation2.R.string.assets_library_sound_unsupported),
                ShadowToast.getTextOfLatestToast());
        assertTrue(SoundRegistry.all().isEmpty());
    }

    private static AssetsLibraryActivity start(Intent intent) {
        // Share intents name only an action, so the class is set explicitly; idle then runs the
        // work the screen posted while starting.
        intent.setClass(RuntimeEnvironment.getApplication(), AssetsLibraryActivity.class);
        AssetsLibraryActivity act = Robolectric.buildActivity(AssetsLibraryActivity.class, intent).setup().get();
        idle();
        return act;
    }
}
