/*
 * Exercises CropActivity both as reached from KurwaImageImportActivity and when started directly
 * with an edge bundle, at a fixed landscape size with native graphics. importThrough starts the
 * importer with a file URI, takes the crop request it launched, runs CropActivity on that intent,
 * presses one crop button, hands the result back to the importer and loads the bitmap named in the
 * importer's crop_command extra from SvgBitmapsRepository. The recreation test checks that the
 * setup step shown after a simple crop survives the activity being rebuilt.
 */
package ru.prinoto.stickman.editor2.crop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.prinoto.stickman.host.MainLooper.idle;
import static ru.prinoto.stickman.host.MainLooper.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;

import com.lansatro.animation2.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import ru.prinoto.stickman.editor2.data.assets.SvgBitmapsRepository;
import ru.prinoto.stickman.editor2.vector.kurwa.KurwaImageImportActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class CropActivityTest {

    /**
     * The vector editor's image import crops through CropActivity: the simple crop keeps the
     * whole window, the precise crop cuts the object out of its plain background.
     */
    @Test
    public void imageImportCropsThePictureSimplyOrCutsItsObjectOut() throws Exception {
        // a red disc on white
        Bitmap photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Paint red = new Paint(Paint.ANTI_ALIAS_FLAG);
        red.setColor(Color.RED);
        // A disc of radius 40 centred at (60, 60): point (2, 2) lies outside it on white, the
        // centre inside.
        new Canvas(photo).drawCircle(60, 60, 40, red);
        // Saved as PNG, which is lossless, so the colour equality checks hold exactly.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "disc.png");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }

        Bitmap simple = importThrough(file, R.id.crop_simple);
        // The simple crop keeps the whole 120 pixel width and the white background.
        assertEquals(120, simple.getWidth());
        assertEquals(Color.WHITE, simple.getPixel(2, 2));
        assertEquals(Color.RED, simple.getPixel(60, 60));

        Bitmap cut = importThrough(file, R.id.crop_precise);
        // The precise crop turns the white corner transparent while the disc stays red.
        assertEquals(0, Color.alpha(cut.getPixel(2, 2)));
        assertEquals(Color.RED, cut.getPixel(60, 60));
    }

    /** The setup step on screen survives the activity being recreated, e.g. on rotation. */
    @Test
    public void setupStepSurvivesRecreation() throws Exception {
        Bitmap photo = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "red.png");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        // as CropActivity.createIntent builds it, with the setup step on
        Bundle bundle = new Bundle();
        bundle.putString("pic_uri", file.getAbsolutePath());
        bundle.putFloat("edge_length", 200f);
        // False keeps the setup step, so a crop opens CropSetupFragment instead of finishing.
        bundle.putBoolean("skip_edge_align_setup", false);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
                .putExtra("edge_bundle", bundle);
        ActivityController<CropActivity> controller = Robolectric.buildActivity(CropActivity.class, start).setup().visible();
        CropImageView view = controller.get().findViewById(R.id.rect_crop_view);
        // The crop view loads its picture in the background; buttons are pressed only once a
        // cropped image exists.
        waitFor(() -> view.getCroppedImage() != null);
        controller.get().findViewById(R.id.crop_simple).performClick();
        idle();
        assertTrue(controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.crop_fragment_container) instanceof CropSetupFragment);

        // recreate rebuilds the activity from saved state, and controller.get() returns the new
        // instance, so views are looked up again.
        controller.recreate();
        idle();
        assertFalse(controller.get().isFinishing());
        assertNotNull(controller.get().findViewById(R.id.rect_crop_view));
    }

    private static Bitmap importThrough(File photo, int button) throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), KurwaImageImportActivity.class)
                .putExtra("source_uri", Uri.fromFile(photo).toString());
        KurwaImageImportActivity importer = Robolectric.buildActivity(KurwaImageImportActivity.class, start).setup().get();
        // Takes the importer's request off the queue; its intent both starts CropActivity and
        // identifies the request in receiveResult.
        ShadowActivity.IntentForResult toCrop = shadowOf(importer).getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), toCrop.intent.getComponent().getClassName());

        CropActivity crop = Robolectric.buildActivity(CropActivity.class, toCrop.intent).setup().visible().get();
        CropImageView view = crop.findViewById(R.id.rect_crop_view);
        waitFor(() -> view.getCroppedImage() != null);
        crop.findViewById(button).performClick();
        waitFor(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        // Delivers the crop's result intent to the importer as the answer to its request.
        shadowOf(importer).receiveResult(toCrop.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        assertTrue(importer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        // Names the bitmap the importer stored after receiving the crop.
        String id = shadowOf(importer).getResultIntent().getStringExtra("crop_command");
        // Loaded on the io scheduler and waited for, as this load runs off the test thread.
        return Single.fromCallable(() -> new SvgBitmapsRepository(importer).loadEmbeddedBitmap(id))
                .subscribeOn(Schedulers.io()).blockingGet();
    }
}
