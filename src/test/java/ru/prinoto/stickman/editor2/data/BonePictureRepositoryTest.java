package ru.prinoto.stickman.editor2.data;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.concurrent.Callable;

import ru.prinoto.stickman.editor2.fingerpaint.model.BonePicture;
import ru.prinoto.stickman.editor2.fingerpaint.model.PictureFrame;
import ru.prinoto.stickman.editor2.skeleton.DisplayFrame;

/**
 * The Room database of bone pictures (BonesDatabase with its committed generated DAOs), as the item
 * editor uses it through BonePictureRepositoryImpl.
 */
@RunWith(RobolectricTestRunner.class)
public class BonePictureRepositoryTest {

    @Test
    public void picturesKeepTheirFramesAndAreCopiedUpdatedAndErased() throws Exception {
        BonePictureRepositoryImpl repo = new BonePictureRepositoryImpl(RuntimeEnvironment.getApplication());

        BonePicture twoStates = new BonePicture();
        twoStates.putState(0, frame(0, 1, 40, 10, 3f, 4f));
        twoStates.putState(1, frame(1, 0, 30, 8, 5f, 6f));
        long multi = onIo(() -> repo.saveBonePicture(twoStates).blockingGet());
        BonePicture single = new BonePicture();
        single.putState(0, frame(0, 0, 20, 6, 1f, 2f));
        long one = onIo(() -> repo.saveBonePicture(single).blockingGet());

        assertEquals(Arrays.asList(multi, one), onIo(repo::getAvailableBonePictures));
        assertEquals(1L, (long) onIo(repo::numberOfMultiframePictures));

        BonePicture loaded = onIo(() -> repo.loadBonePicture(multi).blockingGet());
        assertEquals(2, loaded.mFrames.size());
        assertEquals(40, loaded.getState(0).mBitmap.getWidth());
        assertEquals(3f, loaded.getState(0).mXPad, 0f);
        assertEquals(6f, loaded.getState(1).mYPad, 0f);
        assertEquals(0, loaded.getState(1).mStateWeight);

        // the front picture and the thumb are those of the lightest state
        DisplayFrame front = onIo(() -> repo.frontPictureOf(multi));
        assertEquals(30, front.bitmap.getWidth());
        assertEquals(5f, front.xpad, 0f);
        assertNotNull(onIo(() -> repo.loadThumb((int) multi)));

        // a copy is a new picture with the same frames; changing a state of the copy leaves the source
        long copy = onIo(() -> repo.clone(multi).blockingGet());
        assertNotEquals(multi, copy);
        PictureFrame wider = frame(1, 0, 50, 8, 7f, 6f);
        onIo(() -> repo.updateFrame(copy, wider));
        assertEquals(50, onIo(() -> repo.loadFrameOf(copy, 1).blockingGet()).mBitmap.getWidth());
        assertEquals(30, onIo(() -> repo.loadFrameOf(multi, 1).blockingGet()).mBitmap.getWidth());
        onIo(() -> {
            repo.deleteState((int) copy, 0);
            return true;
        });
        assertEquals(1, onIo(() -> repo.loadBonePicture(copy).blockingGet()).mFrames.size());

        // erasing the pictures takes their frames with them
        onIo(() -> {
            repo.clean();
            return true;
        });
        assertTrue(onIo(repo::getAvailableBonePictures).isEmpty());
        assertTrue(onIo(() -> repo.loadFramesOf((int) multi).toList().blockingGet()).isEmpty());
        assertEquals(0L, (long) onIo(repo::numberOfMultiframePictures));
    }

    private static PictureFrame frame(int state, int weight, int w, int h, float xpad, float ypad) {
        PictureFrame f = new PictureFrame();
        f.mState = state;
        f.mStateWeight = weight;
        f.mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        f.mBitmap.eraseColor(Color.BLUE);
        f.mThumb = Bitmap.createBitmap(w / 2, h / 2, Bitmap.Config.ARGB_8888);
        f.mXPad = xpad;
        f.mYPad = ypad;
        return f;
    }

    /** Room refuses the main thread, so the calls run on the io scheduler as the program runs them. */
    private static <T> T onIo(Callable<T> call) {
        return Single.fromCallable(call).subscribeOn(Schedulers.io()).blockingGet();
    }
}
