/*
 * Runs the TestCut and TestCrop screens with native graphics so bitmap pixels are really drawn and
 * read. TestCut should clear the white around its disc when its top-right button is pressed, and
 * TestCrop's load button should leave an empty image until a JPEG under the expected name exists
 * in the files folder.
 */
package ru.prinoto.stickman.editor2;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.prinoto.stickman.editor2.crop.TestCrop;

/** The cut and crop test screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestScreensTest {

    @Test
    public void testCutCutsTheObjectOutOfItsPicture() {
        TestCut cut = Robolectric.buildActivity(TestCut.class).setup().get();
        // Before the cut the corner is opaque white.
        assertEquals(Color.WHITE, cut.bitmap.getPixel(0, 0));
        cut.topRightButton.performClick();
        assertEquals("the white around the disc is gone", 0, Color.alpha(cut.bitmap.getPixel(0, 0)));
        // The centre at (32, 32) stays fully opaque, so only the background was cleared.
        assertEquals(255, Color.alpha(cut.bitmap.getPixel(32, 32)));
        // assertSame: the view shows the very bitmap that was cut, not a copy.
        assertSame(cut.bitmap, ((BitmapDrawable) cut.fullScreenImageView.getDrawable()).getBitmap());
    }

    @Test
    public void testCropLoadsItsPictureOnlyWhenTheFileIsThere() throws Exception {
        TestCrop empty = Robolectric.buildActivity(TestCrop.class).setup().get();
        empty.loadButton.performClick();
        // With no file the drawable is there but holds no bitmap.
        assertNull(((BitmapDrawable) empty.imageView.getDrawable()).getBitmap());

        Bitmap red = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Written under the name TestCrop loads from the files folder.
        File jpg = new File(appcore.AppContext.context.getFilesDir(), "1741691496746638.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A fresh activity, since the first one already tried before the file existed.
        TestCrop crop = Robolectric.buildActivity(TestCrop.class).setup().get();
        crop.loadButton.performClick();
        ImageView shown = crop.imageView;
        // Width 20 is the written picture's, so it was loaded at its full size.
        assertEquals(20, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }
}
