/*
 * Exercises the bone-picture editor. The first test goes from the skeleton editor into
 * FingerPaint, draws two strokes and turns the second into a vector curve through KurwaActivity.
 * It then saves, attaches the new picture to an edge of the item and renders the editor to find
 * the curve's colour. The second test tries to delete the only frame of a new picture through the
 * states list's context menu. It checks that both the presenter and the repository still hold that
 * frame. The tap and stroke helpers are package-private, so the package's other tests reuse the
 * same gestures.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import static ru.prinoto.stickman.host.MainLooper.idle;
import static ru.prinoto.stickman.host.MainLooper.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lansatro.fingerpaint.R;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.FluentIterable;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.prinoto.stickman.editor2.data.BonePictureRepositoryImpl;
import ru.prinoto.stickman.editor2.events.ColorEvent;
import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.skeleton.EditView;
import ru.prinoto.stickman.editor2.skeleton.SkeletonActivity;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;
import ru.prinoto.stickman.host.FreshProcess;
import ru.prinoto.stickman.editor2.vector.kurwa.KurwaActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class BonePictureDrawingTest {

    @Test
    public void boneDrawnWithTwoStrokesAndAVectorCurveIsSavedAndShownOnTheItem() throws Exception {
        FreshProcess.resetUnitDrawingScene();
        UnitDrawingScene scene = UnitDrawingScene.getInstance();
        // The scene is created and awaited on the repository's io scheduler, so the skeleton
        // activity opens on a scene that already exists.
        scene.createNew().subscribeOn(scene.assetsRepository().ioScheduler()).blockingAwait();
        SkeletonActivity skeleton = Robolectric.buildActivity(SkeletonActivity.class).setup().visible().get();
        idle();

        skeleton.findViewById(R.id.single_btn).performClick();
        ShadowActivity.IntentForResult toPaint = shadowOf(skeleton).getNextStartedActivityForResult();
        assertEquals(FingerPaint.class.getName(), toPaint.intent.getComponent().getClassName());

        FingerPaint paint = Robolectric.buildActivity(FingerPaint.class, toPaint.intent).setup().visible().get();
        View canvas = ((ViewGroup) paint.findViewById(R.id.raster_frame)).getChildAt(0);
        FingerDrawView view = (FingerDrawView) canvas;
        // the presenter holds an unsaved dummy until the new picture has its id
        waitFor(() -> view.mPresenter.getPicture().mId != 0);
        stroke(canvas, 100, 100, 300, 120);
        stroke(canvas, 100, 200, 300, 220);
        assertEquals(2, view.mPresenter.currentFrame().mCommands.mList.size());

        // the second stroke becomes a vector curve edited in the curve editor
        paint.findViewById(R.id.raster_temp_editor).performClick();
        // A zero-length stroke at (200, 210) lands on the second stroke. Along it, y runs from 200
        // to 220 over x 100..300, so at x = 200 it is 200 + 20 * 100 / 200 = 210. The first stroke
        // lies at y 100..120.
        stroke(canvas, 200, 210, 200, 210);
        ShadowActivity.IntentForResult toKurwa = shadowOf(paint).getNextStartedActivityForResult();
        assertEquals(KurwaActivity.class.getName(), toKurwa.intent.getComponent().getClassName());
        KurwaActivity kurwa = Robolectric.buildActivity(KurwaActivity.class, toKurwa.intent).setup().visible().get();
        idle();
        kurwa.findViewById(R.id.kurwa_stroke_color).performClick();
        // The colour is posted on the default EventBus as a ColorEvent right after the stroke
        // colour button is pressed, instead of driving a picker.
        EventBus.getDefault().post(new ColorEvent(Color.BLUE));
        kurwa.findViewById(R.id.kurwa_apply).performClick();
        assertTrue(kurwa.isFinishing());
        Intent curve = shadowOf(kurwa).getResultIntent();
        // The curve returns against the request's own intent. After the looper drains, command 1
        // must be a PathCommand whose stroke colour is blue.
        shadowOf(paint).receiveResult(toKurwa.intent, Activity.RESULT_OK, curve);
        idle();
        PathCommand edited = (PathCommand) view.mPresenter.currentFrame().mCommands.mList.get(1);
        assertEquals(Color.BLUE, edited.mBezierCurve.mStrokeColor);

        paint.findViewById(R.id.do_create_item).performClick();
        waitFor(paint::isFinishing);
        Intent saved = shadowOf(paint).getResultIntent();
        // The default of -1 makes a missing id fail the id > 0 check.
        long id = saved.getLongExtra("id", -1);
        assertTrue(id > 0);
        shadowOf(skeleton).receiveResult(toPaint.intent, Activity.RESULT_OK, saved);

        // pick the base point, then the new picture in the gallery
        EditView editor = skeleton.findViewById(R.id.editor_view);
        // The tap at the editor's centre selects a point before the gallery click. The test then
        // requires some edge of the unit to reference the new picture's id.
        tap(editor, editor.getWidth() / 2f, editor.getHeight() / 2f);
        assertNotNull(editor.getSelectedPoint());
        RecyclerView gallery = (RecyclerView) ((ViewGroup) skeleton.getSupportFragmentManager()
                .findFragmentById(R.id.bones_list).getView()).getChildAt(0);
        // the newest picture is the last row
        waitFor(() -> gallery.getAdapter().getItemCount() >= 2);
        // RecyclerView binds only rows on screen, so the last row is scrolled to and its view
        // holder awaited before its item view is clicked.
        int last = gallery.getAdapter().getItemCount() - 1;
        gallery.scrollToPosition(last);
        waitFor(() -> gallery.findViewHolderForAdapterPosition(last) != null);
        gallery.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.item_view).performClick();
        assertTrue(FluentIterable.from(editor.unit().mEdges).anyMatch(e -> e.getBonePictureId() == id));

        // the edited curve shows on the item
        waitFor(() -> countColor(render(editor), Color.BLUE) > 50);
        // Besides the blue curve, a second exact colour must also appear in more than 50 sampled
        // pixels of the rendered editor.
        assertTrue(countColor(render(editor), 0xFFFF9A10) > 50);
    }

    /** Deleting the only frame from the states list is refused and the stored frame stays. */
    @Test
    public void deletingTheOnlyFrameKeepsItInStorage() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FingerPaint.class).setAction(FingerPaint.ACTION_NEW_PICTURE);
        FingerPaint paint = Robolectric.buildActivity(FingerPaint.class, start).setup().visible().get();
        FingerDrawView view = (FingerDrawView) ((ViewGroup) paint.findViewById(R.id.raster_frame)).getChildAt(0);
        waitFor(() -> view.mPresenter.getPicture().mId != 0);
        int id = view.mPresenter.getPicture().mId;

        paint.findViewById(R.id.toggle_states_sett).performClick();
        RecyclerView states = paint.findViewById(R.id.recyclerView);
        waitFor(() -> states.findViewHolderForAdapterPosition(0) != null);
        View row = states.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.unit_state_elem_label);
        // ContextMenuBuilder is an internal platform class reached by reflection. The row needs a
        // real ContextMenu instance to fill through createContextMenu.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(paint);
        row.createContextMenu(menu);
        MenuItem delete = null;
        for (int i = 0; i < menu.size(); i++) {
            // The delete entry is found by comparing each title with the delete string rather than
            // by a menu item id.
            if (paint.getString(R.string.delete).contentEquals(menu.getItem(i).getTitle())) {
                delete = menu.getItem(i);
            }
        }
        menu.performIdentifierAction(delete.getItemId(), 0);

        // The refusal shows up as a toast reading "Unknown error", which is polled for.
        waitFor(() -> "Unknown error".contentEquals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, view.mPresenter.getPicture().mFrames.size());
        // Single.defer builds the repository and runs the count only on subscription, so both
        // happen on the io scheduler rather than the test thread.
        long stored = Single.defer(() -> new BonePictureRepositoryImpl(paint).loadFramesOf(id).count())
                .subscribeOn(Schedulers.io()).blockingGet();
        assertEquals(1, stored);
    }

    /**
     * Drains the looper so pending changes apply, then draws the view into a bitmap of its own
     * size.
     */
    private static Bitmap render(View v) {
        idle();
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        return bm;
    }

    /**
     * Samples every second pixel on both axes, which is a quarter of the area. A 400x300 view
     * gives 200 * 150 = 30 000 samples, so a threshold of 50 samples means roughly 200 matching
     * pixels.
     */
    private static int countColor(Bitmap bm, int color) {
        int n = 0;
        for (int x = 0; x < bm.getWidth(); x += 2)
            for (int y = 0; y < bm.getHeight(); y += 2)
                if (bm.getPixel(x, y) == color) n++;
        return n;
    }

    /**
     * Sends down and up at the same point, 50 ms apart, then drains the looper so the tap's
     * effects land before the caller checks them.
     */
    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Sends down at the start, ten moves at fractions i / 10 of the way, and up at the end 120 ms
     * after down. For (100, 100) to (300, 120), the fifth move is at (200, 110). No drain follows,
     * so callers idle or wait themselves.
     */
    static void stroke(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
