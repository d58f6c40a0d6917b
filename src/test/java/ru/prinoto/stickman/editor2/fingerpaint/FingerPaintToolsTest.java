/*
 * Covers FingerPaint's brush tools on a new picture: choosing a palette colour, a brush stroke, an
 * eraser stroke and undo. It also adds a second picture state and saves both states. A second test
 * checks that a stroke smoothed on finger lift ends where a following tap starts. Pixels are
 * checked by drawing the view into a bitmap, and commands by reading the presenter's current
 * frame.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.prinoto.stickman.host.MainLooper.idle;
import static ru.prinoto.stickman.editor2.fingerpaint.BonePictureDrawingTest.stroke;
import static ru.prinoto.stickman.editor2.fingerpaint.BonePictureDrawingTest.tap;
import static ru.prinoto.stickman.host.MainLooper.waitFor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lansatro.fingerpaint.R;

import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.prinoto.stickman.editor2.fingerpaint.commands.EraseCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.fingerpaint.model.BonePicture;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class FingerPaintToolsTest {

    /**
     * The palette's first colour is expected to be red, and every pixel check compares against it.
     */
    private static final int BRUSH = Color.RED;

    /**
     * A palette colour becomes the brush colour, the eraser removes paint, undo brings it back,
     * and a second state of the picture starts empty and is saved with the first.
     */
    @Test
    public void eraseUndoAndASecondStateOfTheBonePicture() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FingerPaint.class).setAction("new_picture");
        FingerPaint paint = Robolectric.buildActivity(FingerPaint.class, start).setup().visible().get();
        FingerDrawView view = (FingerDrawView) ((ViewGroup) paint.findViewById(R.id.raster_frame)).getChildAt(0);
        // the presenter holds an unsaved dummy until the new picture has its id
        waitFor(() -> view.mPresenter.getPicture().mId != 0);

        // the palette's first colour
        paint.findViewById(R.id.toggle_brush_sett).performClick();
        // The palette list is the first child of rv_container. The looper is drained so its rows
        // exist before the first one is clicked, and the brush toggle is pressed again afterwards.
        RecyclerView palette = (RecyclerView) ((ViewGroup) paint.findViewById(R.id.rv_container)).getChildAt(0);
        idle();
        palette.getChildAt(0).performClick();
        paint.findViewById(R.id.toggle_brush_sett).performClick();

        stroke(view, 100, 300, 500, 300);
        assertEquals(BRUSH, render(view).getPixel(300, 300));

        paint.findViewById(R.id.raster_erase).performClick();
        // The vertical eraser stroke at x = 300 crosses the horizontal brush line at (300, 300).
        // The point (150, 300) lies off its path and keeps the brush colour.
        stroke(view, 300, 200, 300, 400);
        assertTrue(view.mPresenter.currentFrame().mCommands.mList.getLast() instanceof EraseCommand);
        assertNotEquals(BRUSH, render(view).getPixel(300, 300));
        assertEquals(BRUSH, render(view).getPixel(150, 300));

        // Undo drops the eraser command and leaves only the brush stroke, so (300, 300) is red
        // again.
        paint.findViewById(R.id.raster_undo).performClick();
        assertEquals(1, view.mPresenter.currentFrame().mCommands.mList.size());
        assertEquals(BRUSH, render(view).getPixel(300, 300));

        // the states panel: the last row adds an empty state and selects it
        paint.findViewById(R.id.toggle_states_sett).performClick();
        RecyclerView states = paint.findViewById(R.id.recyclerView);
        idle();
        int firstState = view.mPresenter.getSelectedState();
        // Clicking the last row of the states list adds a state. The test polls until the selected
        // state changes and expects the new frame to have no commands.
        states.getChildAt(states.getChildCount() - 1).findViewById(R.id.unit_state_elem_label).performClick();
        waitFor(() -> view.mPresenter.getSelectedState() != firstState);
        assertTrue(view.mPresenter.currentFrame().mCommands.mList.isEmpty());
        // The brush is selected again because the eraser was the last tool button pressed.
        paint.findViewById(R.id.raster_brush).performClick();
        stroke(view, 100, 100, 200, 100);

        paint.findViewById(R.id.do_create_item).performClick();
        waitFor(paint::isFinishing);
        long id = shadowOf(paint).getResultIntent().getLongExtra("id", -1);
        BonePicture saved = view.mPresenter.bonepicRepo().loadBonePicture(id).subscribeOn(Schedulers.io()).blockingGet();
        // Both states, the first with its brush stroke and the second with its short stroke, must
        // be stored under the returned id.
        assertEquals(2, saved.mFrames.size());
    }

    /** A long brush stroke, smoothed when the finger lifts, still ends where a dot tapped there starts. */
    @Test
    public void smoothedBrushStrokeEndsWhereTheFingerLifted() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FingerPaint.class).setAction("new_picture");
        FingerPaint paint = Robolectric.buildActivity(FingerPaint.class, start).setup().visible().get();
        FingerDrawView view = (FingerDrawView) ((ViewGroup) paint.findViewById(R.id.raster_frame)).getChildAt(0);
        waitFor(() -> view.mPresenter.getPicture().mId != 0);

        // The stroke ends at (500, 300), and the tap there makes a second PathCommand. Its first
        // point must match the first curve's last point within 0.01 on both axes, so smoothing
        // must not pull the end away.
        stroke(view, 100, 300, 500, 300);
        tap(view, 500, 300);
        BezierPoint end = ((PathCommand) view.mPresenter.currentFrame().mCommands.mList.get(0)).mBezierCurve.getLastPoint();
        BezierPoint lift = ((PathCommand) view.mPresenter.currentFrame().mCommands.mList.get(1)).mBezierCurve.getFirstPoint();
        assertEquals(lift.x, end.x, 0.01f);
        assertEquals(lift.y, end.y, 0.01f);
    }

    /**
     * Drains the looper, then draws the view into a bitmap of its own size.
     */
    private static Bitmap render(android.view.View v) {
        idle();
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        return bm;
    }
}
