/*
 * The first test loads an empty scene holding one figure and a second frame, opens the editor, and
 * saves three times through the sidebar. Each save types a new name and waits until that name is
 * stored as the last saved scene; only after the third save must the rating dialog be showing. The
 * test then answers yes twice and expects the store intent and the dialog closed. The second test
 * shows the dialog directly on a plain activity and follows the no path to a mail chooser.
 */
package ru.prinoto.stickman.utils;

import static ru.prinoto.stickman.host.MainLooper.idle;
import static ru.prinoto.stickman.host.MainLooper.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lansatro.animation2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.features.editor.MainEditor;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.manifest.Manifest;

/** The rating prompt the editor offers after saved scenes. */
@RunWith(RobolectricTestRunner.class)
public class AppRater2Test {

    @Test
    public void thirdSaveOffersTheRatingAndYesLeadsToTheStore() throws Exception {
        Manifest manifest = Manifest.getInstance();
        manifest.onAllTasksCompleted().blockingAwait();
        SceneManager.getInstance().mSceneLoader.loadEmptyScene();
        Scene scene = SceneManager.getInstance().getCurrentScene();
        scene.instantiateItemOnFrames(manifest.findItemByFullName("stickman:stickman"), new PointF(200, 300), scene.getFrames());
        scene.addFrame();
        MainEditor editor = Robolectric.buildActivity(MainEditor.class,
                new Intent(RuntimeEnvironment.getApplication(), MainEditor.class)).setup().visible().get();
        // The main looper is paused, so each click is followed by idle to let posted view and
        // dialog work run before the next step.
        idle();

        for (int i = 1; i <= 3; i++) {
            editor.findViewById(R.id.main_btn_nav).performClick();
            idle();
            editor.findViewById(R.id.main_sidebar_save).performClick();
            idle();
            // The latest dialog here is the name prompt opened by the save button.
            MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
            String name = "rated" + i;
            ask.getInputEditText().setText(name);
            idle();
            ask.getActionButton(DialogAction.POSITIVE).performClick();
            // Polls, pumping the looper, for up to 10 s until this save's name is stored; distinct
            // names tie each wait to its own save rather than an earlier one.
            waitFor(() -> name.equals(PreferenceManager.getDefaultSharedPreferences(editor).getString("lastSaved", "")));
            Dialog latest = ShadowDialog.getLatestDialog();
            // The dialog is recognised by its yes button, and isShowing rules out the closed name
            // prompt still being the latest dialog.
            boolean rater = latest != null && latest.isShowing() && latest.findViewById(R.id.apprater_yes1) != null;
            // False is expected after saves 1 and 2, and true only after save 3.
            assertEquals("rating offered after save " + i, i == 3, rater);
        }

        Dialog rater = ShadowDialog.getLatestDialog();
        // The first yes keeps the same dialog open and shows its second stage with the store
        // message.
        rater.findViewById(R.id.apprater_yes1).performClick();
        assertEquals(View.VISIBLE, rater.findViewById(R.id.apprater_lay_great).getVisibility());
        assertEquals(editor.getString(R.string.app_rater_to_market),
                ((TextView) rater.findViewById(R.id.apprater_msg)).getText().toString());
        rater.findViewById(R.id.apprater_yes1_yes2).performClick();
        // The second yes must start a VIEW intent on the store URL and close the dialog.
        Intent store = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(editor.getString(R.string.market_url), store.getDataString());
        assertFalse(rater.isShowing());

        // asked once: later saves do not offer it again
        assertFalse(AppRater2.maybeOffer(editor));
    }

    @Test
    public void noLeadsToTheFeedbackLetter() {
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // show skips the save count, so the dialog appears on the first call.
        AppRater2.show(screen);
        Dialog rater = ShadowDialog.getLatestDialog();
        rater.findViewById(R.id.apprater_no1).performClick();
        assertEquals(View.VISIBLE, rater.findViewById(R.id.apprater_lay_fuck).getVisibility());
        assertTrue(rater.isShowing());
        rater.findViewById(R.id.apprater_no1_yes2).performClick();
        // The second button on the no path opens a chooser around a SENDTO mailto intent and
        // closes the dialog.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertFalse(rater.isShowing());
    }
}
