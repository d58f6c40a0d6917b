/*
 * Opens the item editor from the landing screen and checks its help dialog. The new-item button
 * must start SkeletonActivity, whose help button shows the dialog tagged "help" with four pages.
 * Pages 0, 1 and 3 are switched to, and their text is compared with the tips strings.
 */
package ru.prinoto.stickman.editor2.help;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lansatro.animation2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.prinoto.stickman.editor2.skeleton.SkeletonActivity;
import ru.prinoto.stickman.editor2.skeleton.landing.EditorLandingActivity;

/** The item editor's help: pages of tips swiped in a dialog. */
@RunWith(RobolectricTestRunner.class)
public class EditorHelpDialogTest {

    @Test
    public void itemEditorsHelpButtonShowsTheTipsPages() {
        EditorLandingActivity landing = Robolectric.buildActivity(EditorLandingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditorLandingActivity.class)).setup().visible().get();
        idle();
        landing.findViewById(R.id.land_editor_new).performClick();
        idle();
        Intent toSkeleton = shadowOf(landing).getNextStartedActivity();
        assertEquals(SkeletonActivity.class.getName(), toSkeleton.getComponent().getClassName());

        SkeletonActivity skeleton = Robolectric.buildActivity(SkeletonActivity.class, toSkeleton).setup().visible().get();
        idle();
        skeleton.findViewById(R.id.editor_help).performClick();
        idle();

        EditorHelpDialog help = (EditorHelpDialog) skeleton.getSupportFragmentManager().findFragmentByTag("help");
        assertNotNull(help);
        // The dialog must be showing, not just created.
        assertTrue(help.getDialog().isShowing());
        assertEquals(4, ((androidx.viewpager.widget.ViewPager) help.getView()).getAdapter().getCount());
        assertEquals(skeleton.getString(R.string.tips_items_general), pageText(help));
        ((androidx.viewpager.widget.ViewPager) help.getView()).setCurrentItem(1, false);
        // Passing false to setCurrentItem skips the smooth scroll, so one drain is enough before
        // the page text is read.
        idle();
        assertEquals(skeleton.getString(R.string.tips_items_step1), pageText(help));
        ((androidx.viewpager.widget.ViewPager) help.getView()).setCurrentItem(3, false);
        idle();
        assertEquals(skeleton.getString(R.string.tips_items_edit), pageText(help));
    }

    /**
     * Reads the help_editor_text view of the fragment that the pager adapter returns for the
     * current index.
     */
    private static String pageText(EditorHelpDialog help) {
        int item = ((androidx.viewpager.widget.ViewPager) help.getView()).getCurrentItem();
        EditorHelpDialog.InnerFragment page = (EditorHelpDialog.InnerFragment)
                ((androidx.fragment.app.FragmentPagerAdapter) ((androidx.viewpager.widget.ViewPager) help.getView()).getAdapter()).getItem(item);
        return ((TextView) page.getView().findViewById(R.id.help_editor_text)).getText().toString();
    }

    /**
     * Runs the main looper's pending tasks through its Robolectric shadow. This class does not
     * import the MainLooper helper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
