/*
 * Checks user-drawn backgrounds. The chooser fragment, hosted in a plain FragmentActivity,
 * launches FingerPaint, where a black backdrop and a stroke are drawn and saved. The result goes
 * back to the host, and the chooser must then list the new background. The saved file is reopened
 * through the editing intent, stroked again and must be rewritten at the same path. A second test
 * saves from a portrait screen and checks the stored bitmap size. Files are read back through the
 * scene's assets repository.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.prinoto.stickman.host.MainLooper.idle;
import static ru.prinoto.stickman.editor2.fingerpaint.BonePictureDrawingTest.stroke;
import static ru.prinoto.stickman.editor2.fingerpaint.BonePictureDrawingTest.tap;
import static ru.prinoto.stickman.host.MainLooper.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lansatro.animation2.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;
import ru.prinoto.stickman.host.FreshProcess;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.features.background.chooser.BgChooserFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class BackgroundDrawingTest {

    @Test
    public void backgroundDrawnInFingerPaintAppearsInTheChooser() throws Exception {
        FreshProcess.resetUnitDrawingScene();
        // the chooser as the background screen opens it
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup().visible();
        FragmentActivity animator = host.get();
        BgChooserFragment chooser = new BgChooserFragment();
        chooser.show(animator.getSupportFragmentManager(), "bg");
        idle();

        chooser.getView().findViewById(R.id.bg_draw).performClick();
        ShadowActivity.IntentForResult toPaint = shadowOf(animator).getNextStartedActivityForResult();
        assertEquals(FingerPaint.class.getName(), toPaint.intent.getComponent().getClassName());

        // The host is paused and stopped as it would be while FingerPaint is in front. The later
        // restart and resume bring it back after the result has been delivered.
        host.pause().stop();
        FingerPaint paint = Robolectric.buildActivity(FingerPaint.class, toPaint.intent).setup().visible().get();
        idle();
        // a black backdrop from the colour picker
        paint.findViewById(R.id.raster_bg).performClick();
        idle();
        View picker = ((DialogFragment) paint.getSupportFragmentManager().findFragmentByTag(FingerPaint.ACTION_BG_COLOR)).requireView();
        picker.findViewById(R.id.black).performClick();
        View wheel = picker.findViewById(R.id.picker);
        tap(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
        idle();

        View canvas = ((ViewGroup) paint.findViewById(R.id.raster_frame)).getChildAt(0);
        stroke(canvas, 100, 100, 400, 300);
        paint.findViewById(R.id.do_create_item).performClick();
        // The save finishes the activity later, so the test polls for isFinishing before reading
        // the result intent.
        waitFor(paint::isFinishing);
        Intent drawn = shadowOf(paint).getResultIntent();
        String name = drawn.getStringExtra(FingerPaint.EXTRA_NAME);
        // the backdrop colour and the stroke
        SaveTools.Bg saved = UnitDrawingScene.getInstance().assetsRepository()
                .loadBackground(new File(drawn.getStringExtra(FingerPaint.EXTRA_PATH)));
        // The file holds two commands. The backdrop comes first, as a PathCommand whose fill
        // colour is black, and the stroke follows.
        assertEquals(2, saved.mCommands.mList.size());
        assertEquals(Color.BLACK, ((PathCommand) saved.mCommands.mList.getFirst()).mBezierCurve.mFillColor);

        shadowOf(animator).receiveResult(toPaint.intent, Activity.RESULT_OK, drawn);
        host.restart().resume();
        // Polls because nothing else waits for the chooser to pick up the new entry. An item
        // matches when it equals "usermade:" plus the saved name.
        waitFor(() -> {
            for (int i = 0; i < chooser.mPresenter.size(); i++) {
                if (chooser.mPresenter.getItem(i).equals("usermade:" + name)) return true;
            }
            return false;
        });

        // reopened for editing, it shows its stroke on its colour and is saved in place
        String path = drawn.getStringExtra(FingerPaint.EXTRA_PATH);
        Intent edit = IntentConnections.editBackground(animator, name, path);
        FingerPaint again = Robolectric.buildActivity(FingerPaint.class, edit).setup().visible().get();
        FingerDrawView view = (FingerDrawView) ((ViewGroup) again.findViewById(R.id.raster_frame)).getChildAt(0);
        // the presenter starts on an empty dummy picture until the file has loaded
        waitFor(() -> !view.mPresenter.currentFrame().mCommands.mList.isEmpty());
        // The reopened frame holds one command while the file held two. After one more stroke the
        // file must hold three.
        assertEquals(1, view.mPresenter.currentFrame().mCommands.mList.size());
        stroke(view, 100, 300, 400, 320);
        again.findViewById(R.id.do_create_item).performClick();
        waitFor(again::isFinishing);
        assertEquals(path, shadowOf(again).getResultIntent().getStringExtra(FingerPaint.EXTRA_PATH));
        SaveTools.Bg edited = UnitDrawingScene.getInstance().assetsRepository().loadBackground(new File(path));
        assertEquals(3, edited.mCommands.mList.size());
        // A single entry in the file's directory shows the edit overwrote the file instead of
        // adding another beside it.
        assertEquals(1, new File(path).getParentFile().list().length);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    public void backgroundDrawnOnAnUprightScreenIsSaved() throws Exception {
        FreshProcess.resetUnitDrawingScene();
        // drawNewBackground gives a new-background start directly, without going through the
        // chooser.
        Intent start = IntentConnections.drawNewBackground(RuntimeEnvironment.getApplication());
        FingerPaint paint = Robolectric.buildActivity(FingerPaint.class, start).setup().visible().get();
        idle();
        stroke(((ViewGroup) paint.findViewById(R.id.raster_frame)).getChildAt(0), 100, 300, 500, 900);
        paint.findViewById(R.id.do_create_item).performClick();
        waitFor(paint::isFinishing);
        File file = new File(shadowOf(paint).getResultIntent().getStringExtra(FingerPaint.EXTRA_PATH));
        SaveTools.Bg saved = UnitDrawingScene.getInstance().assetsRepository().loadBackground(file);
        assertEquals(2, saved.mCommands.mList.size());
        // At xhdpi each dp is 2 pixels, so the 360x640 dp portrait screen is 720x1280 pixels, the
        // size the stored bitmap must have.
        assertEquals(720, saved.mBitmap.getWidth());
        assertEquals(1280, saved.mBitmap.getHeight());
    }
}
