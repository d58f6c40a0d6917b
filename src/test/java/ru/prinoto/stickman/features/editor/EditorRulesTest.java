/*
 * Drives the scene editor under Robolectric and checks the rules it keeps: the frames panel's
 * copy, paste and delete and how undo takes each step back, the limits of the undo pile, the item
 * chooser and its search, tweening and clipping from the unit panel, the age question asked before
 * the first export, and fitting a large scene into the canvas. Before each test a one-frame scene
 * with a stickman in its centre becomes the current scene, and the shared copy buffer is emptied.
 * Tests either build MainEditor and click its views, or call the scene and its undo manager
 * directly. Every click is followed by idle() or waitFor() so that posted main-looper work has
 * finished before anything is asserted.
 */
package ru.prinoto.stickman.features.editor;

import static ru.prinoto.stickman.host.MainLooper.idle;
import static ru.prinoto.stickman.host.MainLooper.waitFor;
import static ru.prinoto.stickman.host.Views.texts;
import static ru.prinoto.stickman.host.Views.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lansatro.animation2.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.prinoto.stickman.SceneLoader;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.units.FBFAnimation;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSizes;
import ru.prinoto.stickman.units.SceneUndoManager;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.handlers.manipulators.PointManipulator;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.widgets.rangeops.VisualRangeOpsFragment;

/**
 * Rules the scene editor rests on: the frames panel's copy, paste and delete with undo, the undo
 * pile, the item chooser listing what the built-in pack's manifest holds, tweening a unit
 * between key frames from its properties panel, and the age question the first export asks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class EditorRulesTest {

    /**
     * Full item name, used to look the item up in the manifest and also as the unit's name in
     * frames and as the key of the scene's unit animations.
     */
    private static final String STICKMAN = "stickman:stickman";
    /**
     * Point id passed to findPointById by hand(); the tests use this point to see where the
     * stickman moved.
     */
    private static final int HAND = 4;

    private Scene mScene;

    @Before
    public void sceneWithAStickman() throws Exception {
        // blockingGet waits for the manifest reload to finish, so that findItemByFullName can
        // already find the stickman on the next lines.
        Manifest.getInstance().requestReload().blockingGet();
        mScene = SceneLoader.createOneFrameScene();
        // Centre of the stage: for a scene w wide and h high the stickman's position is (w/2,
        // h/2), and it is placed on every frame, of which there is one here.
        mScene.instantiateItemOnFrames(Manifest.getInstance().findItemByFullName(STICKMAN),
                new PointF(mScene.mSize.w / 2f, mScene.mSize.h / 2f), mScene.getFrames());
        // MainEditor, built later in each test, shows the scene that SceneManager holds as
        // current.
        SceneManager.getInstance().setCurrentScene(mScene);
        // SceneManager is shared by all tests, so the copy buffer is emptied here; the first test
        // relies on paste being disabled until something is copied.
        SceneManager.getInstance().mCPBuffer.clear();
    }

    @Test
    public void framesPanelCopiesPastesAndDeletesFramesAndUndoTakesEachBack() {
        MainEditor editor = Robolectric.buildActivity(MainEditor.class).setup().visible().get();
        idle();
        // The frames button opens the FRAME panel, which holds the copy, paste, add and delete
        // buttons used below.
        editor.findViewById(R.id.main_btn_frame).performClick();
        idle();
        assertEquals(Panels.PANEL.FRAME, editor.mPanels.currentPanel());
        assertFalse("nothing copied yet", editor.findViewById(R.id.frame_ops_paste).isEnabled());

        // Adding a frame gives two frames and moves the current index to the new frame, index 1.
        editor.findViewById(R.id.frame_ops_add).performClick();
        idle();
        assertEquals(2, mScene.getFramesNumber());
        assertEquals(1, mScene.getCurrentIndex());
        // The hand on frame 1 is moved so that the two frames differ, which lets the pasted copies
        // be matched to their sources by position.
        hand(mScene.getFrameByIndex(1)).translate(-20, -30);

        // copy both frames, then paste them after the last one
        mScene.selectedRange().set(0, 1);
        editor.findViewById(R.id.frame_ops_copy).performClick();
        idle();
        assertTrue(editor.findViewById(R.id.frame_ops_paste).isEnabled());
        mScene.selectedRange().clear();
        // With frame 1 current, which is the last frame, the two copied frames are pasted after it
        // at indices 2 and 3, so frame i + 2 is the copy of frame i.
        mScene.setFrame(1);
        editor.findViewById(R.id.frame_ops_paste).performClick();
        idle();
        assertEquals(4, mScene.getFramesNumber());
        for (int i = 0; i < 2; i++) {
            Frame source = mScene.getFrameByIndex(i);
            Frame pasted = mScene.getFrameByIndex(i + 2);
            // A copy gets its own id, while the positions on the next two lines must match within
            // 0.001.
            assertNotEquals(source.getId(), pasted.getId());
            assertEquals(hand(source).x, hand(pasted).x, 0.001);
            assertEquals(hand(source).y, hand(pasted).y, 0.001);
        }
        // pasted frames are copies: moving one leaves its source alone
        float sourceX = hand(mScene.getFrameByIndex(1)).x;
        // Frame 3 is the copy of frame 1; moving its hand 50 to the right must not move the hand
        // on frame 1.
        hand(mScene.getFrameByIndex(3)).translate(50, 0);
        assertEquals(sourceX, hand(mScene.getFrameByIndex(1)).x, 0.001);

        // the buffer is kept: a second paste adds two more
        editor.findViewById(R.id.frame_ops_paste).performClick();
        idle();
        // 4 frames plus the 2 in the buffer give 6.
        assertEquals(6, mScene.getFramesNumber());

        // delete a selected range; all frames selected can't be deleted
        mScene.selectedRange().set(0, 5);
        // The selection is set on the scene directly rather than through the panel, so the panel
        // is updated before the delete button's state is read.
        editor.mPanels.update(Panels.PANEL.FRAME);
        assertFalse(editor.findViewById(R.id.frame_ops_del).isEnabled());
        // Frames 2 to 5 are four frames, so deleting them leaves 6 - 4 = 2.
        mScene.selectedRange().set(2, 5);
        editor.mPanels.update(Panels.PANEL.FRAME);
        editor.findViewById(R.id.frame_ops_del).performClick();
        idle();
        assertEquals(2, mScene.getFramesNumber());

        // undo brings back the deleted frames, then the second and the first paste
        editor.findViewById(R.id.main_btn_undo).performClick();
        // Each undo takes back one step, newest first: the delete (2 -> 6), the second paste (6 ->
        // 4), the first paste (4 -> 2) and the added frame (2 -> 1).
        assertEquals(6, mScene.getFramesNumber());
        editor.findViewById(R.id.main_btn_undo).performClick();
        assertEquals(4, mScene.getFramesNumber());
        editor.findViewById(R.id.main_btn_undo).performClick();
        assertEquals(2, mScene.getFramesNumber());
        editor.findViewById(R.id.main_btn_undo).performClick();
        assertEquals(1, mScene.getFramesNumber());
        // Pending main-looper work is run before the undo button's enabled state is read, and by
        // then the pile has to be empty.
        idle();
        assertFalse(editor.findViewById(R.id.main_btn_undo).isEnabled());
    }

    @Test
    public void pastingAFrameKeepsAnAnimationSetOnFramesLeftOutOfTheCopy() {
        // Three frames; the animation below spans frames 1 and 2, given by their ids and not by
        // their indices.
        mScene.addFrame();
        mScene.addFrame();
        int from = mScene.getFrameByIndex(1).getId(), to = mScene.getFrameByIndex(2).getId();
        mScene.mUnitAnimations.put(STICKMAN, new FBFAnimation(STICKMAN, 3, from, to, true));
        // Frame 0 is current and no range is selected, so the copy and paste below add a single
        // frame (3 -> 4) without touching frames 1 and 2.
        mScene.setFrame(0);

        MainEditor editor = Robolectric.buildActivity(MainEditor.class).setup().visible().get();
        idle();
        editor.findViewById(R.id.main_btn_frame).performClick();
        idle();
        editor.findViewById(R.id.frame_ops_copy).performClick();
        idle();
        editor.findViewById(R.id.frame_ops_paste).performClick();
        idle();
        assertEquals(4, mScene.getFramesNumber());
        FBFAnimation kept = mScene.mUnitAnimations.get(STICKMAN);
        // The animation's start and end ids must stay those of frames 1 and 2 after the paste.
        assertEquals(from, kept.startId());
        assertEquals(to, kept.endId());
    }

    @Test
    public void undoPileKeepsTheNewestSnapshotsAndRestoresOnlyFramesThatStillExist() {
        // The undo manager is driven directly here, with no activity involved.
        SceneUndoManager undo = mScene.getUndoManager();
        undo.restore(); // empty pile: nothing happens
        assertEquals(1, mScene.getFramesNumber());

        // a selection snapshot restores moved points on frames that still exist
        mScene.addFrame();
        mScene.selectedRange().set(0, 1);
        float x0 = hand(mScene.getFrameByIndex(0)).x;
        // The SELECTION snapshot is taken before the hand moves, so restoring it brings back x0.
        undo.commit(SceneUndoManager.WHAT.SELECTION);
        hand(mScene.getFrameByIndex(0)).translate(15, 0);
        // Frame 1 is removed after the snapshot; restore puts frame 0's point back, and the frame
        // count staying at 1 shows that the removed frame is not brought back.
        mScene.removeFrames(java.util.Collections.singletonList(mScene.getFrameByIndex(1)));
        undo.restore();
        assertEquals(1, mScene.getFramesNumber());
        assertEquals(x0, hand(mScene.getFrameByIndex(0)).x, 0.001);
        // The one snapshot is used up by the restore.
        assertFalse(undo.hasSnapshots());

        // the pile is bounded: the oldest snapshots go first
        for (int i = 0; i < 50; i++) {
            // Each pass adds a frame and then commits, so commit k sees 1 + k frames.
            mScene.addFrame();
            undo.commit(SceneUndoManager.WHAT.ALL_FRAMES);
        }
        // 50 commits with 37 kept means the 13 oldest are dropped.
        assertEquals(37, undo.size());
        while (undo.hasSnapshots()) {
            undo.restore();
        }
        // The oldest snapshot left is commit 14, taken when the scene had 1 + 14 = 15 frames, so
        // restoring the whole pile ends with 15 frames.
        assertEquals("the 14th commit, then of 15 frames, is the oldest kept", 15, mScene.getFramesNumber());

        // a run of snapshots of one kind collapses into its oldest one
        undo.commit(SceneUndoManager.WHAT.ALL_FRAMES);
        undo.commit(SceneUndoManager.WHAT.SCENE_PROPS);
        undo.commit(SceneUndoManager.WHAT.SCENE_PROPS);
        undo.commit(SceneUndoManager.WHAT.SCENE_PROPS);
        undo.rollback(SceneUndoManager.WHAT.SCENE_PROPS);
        // After the rollback the test expects two entries, and hasToRestore still reports a
        // SCENE_PROPS snapshot.
        assertEquals(2, undo.size());
        assertTrue(undo.hasToRestore(SceneUndoManager.WHAT.SCENE_PROPS));
    }

    @Test
    public void itemChooserListsThePacksItemsBySetAndFindsThemBySearch() throws Exception {
        MainEditor editor = Robolectric.buildActivity(MainEditor.class).setup().visible().get();
        // The chooser's fragment view; click() and texts() search only inside it.
        View chooser = editor.findViewById(R.id.items_fragment);
        assertEquals("a scene with units opens with the panels hidden", Panels.PANEL.NO, editor.mPanels.currentPanel());
        // The insert button opens the chooser; the next clicks go through pack, then set, then
        // item.
        editor.findViewById(R.id.main_btn_insert).performClick();
        idle();

        // A tap on the pack row "stickman" lists that pack's sets, "people" and "things".
        click(chooser, "stickman");
        // The list fills after posted work has run, so the test waits for a row instead of reading
        // the list at once.
        waitFor(() -> texts(chooser).contains("people"));
        List<String> sets = texts(chooser);
        assertTrue(sets.toString(), sets.contains("people") && sets.contains("things"));
        assertFalse(sets.contains("ball"));
        click(chooser, "things");
        waitFor(() -> texts(chooser).contains("ball"));
        List<String> things = texts(chooser);
        assertTrue(things.toString(), things.contains("ball"));
        assertFalse(things.contains("stickman"));

        // search: a case-insensitive prefix of the name, after the typing pause
        click(chooser, "Back");
        click(chooser, editor.getString(R.string.search));
        // The search row opens an AlertDialog; its EditText takes the query.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText query = find(dialog.getWindow().getDecorView(), EditText.class);
        query.setText("BA");
        // idleFor moves the main looper's clock 600 ms ahead, past the pause the chooser waits
        // after typing, and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // "BA" in upper case finds "ball", which shows that case is ignored; "stickman" must not
        // match.
        waitFor(() -> texts(chooser).contains("ball"));
        assertFalse(texts(chooser).contains("stickman"));
        // "st" is a prefix of "stickman" and not of "ball", so only the stickman is listed.
        query.setText("st");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> texts(chooser).contains("stickman"));
        assertFalse(texts(chooser).contains("ball"));
    }

    @Test
    public void tweenFromUnitPropertiesFillsTheFramesBetweenKeyFrames() {
        // Three frames: index 0 and index 2 are the key frames, and the tween fills index 1.
        mScene.addFrame();
        mScene.addFrame();
        Frame last = mScene.getFrameByIndex(2);
        UPoint lastHand = hand(last);
        // Only the last frame's hand is moved, 30 left and 60 up in scene units, through
        // PointManipulator rather than by setting x and y.
        PointManipulator.move(last.findUnitByExactName(STICKMAN).get(), lastHand, lastHand.x - 30, lastHand.y - 60);
        float[] first = {hand(mScene.getFrameByIndex(0)).x, hand(mScene.getFrameByIndex(0)).y};
        float[] end = {hand(last).x, hand(last).y};
        // The key frames must be more than 20 apart, so that the middle frame can be told apart
        // from both of them.
        assertTrue(Math.hypot(first[0] - end[0], first[1] - end[1]) > 20);
        mScene.setFrame(0);

        MainEditor editor = stickmanPanelOpen();
        assertEquals(Panels.PANEL.UNIT, editor.mPanels.currentPanel());

        // The tween button opens a range dialog tagged "tween"; its OK opens an easing dialog
        // tagged "easing", and that dialog's OK runs the tween.
        editor.findViewById(R.id.prop_tween).performClick();
        idle();
        DialogFragment range = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("tween");
        assertNotNull(range);
        range.requireView().findViewById(R.id.range_ok).performClick();
        idle();
        DialogFragment easing = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("easing");
        assertNotNull(easing);
        easing.requireView().findViewById(R.id.easing_ok).performClick();
        idle();

        // the middle frame now lies between the key frames; the key frames stay
        float[] middle = {hand(mScene.getFrameByIndex(1)).x, hand(mScene.getFrameByIndex(1)).y};
        assertTrue(Math.hypot(middle[0] - first[0], middle[1] - first[1]) > 5);
        assertTrue(Math.hypot(middle[0] - end[0], middle[1] - end[1]) > 5);
        assertTrue(middle[1] < first[1] && middle[1] > end[1]);
        // The key frames themselves must not move.
        assertEquals(first[0], hand(mScene.getFrameByIndex(0)).x, 0.001);
        assertEquals(end[1], hand(mScene.getFrameByIndex(2)).y, 0.001);
    }

    @Test
    public void clipFromUnitPropertiesAsksForTheSourceThenTheDestinationRange() {
        // Two frames, with frame 0 current, before the unit panel is opened.
        mScene.addFrame();
        mScene.setFrame(0);
        MainEditor editor = stickmanPanelOpen();

        editor.findViewById(R.id.prop_clip).performClick();
        idle();
        // The clip button first shows a VisualRangeOpsFragment tagged "range" for the source
        // range.
        DialogFragment source = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("range");
        assertTrue(source instanceof VisualRangeOpsFragment);
        source.requireView().findViewById(R.id.range_ok).performClick();
        // After OK, the clock is moved 600 ms ahead so that the second dialog can be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        DialogFragment destination = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("range");
        assertNotNull(destination);
        // The destination dialog has the same tag but is a new fragment instance.
        assertNotSame(source, destination);
    }

    @Test
    public void ageAskedAtTheFirstExportIsKeptWhenTheEditorOpensAgain() {
        mScene.addFrame();
        // no SIM here, so the country is unknown and the free flavour asks
        MainEditor editor = Robolectric.buildActivity(MainEditor.class).setup().visible().get();
        // With no age stored yet, export shows a MaterialDialog first and not the "export"
        // fragment.
        editor.findViewById(R.id.main_sidebar_export).performClick();
        idle();
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("export"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) editor.getSupportFragmentManager().findFragmentByTag("agePicker");
        // Month 0 is January in Calendar numbering, so this picks 1 January twenty years before
        // the current year, an age of 20.
        picker.onDayOfMonthSelected(Calendar.getInstance().get(Calendar.YEAR) - 20, 0, 1);
        // The picked date is handed to the picker's listener, and the picker is then dismissed.
        picker.notifyOnDateListener();
        picker.dismiss();
        idle();
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("export"));

        // A second editor must go straight to export without a picker, which shows the answer was
        // kept.
        MainEditor again = Robolectric.buildActivity(MainEditor.class).setup().visible().get();
        again.findViewById(R.id.main_sidebar_export).performClick();
        idle();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("agePicker"));
        assertNotNull(again.getSupportFragmentManager().findFragmentByTag("export"));
    }

    @Test
    @Config(qualifiers = "w480dp-h360dp-land-xhdpi")
    public void aSceneWiderThanTheCanvasIsFittedIntoItWhole() {
        // The test relies on size id 10 being wider than the 480dp canvas set by this test's
        // @Config.
        mScene.mSize = SceneSizes.findById(10);
        MainEditor editor = Robolectric.buildActivity(MainEditor.class).setup().visible().get();
        idle();
        View canvas = editor.mStickmanView;
        // Scene size times this scale gives the drawn size in canvas pixels; the next two asserts
        // need both width and height to fit.
        float scale = editor.mStickmanView.mStickmanPresenter.navigablePresenter().scale();
        assertTrue(mScene.mSize.w * scale + " in " + canvas.getWidth(), mScene.mSize.w * scale <= canvas.getWidth());
        assertTrue(mScene.mSize.h * scale <= canvas.getHeight());
    }

    /**
     * Position of the stickman's HAND point on the given frame.
     */
    private static UPoint hand(Frame f) {
        return f.findUnitByExactName(STICKMAN).get().findPointById(HAND);
    }

    /**
     * waitFor retries until the row exists, and then it is looked up again and clicked.
     */
    private static void click(View root, String text) throws Exception {
        waitFor(() -> row(root, text) != null);
        row(root, text).performClick();
        idle();
    }

    /**
     * Checks only the rows the first RecyclerView under root has laid out as children, so a row
     * scrolled out of view is not found and null is returned.
     */
    private static View row(View root, String text) {
        RecyclerView list = find(root, RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** The editor with the stickman selected and its unit panel open. */
    private static MainEditor stickmanPanelOpen() {
        // Opening the editor and selecting the unit by a DoSelectUnitEvent on the default EventBus
        // come before the properties button, so that the panel opens for the stickman.
        MainEditor editor = Robolectric.buildActivity(MainEditor.class).setup().visible().get();
        idle();
        EventBus.getDefault().post(new MainEditor.DoSelectUnitEvent(STICKMAN));
        idle();
        editor.findViewById(R.id.main_btn_props).performClick();
        idle();
        return editor;
    }
}
