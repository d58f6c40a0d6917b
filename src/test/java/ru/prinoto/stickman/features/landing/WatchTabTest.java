/*
 * Opens the landing screen as a later start of an updated install. It then moves the pager onto
 * the Watch page, away, and back, each time checking the AnimationDrawable behind do_watch_dan.
 * The animation must run on the first visit, stop when the page is left, and stay stopped on the
 * return.
 */
package ru.prinoto.stickman.features.landing;

import static ru.prinoto.stickman.host.MainLooper.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;

import androidx.viewpager.widget.ViewPager;

import com.lansatro.animation2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Watch tab on a later run: its attention animation plays once, and the tab can be left. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class WatchTabTest {

    @Test
    public void watchTabIsLeftAndComeBackTo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("intro_tutorial_seen", true).commit();
        // an updated install, not a first one
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = 1;
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().visible().get();
        ViewPager pager = landing.findViewById(R.id.landing_pager);

        // Page 2 is the third tab, the one StartTest checks is labelled tab_watch.
        pager.setCurrentItem(2);
        idle();
        // The same drawable object is kept for the later checks, so they see its running state
        // change.
        AnimationDrawable attention = (AnimationDrawable) landing.findViewById(R.id.do_watch_dan).getBackground();
        assertTrue(attention.isRunning());

        pager.setCurrentItem(0);
        idle();
        assertFalse(attention.isRunning());

        pager.setCurrentItem(2);
        idle();
        assertFalse("the animation plays on one visit only", attention.isRunning());
    }
}
