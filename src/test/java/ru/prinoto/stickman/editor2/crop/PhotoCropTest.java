/*
 * Runs the photo-to-bone-picture flow end to end under Robolectric. A two-colour PNG is saved to
 * the cache, and the skeleton editor opens FingerPaint. FingerPaint's gallery request is answered
 * with that file, and its crop request is started by hand. Each activity's outgoing intent is read
 * from its shadow and fed to the next, so the calls follow the real screen order. The final check
 * loads the embedded bitmap by the id in the crop result and counts its exact colours.
 */
package ru.prinoto.stickman.editor2.crop;

import static ru.prinoto.stickman.host.MainLooper.idle;
import static ru.prinoto.stickman.host.MainLooper.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.lansatro.fingerpaint.R;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import ru.prinoto.stickman.editor2.fingerpaint.FingerDrawView;
import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CachedBitmapCommand;
import ru.prinoto.stickman.editor2.skeleton.SkeletonActivity;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;
import ru.prinoto.stickman.host.FreshProcess;

/**
 * Native graphics mode gives real pixels, which the colour counts need. The qualifiers give a
 * 640x360 dp landscape screen at xhdpi, which is 1280x720 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class PhotoCropTest {

    @Test
    public void photoCroppedForABonePictureLandsInFingerPaintAsTheCroppedBitmap() throws Exception {
        // a photo: red left half, green right half
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Canvas c = new Canvas(photo);
        // The clip limits drawColor to x 100..200, so only the right half turns green and the left
        // 100x100 square stays red.
        c.clipRect(100, 0, 200, 100);
        c.drawColor(Color.GREEN);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // PNG is lossless, so the exact red and green values survive the file round trip and
            // the equality checks can match them.
            photo.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }

        FreshProcess.resetUnitDrawingScene();
        UnitDrawingScene scene = UnitDrawingScene.getInstance();
        // The scene is created and awaited on the repository's io scheduler before the skeleton
        // activity is built.
        scene.createNew().subscribeOn(scene.assetsRepository().ioScheduler()).blockingAwait();
        SkeletonActivity skeleton = Robolectric.buildActivity(SkeletonActivity.class).setup().visible().get();
        idle();
        skeleton.findViewById(R.id.single_btn).performLongClick();
        Intent toPaint = shadowOf(skeleton).getNextStartedActivityForResult().intent;

        FingerPaint paint = Robolectric.buildActivity(FingerPaint.class, toPaint).setup().visible().get();
        // The gallery request has not started yet when setup returns, so the test polls for it.
        waitFor(() -> shadowOf(paint).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult gallery = shadowOf(paint).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        shadowOf(paint).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowActivity.IntentForResult toCrop = shadowOf(paint).getNextStartedActivityForResult();
        assertEquals(VectorCropActivity2.class.getName(), toCrop.intent.getComponent().getClassName());

        VectorCropActivity2 crop = Robolectric.buildActivity(VectorCropActivity2.class, toCrop.intent).setup().visible().get();
        View cropView = crop.findViewById(R.id.rect_crop_view);
        // The drag coordinates assume a loaded photo, so the test waits until the crop view can
        // produce a cropped image.
        waitFor(() -> ((com.theartofdev.edmodo.cropper.CropImageView) cropView).getCroppedImage() != null);
        // drag the right-bottom corner of the crop window to the middle of the photo
        float scale = Math.min(cropView.getWidth() / 200f, cropView.getHeight() / 100f);
        // These values assume the photo is fitted and centred in the view. For a 1000x400 view,
        // scale is min(5, 4) = 4, left is (1000 - 800) / 2 = 100 and top is 0.
        float left = (cropView.getWidth() - 200 * scale) / 2, top = (cropView.getHeight() - 100 * scale) / 2;
        // In that example the drag runs from (898, 398) to (500, 398). It starts 2 px inside the
        // corner and ends at the photo's middle column, leaving a 100x100 window over the red
        // half.
        drag(cropView, left + 200 * scale - 2, top + 100 * scale - 2, left + 100 * scale, top + 100 * scale - 2);

        // Apply is pressed twice, with the looper drained in between. Only after the second press
        // does the test wait for the activity to finish and read its result.
        crop.findViewById(R.id.vector_apply).performClick();
        idle();
        crop.findViewById(R.id.vector_apply).performClick();
        waitFor(crop::isFinishing);
        Intent cropped = shadowOf(crop).getResultIntent();
        shadowOf(paint).receiveResult(toCrop.intent, Activity.RESULT_OK, cropped);

        FingerDrawView view = (FingerDrawView) ((ViewGroup) paint.findViewById(R.id.raster_frame)).getChildAt(0);
        waitFor(() -> view.mPresenter.currentFrame().mCommands.mList.size() == 1);
        assertTrue(view.mPresenter.currentFrame().mCommands.mList.getFirst() instanceof CachedBitmapCommand);
        String id = cropped.getStringExtra(FingerPaint.EXTRA_CROP_COMMAND_ID);
        Bitmap bm = Single.fromCallable(() -> view.mPresenter.svgRepo().loadEmbeddedBitmap(id))
                .subscribeOn(Schedulers.io()).blockingGet();
        assertEquals(100, bm.getWidth());
        assertEquals(100, bm.getHeight());
        int red = 0, green = 0;
        for (int x = 0; x < bm.getWidth(); x++)
            for (int y = 0; y < bm.getHeight(); y++) {
                if (bm.getPixel(x, y) == Color.RED) red++;
                if (bm.getPixel(x, y) == Color.GREEN) green++;
            }
        // All 10 000 pixels must be exact red, so any column leaking in from the green half fails.
        assertEquals(100 * 100, red);
        assertEquals(0, green);
    }

    /**
     * Sends one gesture with a shared down time: down, a move to the midpoint at 20 ms, a move to
     * the end at 40 ms and up at 60 ms. The looper is not drained in between.
     */
    private static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
