/*
 * Creates the application for each test and waits for the manifest's startup tasks, then works on
 * the scene model directly. The tests cover saving and loading whole scenes and frame ranges,
 * pasting copied units, interpolating between poses, loading a custom item archive, and refusing
 * bad archives. Most tests build on one three-frame scene holding two items.
 */
package ru.prinoto.stickman.units;

import static org.junit.Assert.*;

import android.graphics.PointF;

import com.lansatro.commons.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.prinoto.stickman.CopyPasteBuffer;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.generator.interpolator.ConstantLengthInterpolator;
import ru.prinoto.stickman.generator.interpolator.Easing;
import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.Manifest;

/** The scene model the editor, the player and the exports rest on. */
@RunWith(RobolectricTestRunner.class)
public class SceneModelTest {

    private Manifest mManifest;

    @Before
    public void startProgram() {
        // Touching the application makes Robolectric create it before the manifest singleton is
        // fetched.
        RuntimeEnvironment.getApplication();
        mManifest = Manifest.getInstance();
        // StickmanApp schedules unpacking and the manifest reload at start
        mManifest.onAllTasksCompleted().blockingAwait();
    }

    /**
     * Places both items on the single frame, then adds two frames; later tests find the units on
     * those frames too, so addFrame carries the units over. Unit index 0 is the figure and index 1
     * the ball.
     */
    private Scene sceneWithStickmanAndBall() throws Exception {
        Scene scene = new Scene();
        scene.addFrame();
        scene.instantiateItemOnFrames(mManifest.findItemByFullName("stickman:stickman"), new PointF(200, 300), scene.getFrames());
        scene.instantiateItemOnFrames(mManifest.findItemByFullName("stickman:ball"), new PointF(400, 350), scene.getFrames());
        scene.addFrame();
        scene.addFrame();
        return scene;
    }

    @Test
    public void sceneWithTwoUnitsOverSeveralFramesLoadsBackEqual() throws Exception {
        Scene scene = sceneWithStickmanAndBall();
        Unit man = scene.getFrameByIndex(1).getUnits().get(0);
        // Moving different points on different frames makes the frames differ, so a load that
        // repeated one frame would fail the comparison.
        UPoint hand = man.mState.findPointById(4);
        hand.x += 20;
        hand.y -= 40;
        scene.getFrameByIndex(2).getUnits().get(1).mState.findPointById(1).x += 15;

        String path = SceneHelper.performSave(scene, "two units", new SceneHelper.SaveConfig());
        Scene loaded = SceneHelper.performLoadingFromPath(new Scene(), path, false);

        assertEquals(3, loaded.getFramesNumber());
        for (int i = 0; i < 3; i++) {
            Frame a = scene.getFrameByIndex(i), b = loaded.getFrameByIndex(i);
            assertEquals(a.getUnits().size(), b.getUnits().size());
            for (Unit u : a.getUnits()) {
                // Units are matched by name, not by position, so their order may change on load;
                // get throws if a name is missing.
                Unit v = b.findUnitByExactName(u.getName()).get();
                assertEquals(u.mState.mPoints.size(), v.mState.mPoints.size());
                for (UPoint p : u.mState.mPoints) {
                    UPoint q = v.mState.findPointById(p.getId());
                    // The 0.01 tolerance absorbs float rounding through the saved form.
                    assertEquals(p.x, q.x, 0.01f);
                    assertEquals(p.y, q.y, 0.01f);
                }
            }
        }

        // a part of the scene: frames 1..2 only
        SceneHelper.SaveConfig range = new SceneHelper.SaveConfig();
        // Only the start index is set; the expected count of 2 from 3 frames shows the range runs
        // to the last frame.
        range.startIndex = 1;
        String part = SceneHelper.performSave(scene, "part", range);
        assertEquals(2, SceneHelper.performLoadingFromPath(new Scene(), part, false).getFramesNumber());
    }

    @Test
    public void unitsOfOneItemPastedTogetherEachGetANameAndAPlaceOfTheirOwn() throws Exception {
        Scene scene = sceneWithStickmanAndBall();
        Frame frame = scene.getFrameByIndex(0);
        // A second figure is placed on frame 0 only, so copying by name takes two units; frame 0
        // then has 3 units, and pasting 2 more makes 5.
        scene.instantiateItemOnFrames(mManifest.findItemByFullName("stickman:stickman"), new PointF(300, 300), Collections.singletonList(frame));
        CopyPasteBuffer buffer = SceneManager.getInstance().mCPBuffer;
        buffer.copyUnits(frame.findInstancesOfUnitByName("stickman:stickman"));

        buffer.pasteUnits(frame);

        // each in a place of its own in the drawing order too
        Set<String> names = new HashSet<>();
        Set<Integer> arranges = new HashSet<>();
        for (Unit unit : frame.getUnits()) {
            names.add(unit.getName());
            arranges.add(unit.getArrange());
        }
        // Five distinct names and five distinct arrange values mean no pasted unit reused an
        // existing name or drawing slot; the messages print the sets to show which collided.
        assertEquals(names.toString(), 5, names.size());
        assertEquals(arranges.toString(), 5, arranges.size());
    }

    @Test
    public void inbetweensKeepBoneLengthsAndFollowTheEasing() throws Exception {
        Scene scene = sceneWithStickmanAndBall();
        UnitState from = scene.getFrameByIndex(0).getUnits().get(0).mState;
        UnitState to = from.copy(true);
        // the forearm turns a quarter around the elbow
        UPoint elbow = to.findPointById(3), hand = to.findPointById(4);
        // Mapping (dx, dy) to (-dy, dx) is a 90° turn; for example, with dx=10 and dy=0 the hand
        // moves to elbow+(0,10), and the length stays 10.
        float dx = hand.x - elbow.x, dy = hand.y - elbow.y;
        hand.x = elbow.x - dy;
        hand.y = elbow.y + dx;
        float length = (float) Math.hypot(dx, dy);

        ConstantLengthInterpolator interpolator = new ConstantLengthInterpolator();
        // Every step 0..4 must keep the forearm length; a straight blend of coordinates would give
        // (5,5) at the midpoint of that example, about 7.07 long.
        for (int i = 0; i < 5; i++) {
            UnitState between = interpolator.inbetweenStates(from, to, i, 5, Easing.EASING.NO);
            UPoint e = between.findPointById(3), h = between.findPointById(4);
            assertEquals(length, (float) Math.hypot(h.x - e.x, h.y - e.y), 0.01f);
        }
        UnitState mid = interpolator.inbetweenStates(from, to, 2, 5, Easing.EASING.NO);
        UnitState midIn = interpolator.inbetweenStates(from, to, 2, 5, Easing.EASING.CUBIC_IN);
        float turned = angle(mid), turnedIn = angle(midIn), start = angle(from);
        // Step 2 of 5 is expected to turn π/4, half the quarter turn, so steps run from 0 at the
        // start to 4 at the end (2/4 = 0.5).
        assertEquals(Math.PI / 4, Math.abs(turned - start), 0.01);
        // Cubic-in starts slowly, so at the halfway step the forearm has turned less than half.
        assertTrue("cubic-in turns less by half time", Math.abs(turnedIn - start) < Math.PI / 4);

        // Only the first value (0) and non-decreasing order are checked, not the exact curve.
        float[] steps = Easing.make(Easing.EASING.CUBIC_IN_OUT, 0, 10, 5);
        assertEquals(0, steps[0], 0.001);
        for (int i = 1; i < steps.length; i++) {
            assertTrue(steps[i] >= steps[i - 1]);
        }

        // a frame added between two frames is the in-between of its neighbours
        scene.setCurrentIndex(0);
        // With current index 0, addFrame inserts at index 1, between the first frame and the
        // former second one.
        Frame added = scene.addFrame();
        assertEquals(4, scene.getFramesNumber());
        assertEquals(1, scene.getIndexOf(added));
    }

    /**
     * Returns the forearm's direction from elbow to hand, in radians from atan2.
     */
    private static float angle(UnitState s) {
        UPoint e = s.findPointById(3), h = s.findPointById(4);
        return (float) Math.atan2(h.y - e.y, h.x - e.x);
    }

    @Test
    public void manifestOffersTheBuiltInPackAndACustomItem() throws Exception {
        assertNotNull(mManifest.findItemByFullName("stickman:stickman"));
        assertNotNull(mManifest.findItemByFullName("stickman:ball"));

        // Writes a zip holding only model.xml copied from the built-in asset; after reload it is
        // found as "@:walker", named from the file name without its extension.
        File ati = new File(StickmanApp.getCustomItemsDir(), "walker.ati");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ati));
             InputStream model = RuntimeEnvironment.getApplication().getAssets().open("scenes/stickman/stickman/model.xml")) {
            zip.putNextEntry(new ZipEntry("model.xml"));
            IOUtils.copy(model, zip);
        }
        // blockingGet waits for the reload to finish before the lookup.
        mManifest.requestReloadCustomPack().blockingGet();

        Item custom = mManifest.findItemByFullName("@:walker");
        assertNotNull(custom);
        // The copied model loads with 11 points through the custom item.
        assertEquals(11, SceneHelper.loadModelOnly(custom, null).mState.mPoints.size());
    }

    @Test
    public void brokenArchivesAreRefused() throws Exception {
        // Three inputs must each raise IOException: bytes that are not a zip, a zip with only
        // metadata.txt, and a file that does not exist.
        File notAZip = new File(StickmanApp.SAVED_DIR, "broken.ats");
        try (FileOutputStream out = new FileOutputStream(notAZip)) {
            out.write("not a scene".getBytes());
        }
        assertLoadFails(notAZip.getPath());

        File noModel = new File(StickmanApp.SAVED_DIR, "empty.ats");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(noModel))) {
            zip.putNextEntry(new ZipEntry("metadata.txt"));
        }
        assertLoadFails(noModel.getPath());
        assertLoadFails(new File(StickmanApp.SAVED_DIR, "missing.ats").getPath());
    }

    private static void assertLoadFails(String path) throws Exception {
        try {
            SceneHelper.performLoadingFromPath(new Scene(), path, false);
            // fail throws an AssertionError, which the IOException catch does not swallow.
            fail("loaded " + path);
        } catch (IOException expected) {
            // SceneLoader's callers report IOExceptions as an unreadable scene
        }
    }
}
