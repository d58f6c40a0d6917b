/*
 * Runs the launcher as a first start and then as a later start, and saves a PNG of each screen the
 * user would see. On the first start, LandingActivity starts TutorialActivity and finishes itself.
 * The tutorial's skip button starts LandingActivity, which shows three tabs. A second
 * LandingActivity built in the same test must start nothing, so the first run is expected to leave
 * state that marks the tutorial as seen. Native graphics mode lets the screenshots hold rendered
 * pixels.
 */
package ru.prinoto.stickman.features.landing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.lansatro.animation2.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.prinoto.stickman.features.help.TutorialActivity;

/**
 * The program's start, as README's start command runs it: the launcher on a first run and on a
 * later run. Each screen the user sees is written to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class StartTest {

    @Test
    public void firstRunShowsTheTutorialAndItsSkipOpensTheLandingTabs() throws Exception {
        Activity launcher = Robolectric.buildActivity(LandingActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // The tutorial is built from the exact intent the launcher fired, so any extras it carries
        // are kept.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().visible().get();
        idle();
        screenshot(tutorial, "start-1-tutorial.png");
        tutorial.findViewById(R.id.tut_skip).performClick();
        Intent landingIntent = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), landingIntent.getComponent().getClassName());

        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, landingIntent).setup().visible().get();
        idle();
        assertThreeTabs(landing);
        screenshot(landing, "start-2-landing.png");

        // a later start goes straight to the tabs
        ActivityController<LandingActivity> again = Robolectric.buildActivity(LandingActivity.class).setup().visible();
        idle();
        // No started activity means the later start stays on the tabs and does not redirect again.
        assertNull(shadowOf(again.get()).getNextStartedActivity());
        assertThreeTabs(again.get());
        screenshot(again.get(), "start-3-later-run.png");
    }

    /**
     * Checks the tab count and the labels of the first and last tabs. The middle tab's label is
     * not checked.
     */
    private static void assertThreeTabs(Activity landing) {
        TabLayout tabs = landing.findViewById(R.id.landing_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(landing.getString(R.string.tab_make), tabs.getTabAt(0).getText());
        assertEquals(landing.getString(R.string.tab_watch), tabs.getTabAt(2).getText());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draws the decor view at its laid-out size, so it must be called after setup().visible() and
     * an idle. Before layout the width and height are 0, and createBitmap rejects 0. The path is
     * relative to the working directory, and mkdirs creates the folder on the first call.
     */
    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/" + name);
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
    }
}
