/*
 * Exercises BonePaperActivity, a screen that paints onto a bone's bitmap, at a fixed landscape
 * size with native graphics. Each test opens it through open with bonepic_id, state,
 * bone_hint_length and, for a new bone, new_bone extras, draws with synthetic strokes, presses
 * apply and waits for the screen to finish. The id in the result intent is then loaded back
 * through BonePictureRepositoryImpl on the io scheduler. The first test paints a new bone; the
 * second edits a stored picture in place and checks that an absent state finishes the screen and a
 * length of zero throws.
 */
package ru.prinoto.stickman.editor2.bonepaper;

import static ru.prinoto.stickman.host.MainLooper.idle;
import static ru.prinoto.stickman.host.MainLooper.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lansatro.animation2.R;

import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.prinoto.stickman.editor2.bonepaper.canvas.BonePaperCanvas;
import ru.prinoto.stickman.editor2.data.BonePictureRepositoryImpl;
import ru.prinoto.stickman.editor2.fingerpaint.model.BonePicture;
import ru.prinoto.stickman.editor2.fingerpaint.model.PictureFrame;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class BonePaperActivityTest {

    @Test
    public void newBoneDrawnWithAStrokeIsSavedAsABonePicture() throws Exception {
        // An id of -1 with new_bone set gives the screen nothing to load.
        BonePaperActivity paper = open(new Intent()
                .putExtra("bonepic_id", -1L).putExtra("state", 0)
                .putExtra("bone_hint_length", 100f).putExtra("new_bone", true));
        // With nothing to load, loading is already false after setup and the fill view stays
        // hidden.
        assertFalse(paper.loading);
        assertEquals(View.GONE, paper.findViewById(R.id.bone_paper_filling).getVisibility());

        ((android.view.ViewGroup) paper.findViewById(R.id.bone_paper_colors)).getChildAt(2).performClick();
        BonePaperCanvas canvas = paper.findViewById(R.id.bone_paper_canvas);
        // One horizontal stroke across the middle 40% of the canvas at half height; a single
        // stroke adds one undo entry.
        float y = canvas.getHeight() / 2f;
        stroke(canvas, canvas.getWidth() * 0.3f, y, canvas.getWidth() * 0.7f, y);
        assertEquals(1, paper.document.undoStack.size());
        assertTrue(paper.findViewById(R.id.bone_paper_undo).isEnabled());

        paper.findViewById(R.id.bone_paper_apply).performClick();
        // Apply saves in the background, so the test waits for finish before reading the result.
        waitFor(paper::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(paper).getResultCode());
        long id = shadowOf(paper).getResultIntent().getLongExtra("id", -1);
        // A new picture gets a fresh positive id.
        assertTrue(id > 0);

        BonePicture saved = new BonePictureRepositoryImpl(paper).loadBonePicture(id)
                .subscribeOn(Schedulers.io()).blockingGet();
        // State 0 is the state extra the screen was opened with.
        PictureFrame frame = saved.getState(0);
        // a 100 long bone gets 50 of paper on every side
        assertEquals(200, frame.mBitmap.getWidth());
        // Height 100 is the 50 of paper above and 50 below the bone's line.
        assertEquals(100, frame.mBitmap.getHeight());
        assertEquals(50f, frame.mXPad, 0.01f);
        assertEquals(50f, frame.mYPad, 0.01f);
        // the stroke runs along the bone, in the picked red
        assertTrue(countColor(frame.mBitmap, 0xFFFF3B30) > 40);
    }

    @Test
    public void savedPictureReopensErasesAndIsSavedInPlaceWhileBadOpensAreRefused() throws Exception {
        BonePictureRepositoryImpl repo = new BonePictureRepositoryImpl(org.robolectric.RuntimeEnvironment.getApplication());
        PictureFrame red = new PictureFrame();
        // A 120 by 60 frame padded 30 on each axis, saved under state 3.
        red.mBitmap = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        red.mBitmap.eraseColor(Color.RED);
        red.mThumb = Bitmap.createBitmap(12, 6, Bitmap.Config.ARGB_8888);
        red.mXPad = 30;
        red.mYPad = 30;
        red.mState = 3;
        BonePicture picture = new BonePicture();
        picture.addFrame(red);
        long id = repo.saveBonePicture(picture).subscribeOn(Schedulers.io()).blockingGet();

        BonePaperActivity paper = open(new Intent()
                .putExtra("bonepic_id", id).putExtra("state", 3).putExtra("bone_hint_length", 60f));
        // A stored picture loads in the background, so the test waits for loading to clear.
        waitFor(() -> !paper.loading);
        assertEquals(120, paper.document.docWidth);
        assertEquals(30f, paper.document.anchorX(), 0.01f);
        // The checks here and after saving imply layer point (120, 60) maps to bitmap point (60,
        // 30), the bitmap's centre.
        assertEquals(Color.RED, paper.document.layer.getPixel(120, 60));

        paper.findViewById(R.id.bone_paper_tool_eraser).performClick();
        BonePaperCanvas canvas = paper.findViewById(R.id.bone_paper_canvas);
        float y = canvas.getHeight() / 2f;
        stroke(canvas, canvas.getWidth() * 0.2f, y, canvas.getWidth() * 0.8f, y);
        // The eraser leaves alpha 0 along the stroke.
        assertEquals(0, Color.alpha(paper.document.layer.getPixel(120, 60)));
        paper.findViewById(R.id.bone_paper_apply).performClick();
        waitFor(paper::isFinishing);
        assertEquals(id, shadowOf(paper).getResultIntent().getLongExtra("id", -1));
        BonePicture saved = repo.loadBonePicture(id).subscribeOn(Schedulers.io()).blockingGet();
        // Saved in place: same id, still one frame.
        assertEquals(1, saved.mFrames.size());
        Bitmap erased = saved.getState(3).mBitmap;
        assertEquals(0, Color.alpha(erased.getPixel(60, 30)));
        // Row 2 lies far from the stroke, so it keeps the original red.
        assertEquals(Color.RED, erased.getPixel(60, 2));

        // a state the picture does not have: the screen gives up
        BonePaperActivity missing = open(new Intent()
                .putExtra("bonepic_id", id).putExtra("state", 7).putExtra("bone_hint_length", 60f));
        // State 7 is not in the picture, so the screen finishes and never builds a document.
        waitFor(missing::isFinishing);
        assertNull(missing.document);

        // a bone length that is not positive is refused before anything opens
        try {
            // The exception comes out of setup inside open, so no activity is returned.
            open(new Intent().putExtra("bonepic_id", id).putExtra("state", 3).putExtra("bone_hint_length", 0f));
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    static BonePaperActivity open(Intent intent) {
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), BonePaperActivity.class);
        BonePaperActivity a = Robolectric.buildActivity(BonePaperActivity.class, intent).setup().visible().get();
        idle();
        return a;
    }

    static int countColor(Bitmap bm, int color) {
        // Scans every pixel and counts exact ARGB matches.
        int n = 0;
        for (int x = 0; x < bm.getWidth(); x++)
            for (int y = 0; y < bm.getHeight(); y++)
                if (bm.getPixel(x, y) == color) n++;
        return n;
    }

    static void stroke(View v, float x0, float y0, float x1, float y1) {
        // All events share down time t; e.g. from 0.3 to 0.7 of the width each of the ten moves
        // advances 0.04 of the width, 10 ms apart, and UP comes at t + 120.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }
}
