/*
 * Checks ZipUtils against a small archive built in the test and laid out like a saved scene:
 * model.xml, thumb_big.png at the root and faces/1.png in a subfolder. Native graphics mode makes
 * Bitmap compress and decode real PNG data, so width and pixel colour can be checked after reading
 * back. The second test pins down what each reader gives for an entry that is not there: an empty
 * result, null, a FileNotFoundException or an empty set.
 */
package com.lansatro.commons.utils;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Saved scenes, items and packs are zip archives read entry by entry through ZipUtils. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZipUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File sceneArchive() throws Exception {
        // A 4 by 3 bitmap filled with red, so any pixel read back must be red.
        Bitmap thumb = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.PNG, 100, png);
        File zip = tmp.newFile("walk.ats");
        // Closing the ZipOutputStream in try-with-resources finishes the last entry and the
        // archive itself.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("model.xml"));
            out.write("<scene/>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("thumb_big.png"));
            out.write(png.toByteArray());
            out.putNextEntry(new ZipEntry("faces/1.png"));
            out.write(png.toByteArray());
        }
        return zip;
    }

    @Test
    public void readsEntriesOfASavedScene() throws Exception {
        String zip = sceneArchive().getPath();
        assertTrue(ZipUtils.hasFile(zip, "model.xml"));
        assertFalse(ZipUtils.hasFile(zip, "audio.wav"));
        assertEquals("<scene/>", ZipUtils.entryAsString(zip, "model.xml"));

        Bitmap thumb = ZipUtils.getBitmap(zip, "thumb_big.png");
        assertEquals(4, thumb.getWidth());
        assertEquals(Color.RED, thumb.getPixel(1, 1));
        // Both the root PNG and the nested PNG count, so entries in subfolders are searched too.
        assertEquals(2, ZipUtils.findWithExtension(zip, ".png").size());
    }

    @Test
    public void missingEntriesGiveWhatTheirCallersExpect() throws Exception {
        String zip = sceneArchive().getPath();
        // A missing entry reads as zero bytes rather than throwing.
        assertEquals(0, ZipUtils.fetchFileAsByteArray(zip, "metadata.txt").size());
        assertNull(ZipUtils.getBitmap(zip, "thumb.png"));
        try {
            ZipUtils.unpack(zip, "audio.wav", tmp.newFolder("out").getPath());
            fail("unpacking a missing entry must fail");
        } catch (java.io.FileNotFoundException expected) {
        }
        // Set equality lets any empty set pass, whatever its class.
        assertEquals(Collections.emptySet(), ZipUtils.findWithExtension(zip, ".ogg"));
    }
}
