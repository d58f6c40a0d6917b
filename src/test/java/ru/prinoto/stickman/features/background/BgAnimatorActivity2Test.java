/*
 * Drives the background animator screen through Robolectric the way a user would. A scene is put
 * in SceneManager and the screen is opened on it. Backgrounds are then added through the chooser
 * fragment and the colour picker, moved by touch drags on the background view, and tweened over a
 * frame range with an easing dialog. Every assertion reads the scene's frames, not the screen.
 * Each click that posts work is followed by idle or await, so that fragment transactions and
 * results have run before the next step. The public static helpers expose the same steps to other
 * tests.
 */
package ru.prinoto.stickman.features.background;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.prinoto.stickman.features.background.MediaTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.lansatro.animation2.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import ru.prinoto.stickman.SceneLoader;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.core.PictureMove;
import ru.prinoto.stickman.editor2.holocolorpicker.ColorPicker;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.features.background.chooser.BgChooserFragment;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.rangeops.EasingChoiceFragment;
import ru.prinoto.stickman.widgets.rangeops.VisualRangeOpsFragment;

/**
 * The qualifiers fix a 640x360dp landscape xhdpi screen, so the layouts and the touch coordinates
 * used below hit the same views on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class BgAnimatorActivity2Test {

    /**
     * A solid colour picked in the colour dialog goes on the first frame; the tween spreads the
     * move between the first and the last frame over the frames between, eased in.
     */
    @Test
    public void solidColourAndEasedTweenOfTheMove() throws Exception {
        // One frame plus three added frames gives four frames, indices 0 to 3.
        Scene scene = SceneLoader.createOneFrameScene();
        for (int i = 0; i < 3; i++) scene.addFrame();
        scene.setCurrentIndex(0);
        // The screen takes its scene from SceneManager when it opens, so the scene must be set
        // before open().
        SceneManager.getInstance().setCurrentScene(scene);
        BgAnimatorActivity2 act = open();

        act.findViewById(R.id.bg_btn_add).performClick();
        idle();
        // The chooser is looked up by its fragment tag "bg" after idle has run the transaction
        // that added it.
        BgChooserFragment chooser = (BgChooserFragment) act.getSupportFragmentManager().findFragmentByTag("bg");
        chooser.getView().findViewById(R.id.bg_solid).performClick();
        idle();
        PickerFragment picker = (PickerFragment) act.getSupportFragmentManager()
                .findFragmentByTag(BgAnimatorActivity2.ACTION_PICKED_SOLID);
        ((EditText) picker.getView().findViewById(R.id.color_picker_hex)).setText("#ff0000");
        // Typing the hex value and confirming it sets the picker's colour, but the pick is not
        // handed back yet.
        picker.getView().findViewById(R.id.color_picker_hex_ok).performClick();
        ColorPicker ring = picker.getView().findViewById(R.id.picker);
        // The ring has no size inside the test's dialog, so it is measured and laid out at 300x300
        // before it can take the tap at its centre (150, 150).
        ring.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        ring.layout(0, 0, 300, 300);
        tap(ring, 150, 150);
        idle();

        // The list holds the frames' white at position 0 and the picked red at position 1.
        assertEquals(2, recyclerOf(act).getAdapter().getItemCount());
        thumb(act, 1).performClick();
        // Clicking the thumb puts the colour on the current frame only, so frame 0 gets "#ff0000"
        // with full alpha, "#ffff0000", and frame 1 keeps its white.
        assertEquals("#ffff0000", scene.getFrameByIndex(0).getBg());
        assertEquals(BackgroundData.WHITE_SOLID, scene.getFrameByIndex(1).getBg());

        // Frame 0's move is dragged 120 px right. Three next-frame clicks reach frame 3, whose
        // move is then dragged 120 px down, so x must fall and y must rise across the tween.
        drag(act.mBgView, 200, 200, 120, 0);
        for (int i = 0; i < 3; i++) {
            act.mDualNav.mNextFrame.performClick();
        }
        idle();
        assertEquals(3, scene.getCurrentIndex());
        drag(act.mBgView, 200, 200, 0, 120);
        // The moves are cloned because the tween writes into the frames' move objects, and the
        // ends must be compared with their values from before it.
        PictureMove first = scene.getFrameByIndex(0).mBgMove.clone();
        PictureMove last = scene.getFrameByIndex(3).mBgMove.clone();
        assertTrue(first.translate[0] > 0 && last.translate[1] > 0);

        act.findViewById(R.id.bg_btn_tween).performClick();
        idle();
        VisualRangeOpsFragment range = (VisualRangeOpsFragment) act.getSupportFragmentManager().findFragmentByTag("range");
        // Range values are one above frame indices, as the camera test shows, so values 1 to 4
        // cover frames 0 to 3.
        range.mRangeBar.setRangePinsByValue(1, 4);
        range.mOk.performClick();
        idle();
        EasingChoiceFragment easing = (EasingChoiceFragment) act.getSupportFragmentManager().findFragmentByTag("easing");
        ((SeekBar) easing.getView().findViewById(R.id.easing_power)).setProgress(1);
        ((CheckBox) easing.getView().findViewById(R.id.easing_check_in)).setChecked(true);
        ((CheckBox) easing.getView().findViewById(R.id.easing_check_out)).setChecked(false);
        easing.getView().findViewById(R.id.easing_ok).performClick();
        idle();

        // ends kept, the frames between go from the first move to the last, slowly at first
        assertEquals(first, scene.getFrameByIndex(0).mBgMove);
        assertEquals(last, scene.getFrameByIndex(3).mBgMove);
        // With linear steps, frame 1 would hold 2/3 of the first x and 1/3 of the last y. Easing
        // in keeps frame 1 nearer the first move: the step from frame 0 to 1 is smaller than the
        // step from 1 to 2, and y at frame 1 stays under a third of the last y.
        float x1 = scene.getFrameByIndex(1).mBgMove.translate[0];
        float x2 = scene.getFrameByIndex(2).mBgMove.translate[0];
        float y1 = scene.getFrameByIndex(1).mBgMove.translate[1];
        assertTrue("eased in: " + x1 + " " + x2, first.translate[0] > x1 && x1 > x2 && x2 > 0);
        assertTrue(first.translate[0] - x1 < x1 - x2);
        assertTrue(y1 > 0 && y1 < last.translate[1] / 3);
    }

    /** Opens the screen as the editor's setBackground does, on the scene in SceneManager. */
    public static BgAnimatorActivity2 open() {
        // setup runs the lifecycle up to resumed, and visible attaches the window so that views
        // can be measured and take touch events.
        BgAnimatorActivity2 act = Robolectric.buildActivity(BgAnimatorActivity2.class,
                new Intent(RuntimeEnvironment.getApplication(), BgAnimatorActivity2.class)).setup().visible().get();
        idle();
        return act;
    }

    /**
     * Imports a picture, puts it on the first two frames and drags it right on the first and down
     * on the second. Returns the background the frames got.
     */
    public static String importAndMoveOverTwoFrames(Scene scene) throws Exception {
        scene.setCurrentIndex(0);
        BgAnimatorActivity2 act = open();
        // The PNG is written in the activity's cache directory.
        String imported = importPicture(act, new File(act.getCacheDir(), "photo.png"));

        // the list shows the frames' white, then the picture picked here
        assertEquals(2, recyclerOf(act).getAdapter().getItemCount());
        // Position 1 is the imported picture, as the list holds white first. Clicking it sets the
        // picture on frame 0, and the drag moves it 60 px right.
        thumb(act, 1).performClick();
        drag(act.mBgView, 200, 200, 60, 0);
        act.mDualNav.mNextFrame.performClick();
        idle();
        assertEquals(1, scene.getCurrentIndex());
        // The picture is set again on frame 1, because a thumb click only applies to the current
        // frame.
        thumb(act, 1).performClick();
        drag(act.mBgView, 200, 200, 0, 60);
        act.finish();

        assertEquals(imported, scene.getFrameByIndex(0).getBg());
        assertEquals(imported, scene.getFrameByIndex(1).getBg());
        // Besides being named on the frames, the usermade background must exist as a file at the
        // path makePathToUsermadeRO derives from its name.
        assertTrue(new File(BackgroundData.makePathToUsermadeRO(imported)).isFile());
        return imported;
    }

    /** Picks an image through the chooser's "pick" button and selects the archive it becomes. */
    public static String importPicture(BgAnimatorActivity2 act, File png) throws Exception {
        // A 320x200 PNG filled with one green colour.
        writePng(png, 320, 200, Color.rgb(40, 160, 90));
        act.findViewById(R.id.bg_btn_add).performClick();
        idle();
        BgChooserFragment chooser = (BgChooserFragment) act.getSupportFragmentManager().findFragmentByTag("bg");
        assertNotNull(chooser);

        // The import is detected by one more .zip in the custom background folder, so the count is
        // taken before the pick.
        int before = userBackgrounds();
        chooser.getView().findViewById(R.id.bg_pick).performClick();
        ShadowActivity shadow = shadowOf(act);
        // The pick button starts an ACTION_PICK activity for result. The test answers it with the
        // PNG's file Uri, as a gallery would.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The import runs on Rx io threads, so await pumps the main looper until the new zip
        // exists and the chooser lists a "usermade:" item first.
        await("imported archive", () -> userBackgrounds() == before + 1 && chooser.mPresenter.size() > 0
                && chooser.mPresenter.getItem(0).startsWith("usermade:"));

        String archive = chooser.mPresenter.getItem(0);
        // The chooser's grid is the first child of rv_cont. It is laid out at 600x400 so that
        // position 0 has a view holder to click.
        RecyclerView grid = (RecyclerView) ((FrameLayout) chooser.getView().findViewById(R.id.rv_cont)).getChildAt(0);
        idle();
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 600, 400);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The name the frames get is the archive item plus the scene's size. For example,
        // "usermade:a" with a scene of 800x480 gives "usermade:a_800x480".
        String sized = archive + "_" + SceneManager.getInstance().getCurrentScene().mSize.w + "x"
                + SceneManager.getInstance().getCurrentScene().mSize.h;
        // Selection finishes asynchronously; it is done when the screen's list holds more than the
        // white entry.
        await("selected background", () -> recyclerOf(act).getAdapter().getItemCount() > 1);
        return sized;
    }

    private static int userBackgrounds() {
        // File.list returns null when the folder does not exist or cannot be read; that counts as
        // no backgrounds.
        String[] zips = new File(StickmanApp.CUSTOM_BG_DIR).list((d, n) -> n.endsWith(".zip"));
        return zips == null ? 0 : zips.length;
    }

    static RecyclerView recyclerOf(BgAnimatorActivity2 act) {
        // The screen's RecyclerView is the first child of the recycle_list_cont frame.
        return (RecyclerView) ((FrameLayout) act.findViewById(R.id.recycle_list_cont)).getChildAt(0);
    }

    static View thumb(BgAnimatorActivity2 act, int position) {
        RecyclerView rv = recyclerOf(act);
        // Without a measure and layout the RecyclerView has no view holders, and
        // findViewHolderForAdapterPosition would return null. A tall 240x1200 area gives the first
        // items a holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 240, 1200);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }
}
