/*
 * Opens the OBPickItem screen after the demos are copied, then waits for its preview fragment to
 * record an initial state. It drags the sword twice with synthetic touches on the preview's
 * StickmanView. The first drag ends in empty space, where it stays unattached. The second ends on
 * point 14 of the "@:template_trex" unit, where SlavesRegistry records the attachment and the hint
 * switches to the done text. After one second of looper time the menu fragment is visible. Next
 * finishes the screen, and tearing the activity down clears its player.
 */
package ru.prinoto.stickman.features.landing.onboarding;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lansatro.animation2.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.prinoto.stickman.ContentLoader;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.units.SlavesRegistry;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.manifest.Manifest;

/** The pick screen: the sword dragged into the dinosaur's hand hangs there, the menu follows, next ends the screen. */
@RunWith(RobolectricTestRunner.class)
public class OBPickItemTest {

    @Test
    public void theSwordDroppedInTheHandIsPickedAndNextEndsTheScreen() throws Exception {
        RuntimeEnvironment.getApplication();
        Manifest.getInstance().onAllTasksCompleted().blockingAwait();
        StickmanApp.copyDemosIfNeeded();

        ActivityController<OBPickItem> ctl = Robolectric.buildActivity(OBPickItem.class,
                new Intent(RuntimeEnvironment.getApplication(), OBPickItem.class)).setup().visible();
        OBPickItem screen = ctl.get();
        long end = System.currentTimeMillis() + 10000;
        // Both the fragment and its initialState can still be null at first. The loop waits up to
        // ten seconds for both.
        while ((screen.previewFragment == null || screen.previewFragment.initialState == null)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        OBPickItem.PreviewFragment preview = screen.previewFragment;
        assertNotNull(preview.initialState);
        // At the start, the initial state's attachedId is -1 and the hint asks for a drag.
        assertEquals(-1, preview.initialState.attachedId);
        assertEquals(screen.getString(R.string.ob_pick_drag_hint), screen.hintText.getText().toString());
        assertNotNull(screen.player);

        Unit sword = preview.findSwordUnit();
        // Optional.get throws NoSuchElementException if the template unit is missing from the
        // frame.
        Unit trex = preview.presenter.frameSource.get().findUnitByExactName("@:template_trex").get();
        // The attachment recorded later must name this unit and this point id.
        UPoint hand = trex.findPointById(14);
        StickmanView view = preview.stickmanView;

        // dropped in empty space: it stays free and nothing is picked
        drag(view, sword.getBasePoint().x, sword.getBasePoint().y, 600, 420);
        // No attachment and an unchanged hint show that the drop in empty space picked nothing.
        assertNull(SlavesRegistry.getAttachment(sword));
        assertEquals(screen.getString(R.string.ob_pick_drag_hint), screen.hintText.getText().toString());

        // The base point is read again here, so this drag starts wherever the first drag left the
        // sword.
        drag(view, sword.getBasePoint().x, sword.getBasePoint().y, hand.x, hand.y);
        SlavesRegistry.Attachment held = SlavesRegistry.getAttachment(sword);
        assertNotNull("the sword hangs on the dinosaur", held);
        assertEquals("@:template_trex", held.mMasterName);
        assertEquals(14, held.mMasterPointId);
        assertEquals(screen.getString(R.string.ob_pick_done), screen.hintText.getText().toString());

        // The menu fragment appears only after one second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(screen.menuFragment);
        assertEquals(View.VISIBLE, screen.menuFragment.requireView().getVisibility());

        screen.findViewById(R.id.boarding2_next).performClick();
        assertTrue(screen.isFinishing());
        // Runs the rest of the lifecycle, after which the screen's player must be null.
        ctl.pause().stop().destroy();
        assertNull(screen.player);
        ContentLoader.get().current = null;
    }

    /**
     * Takes scene coordinates, converts them with the presenter's sceneToView, and sends DOWN,
     * five MOVEs and UP, all with the same downTime. Moves are evenly spaced at i/5 of the way, 20
     * ms apart, and UP comes at 120 ms. For example, view (0,0) to (100,50) moves through (20,10),
     * (40,20) and on to (100,50). The final idle runs whatever the gesture posted.
     */
    private static void drag(StickmanView view, float fromX, float fromY, float toX, float toY) {
        float[] from = view.mStickmanPresenter.sceneToView(new float[]{fromX, fromY});
        float[] to = view.mStickmanPresenter.sceneToView(new float[]{toX, toY});
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        for (int i = 1; i <= 5; i++) {
            float x = from[0] + (to[0] - from[0]) * i / 5f;
            float y = from[1] + (to[1] - from[1]) * i / 5f;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to[0], to[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
