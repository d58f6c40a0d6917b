package ru.prinoto.stickman.editor2.skeleton.data;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.fingerpaint.model.BonePicture;
import ru.prinoto.stickman.editor2.fingerpaint.model.PictureFrame;
import ru.prinoto.stickman.editor2.skeleton.model.EditEdge;
import ru.prinoto.stickman.editor2.skeleton.model.EditPoint;
import ru.prinoto.stickman.editor2.skeleton.model.EditUnit;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;

/**
 * A custom item (.ati) written by the item editor and read back by it and by the scene editor.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomUnitIOTest {

    @Test
    public void savedItemLoadsBackWithItsSkeletonPicturesAndMeta() throws Exception {
        UnitDrawingScene scene = UnitDrawingScene.getInstance();
        scene.createNew().subscribeOn(Schedulers.io()).blockingAwait();
        EditUnit unit = scene.unit();
        EditPoint base = unit.getBasePoint();
        EditPoint hip = unit.addPointWithEdge(base);
        EditPoint head = unit.addPointWithEdge(hip);
        hip.mFixed = true;
        head.mSemanticName = "head";
        head.mAttachable = 1;
        BonePicture picture = new BonePicture();
        picture.putState(0, frame(0, 40, 3f));
        picture.putState(1, frame(1, 24, 5f));
        long pictureId = onIo(() -> scene.bonePictureRepository().saveBonePicture(picture).blockingGet());
        unit.getUpperEdgeOf(hip).setBonePictureId(pictureId);
        unit.mMeta.author = "me";
        float hipToHead = hip.distance(head);

        File ati = new File(StickmanApp.CUSTOM_ITEMS_DIR, "robot.ati");
        onIo(() -> CustomUnitIO.save(ati.getAbsolutePath(), "robot", CustomUnitIO.PACK_CUSTOM_ITEMS, null,
                true, false, scene.assetsRepository()));
        Set<String> entries = new HashSet<>();
        try (ZipFile zip = new ZipFile(ati)) {
            zip.stream().forEach(e -> entries.add(e.getName()));
        }
        assertTrue(entries.toString(), entries.containsAll(java.util.Arrays.asList(
                "model.xml", "assets.xml", "thumb.png", "robot.name", "meta.txt")));
        assertEquals(2, entries.stream().filter(n -> n.endsWith(".png") && n.startsWith("bm_")).count());

        // the scene editor reads the model straight from the archive
        assertEquals(head.getId(), CustomUnitIO.isFaceable(ati.getAbsolutePath(), false));
        assertEquals(150f, CustomUnitIO.originalLength(ati.getAbsolutePath(), base.getId(), hip.getId(), false), 0.01f);
        assertTrue(CustomUnitIO.originalPointFixedState(ati.getAbsolutePath(), hip.getId(), false));

        // the item editor opens it again: a clean scene and picture store, then the archive
        scene.processLoad(ati).subscribeOn(Schedulers.io()).blockingAwait();
        EditUnit loaded = scene.unit();
        assertEquals("robot", scene.mSrcName);
        assertEquals(3, loaded.mPoints.size());
        EditPoint hip2 = loaded.findPointById(hip.getId());
        EditPoint head2 = loaded.findPointById(head.getId());
        assertTrue(hip2.mFixed);
        assertEquals("head", head2.mSemanticName);
        assertEquals(1, head2.mAttachable);
        assertEquals(hipToHead, hip2.distance(head2), 0.01f);
        EditEdge pictured = loaded.getUpperEdgeOf(hip2);
        assertFalse(pictured.hasNoPicture());
        assertTrue(loaded.getUpperEdgeOf(head2).hasNoPicture());
        BonePicture picture2 = onIo(() -> scene.bonePictureRepository().loadBonePicture(pictured.getBonePictureId()).blockingGet());
        assertEquals(2, picture2.mFrames.size());
        assertEquals(40, picture2.getState(0).mBitmap.getWidth());
        assertEquals(5f, picture2.getState(1).mXPad, 0.01f);
        assertEquals("me", loaded.mMeta.author);
        assertTrue(loaded.mMeta.multiframed);
        assertEquals(1, (int) onIo(() -> scene.bonePictureRepository().getAvailableBonePictures().size()));
    }

    @Test
    public void missingOrBrokenArchivesAreRefused() throws Exception {
        UnitDrawingScene scene = UnitDrawingScene.getInstance();
        File missing = new File(StickmanApp.CUSTOM_ITEMS_DIR, "none.ati");
        assertNotNull(scene.processLoad(missing).subscribeOn(Schedulers.io()).blockingGet());
        assertTrue(scene.isEmpty());

        File broken = new File(StickmanApp.CUSTOM_ITEMS_DIR, "broken.ati");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a zip".getBytes());
        }
        assertNotNull(scene.processLoad(broken).subscribeOn(Schedulers.io()).blockingGet());
        assertFalse(CustomUnitIO.loadMetaFromArchive(broken.getAbsolutePath()).isPresent());
        assertEquals(-1, CustomUnitIO.isFaceable(broken.getAbsolutePath(), false));
    }

    private static PictureFrame frame(int state, int width, float xpad) {
        PictureFrame f = new PictureFrame();
        f.mState = state;
        f.mStateWeight = state;
        f.mBitmap = Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888);
        f.mThumb = Bitmap.createBitmap(width / 2, 4, Bitmap.Config.ARGB_8888);
        f.mXPad = xpad;
        f.mYPad = 2f;
        return f;
    }

    private static <T> T onIo(Callable<T> call) {
        return Single.fromCallable(call).subscribeOn(Schedulers.io()).blockingGet();
    }
}
