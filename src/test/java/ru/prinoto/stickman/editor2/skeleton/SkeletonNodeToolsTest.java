/*
 * Tests the skeleton node tools (delete and split) on the item editor, opened on the simple
 * template. Setup resets the per-process state, loads the template into the scene singleton,
 * builds SkeletonActivity on it, and wires a separately built SkeletonNodeTools to the activity's
 * commands. Each test taps a point on the EditView to select it, clicks a tool button, and checks
 * the unit, the view's selection and the undo manager.
 */
package ru.prinoto.stickman.editor2.skeleton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.schedulers.Schedulers;

import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.skeleton.model.EditPoint;
import ru.prinoto.stickman.editor2.skeleton.model.EditUnit;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;
import skeletonui.SkeletonActivityCommands;

/**
 * The node tools on the item editor, opened on the simple template as the editor's landing opens
 * it: a point picked on the editor, then a node command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class SkeletonNodeToolsTest {

    private SkeletonActivity skeleton;
    private EditView editView;
    private EditUnit unit;
    private SkeletonNodeTools tools;

    @Before
    public void openTemplateInItemEditor() throws Exception {
        // Shares ItemEditorTest's reset so the scene singleton belongs to this test's Application.
        ItemEditorTest.itemEditorOfThisProcess();
        File template = ZipUtils.unpack(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.templates),
                "ab_simple.ati", AppStatic.TEMPLATES_DIR);
        // The template is loaded before the activity is built so the activity opens on it.
        UnitDrawingScene.getInstance().processLoad(template).subscribeOn(Schedulers.io()).blockingAwait();
        skeleton = Robolectric.buildActivity(SkeletonActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SkeletonActivity.class)).setup().visible().get();
        idle();
        editView = skeleton.findViewById(R.id.editor_view);
        unit = UnitDrawingScene.getInstance().unit();
        // The tools are built by the test and given a command listener, so their buttons can be
        // clicked directly.
        tools = new SkeletonNodeTools(skeleton, null);
        tools.setCommandListener(new SkeletonActivityCommands(skeleton));
    }

    @Test
    public void deleteRemovesThePickedPointWithEverythingBelowIt() {
        tap(unit.findPointById(1));
        tools.deleteButton.performClick();
        idle();

        // Four of the template's seven points go, among them 2 and 3 below the picked point 1, and
        // two edges remain.
        assertEquals(3, unit.mPoints.size());
        assertNull(unit.findPointById(2));
        assertNull(unit.findPointById(3));
        assertEquals(2, unit.mEdges.size());
        // Deleting clears the selection.
        assertNull(editView.getSelectedPoint());
        // The deletion is recorded for undo.
        assertTrue(UnitDrawingScene.getInstance().undoManager().hasSnapshots());
    }

    @Test
    public void splitPutsAPointWhereTheGuideIsAndTheBaseCannotBeSplit() {
        tap(unit.getBasePoint());
        tools.splitButton.performClick();
        idle();
        // Splitting the base point is refused with a toast and shows no guide.
        assertEquals(skeleton.getString(R.string.skeleton_split_too_short), ShadowToast.getTextOfLatestToast());
        assertNull(editView.splitGuide);

        EditPoint foot = unit.findPointById(5);
        tap(foot);
        tools.splitButton.performClick();
        idle();
        View panel = skeleton.findViewById(R.id.skeleton_split_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.findViewById(R.id.skeleton_split_apply).performClick();
        idle();

        // The split adds one point, taking seven to eight. It sits between the foot and the base
        // (id 0) and has its own upper edge.
        assertEquals(8, unit.mPoints.size());
        EditPoint middle = foot.getParent();
        assertEquals(0, middle.getParent().getId());
        assertEquals(-12.5f, middle.x, 0.01f);
        assertEquals(21.65f, middle.y, 0.01f);
        assertNotNull(unit.getUpperEdgeOf(middle));
        // Applying the split closes its panel.
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** A tap on the point where the editor shows it: the unit's middle is in the view's middle. */
    private void tap(EditPoint p) {
        // Same mapping as ItemEditorTest.onScreen: the centre of the points' bounding box goes to
        // the view's centre at scale 1.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (EditPoint q : unit.mPoints) {
            minX = Math.min(minX, q.x);
            minY = Math.min(minY, q.y);
            maxX = Math.max(maxX, q.x);
            maxY = Math.max(maxY, q.y);
        }
        float x = p.x - (minX + maxX) / 2f + editView.getWidth() / 2f;
        float y = p.y - (minY + maxY) / 2f + editView.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        editView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        editView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // Checks that the tap selected exactly this point object.
        assertSame(p, editView.getSelectedPoint());
    }

    private static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
