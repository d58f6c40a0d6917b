/*
 * Builds real app state for two screens: an editor started over a freshly loaded empty scene with
 * one stickman placed on it, and the first-run intro activity. The editor test walks the UI
 * through the navigation button and the tutorials entry. It then reads the menu dialog, the
 * intents it starts, and the WebView of the HTML page those intents open. The intro test finds the
 * preview widget in the view tree and polls until its scene has gone from the last frame back to
 * an earlier one. idle() follows each UI step so posted work has finished before the next lookup.
 */
package ru.prinoto.stickman.widgets;

import static ru.prinoto.stickman.host.Views.find;
import static ru.prinoto.stickman.host.MainLooper.idle;
import static ru.prinoto.stickman.host.MainLooper.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lansatro.animation2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.features.editor.MainEditor;
import ru.prinoto.stickman.features.help.HtmlTutorial;
import ru.prinoto.stickman.features.help.TutorialActivity;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.widgets.preview.PreviewWidget;

/** The editor's tutorials menu with its HTML pages, and the looping demo of the first-run intro. */
@RunWith(RobolectricTestRunner.class)
public class TutorialsTest {

    @Test
    public void editorMenuOpensTheHtmlTutorials() throws Exception {
        Manifest manifest = Manifest.getInstance();
        // Blocks the test thread until the manifest reports all its tasks complete, so the item
        // lookup below runs against a finished manifest.
        manifest.onAllTasksCompleted().blockingAwait();
        // The editor opens over whatever scene SceneManager holds, so an empty scene is loaded
        // first and given a stickman at (200, 300) on the frames from getFrames().
        SceneManager.getInstance().mSceneLoader.loadEmptyScene();
        Scene scene = SceneManager.getInstance().getCurrentScene();
        scene.instantiateItemOnFrames(manifest.findItemByFullName("stickman:stickman"), new PointF(200, 300), scene.getFrames());
        MainEditor editor = Robolectric.buildActivity(MainEditor.class,
                new Intent(RuntimeEnvironment.getApplication(), MainEditor.class)).setup().visible().get();
        idle();
        editor.findViewById(R.id.main_btn_nav).performClick();
        idle();
        editor.findViewById(R.id.main_sidebar_tutorials).performClick();
        idle();

        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        // Entry 0 is hidden in this menu, so the walk starts at entry 1, whose click starts
        // HtmlTutorial with the page name in the tut_extra extra.
        assertEquals(View.GONE, menu.findViewById(R.id.do_watch_tut_0).getVisibility());
        menu.findViewById(R.id.do_watch_tut_1).performClick();
        Intent page = shadowOf(editor).getNextStartedActivity();
        assertEquals(HtmlTutorial.class.getName(), page.getComponent().getClassName());
        assertEquals("editor_tutorial_en", page.getStringExtra("tut_extra"));

        HtmlTutorial html = Robolectric.buildActivity(HtmlTutorial.class, page).setup().get();
        // The page's WebView is taken as the first child of the activity's content view.
        WebView web = (WebView) ((ViewGroup) html.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/html/editor_tutorial_en.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(html.getAssets().open("html/editor_tutorial_en.html"));

        menu.findViewById(R.id.do_watch_tut_2).performClick();
        String second = shadowOf(editor).getNextStartedActivity().getStringExtra("tut_extra");
        assertEquals("multiframed_tutorial_en", second);
        // The html activity is reused here only for its AssetManager, to check that the second
        // page's file exists too.
        assertNotNull(html.getAssets().open("html/" + second + ".html"));

        // a page without a name closes at once
        assertTrue(Robolectric.buildActivity(HtmlTutorial.class).setup().get().isFinishing());
    }

    @Test
    public void introsDemoPageLoopsTheDemoCartoon() throws Exception {
        TutorialActivity intro = Robolectric.buildActivity(TutorialActivity.class).setup().visible().get();
        idle();
        // The demo widget is looked up by class in the window's view tree rather than by id.
        PreviewWidget demo = find(intro.getWindow().getDecorView(), PreviewWidget.class);
        assertNotNull(demo);
        Scene movie = demo.getScene();
        // The loop check below needs two frames or more: with one frame last is 0, and the second
        // wait could never see an index below it.
        assertTrue(movie.getFramesNumber() >= 2);
        assertEquals("#206194", movie.getFrameByIndex(0).getBg());

        // the widget plays frame after frame and starts again from the first one at the end
        int last = movie.getFramesNumber() - 1;
        // With 5 frames last is 4, so this wait returns once frame 4 is shown and the next one
        // once the index has dropped back below 4.
        waitFor(() -> movie.getCurrentIndex() == last);
        waitFor(() -> movie.getCurrentIndex() < last);
        // Stops the presenter's playback so it does not keep running after the test ends.
        demo.mPreviewPresenter.stopAll();
    }
}
