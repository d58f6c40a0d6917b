/*
 * Robolectric tests that drive the item editor through its real activities: the landing screen,
 * the editor landing, the skeleton editor, saving, reopening, and the scene editor's item chooser.
 * Robolectric records activity starts but does not perform them, so each test reads the recorded
 * intent and builds the next activity from it. Before every test, itemEditorOfThisProcess rebuilds
 * the UnitDrawingScene singleton and the AppStatic directories; each test then reads the current
 * unit and picture repository from that singleton. The helpers below walk view trees depth-first,
 * turn unit coordinates into touch positions, send drag gestures, and poll with deadlines for work
 * that finishes later on the main looper.
 */
package ru.prinoto.stickman.editor2.skeleton;

import static ru.prinoto.stickman.host.MainLooper.idle;
import static ru.prinoto.stickman.host.MainLooper.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.data.BonePictureRepositoryImpl;
import ru.prinoto.stickman.editor2.data.assets.AssetsRepositoryImpl;
import ru.prinoto.stickman.editor2.fingerpaint.model.BonePicture;
import ru.prinoto.stickman.editor2.fingerpaint.model.PictureFrame;

import ru.prinoto.stickman.editor2.skeleton.cache.SkeletonCacheImpl;
import ru.prinoto.stickman.editor2.skeleton.clips.EmbedClipsFragment;
import ru.prinoto.stickman.editor2.skeleton.landing.EditorLandingActivity;
import ru.prinoto.stickman.editor2.skeleton.model.EditEdge;
import ru.prinoto.stickman.editor2.skeleton.model.EditPoint;
import ru.prinoto.stickman.editor2.skeleton.model.EditUnit;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;
import ru.prinoto.stickman.features.editor.MainEditor;
import ru.prinoto.stickman.features.editor.widgets.itemchooser.ItemChooserFragment;
import ru.prinoto.stickman.features.editor.widgets.itemchooser.itemsadapter.ItemsAdapter;
import ru.prinoto.stickman.features.landing.LandingActivity;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.units.clip.ClipHelper;
import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.Manifest;

/**
 * The item editor as the user reaches it: Make tab, "Items editor", a template, one bone changed,
 * one bone picture attached, a point made fixed and a clip embedded, saved among own items, reopened, and added to a
 * scene.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class ItemEditorTest {

    /**
     * Each test is a fresh start of the program, but the test JVM keeps the item editor's
     * per-process singletons, made for the Application of an earlier test: they are made again for
     * this test's Application, as its static initialisers would in a new process.
     */
    @Before
    public void startsAsANewProcess() {
        itemEditorOfThisProcess();
    }

    public static void itemEditorOfThisProcess() {
        Context app = RuntimeEnvironment.getApplication();
        BonePictureRepositoryImpl pictures = new BonePictureRepositoryImpl(app);
        // ReflectionHelpers reaches the constructor whatever its visibility. Each ClassParameter
        // names the interface type so the matching constructor signature is picked. The picture
        // cache wraps the same repository instance the scene gets.
        UnitDrawingScene scene = ReflectionHelpers.callConstructor(UnitDrawingScene.class,
                ReflectionHelpers.ClassParameter.from(IBonePictureRepository.class, pictures),
                ReflectionHelpers.ClassParameter.from(IBonePictureCache.class, new SkeletonCacheImpl(pictures)),
                ReflectionHelpers.ClassParameter.from(IAssetsRepository.class, new AssetsRepositoryImpl(app)));
        // Swapping the static field makes UnitDrawingScene.getInstance() return a scene built on
        // this test's Application, not one from an earlier test.
        ReflectionHelpers.setStaticField(UnitDrawingScene.class, "sInstance", scene);
        // Saved clips that the embed screen lists are read from this private directory.
        EmbedClipsFragment.mInitDir = app.getDir("clips", Context.MODE_PRIVATE);
        String storage = Environment.getExternalStorageDirectory().getPath();
        // All three item directories share APP_DIR, so an item saved into CUSTOM_ITEMS_DIR is
        // found by whatever reads the read-only variable. Templates get a separate directory.
        AppStatic.APP_DIR = storage + "/AnimatingTouch";
        AppStatic.CUSTOM_ITEMS_DIR = AppStatic.APP_DIR;
        AppStatic.CUSTOM_ITEMS_DIR_RO = AppStatic.APP_DIR;
        AppStatic.EXTERNAL_UTIL_DIR = AppStatic.APP_DIR + "/util";
        AppStatic.TEMPLATES_DIR = storage + "/at_templates";
    }

    @Test
    public void itemFromTemplateIsSavedReopenedAndUsedInAScene() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class);
        start.putExtra(LandingActivity.EXTRA_FIRST_LAUNCH, true);
        // setup() runs create, start and resume, and visible() attaches the window, so later
        // clicks and layouts act on laid-out views.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, start).setup().visible().get();
        idle();
        landing.findViewById(R.id.landing4_items).performClick();
        // The click only records the intent; nothing is launched until the test builds the
        // activity from it.
        Intent toEditor = shadowOf(landing).getNextStartedActivity();
        assertEquals(EditorLandingActivity.class.getName(), toEditor.getComponent().getClassName());

        ActivityController<EditorLandingActivity> editorLandingCtl = Robolectric.buildActivity(EditorLandingActivity.class, toEditor).setup().visible();
        EditorLandingActivity editorLanding = editorLandingCtl.get();
        idle();
        // Clicks the first template icon found in the template fragment's tree.
        View template = findFirst(editorLanding.findViewById(R.id.open_template_frag), R.id.template_icon);
        assertNotNull(template);
        template.performClick();
        // Polls because the start can come only after the template has loaded in the background.
        Intent toSkeleton = waitForStart(editorLanding);
        assertEquals(SkeletonActivity.class.getName(), toSkeleton.getComponent().getClassName());
        EditUnit unit = UnitDrawingScene.getInstance().unit();
        // The template opens with seven points.
        assertEquals(7, unit.mPoints.size());

        // the head bone made twice as long by dragging the head, then a bone with the template's
        // picture hung from the left hand
        editorLandingCtl.pause().stop();
        ActivityController<SkeletonActivity> skeletonCtl = Robolectric.buildActivity(SkeletonActivity.class, toSkeleton).setup().visible();
        SkeletonActivity skeleton = skeletonCtl.get();
        idle();
        EditView editView = skeleton.findViewById(R.id.editor_view);
        EditPoint neck = unit.findPointById(1);
        EditPoint head = unit.findPointById(2);
        float[] headAt = onScreen(editView, head);
        float[] neckAt = onScreen(editView, neck);
        // Drags the head to head + (head − neck), doubling the neck-to-head bone along its own
        // direction. The expected 100 therefore means a bone of about 50 before, assuming the 1:1
        // mapping onScreen uses.
        drag(editView, headAt[0], headAt[1], headAt[0] + (headAt[0] - neckAt[0]), headAt[1] + (headAt[1] - neckAt[1]));
        assertEquals(100f, neck.distance(head), 1f);
        idle();
        // The length is cut to an int, so 100.4 becomes "100", and that text is looked for in the
        // info line.
        String length = String.valueOf((int) unit.getUpperEdgeOf(head).getLength());
        assertTrue("the info line shows the bone's length",
                ((TextView) skeleton.findViewById(R.id.skeleton_info)).getText().toString().contains(length));

        float[] handAt = onScreen(editView, unit.findPointById(3));
        // A drag that starts and ends on the same spot acts as a tap and selects the hand (id 3).
        drag(editView, handAt[0], handAt[1], handAt[0], handAt[1]);
        assertEquals(3, editView.getSelectedPoint().getId());
        View gallery = skeleton.findViewById(R.id.bones_list);
        // Waits because the bone-picture gallery fills in after the activity is shown.
        View picture = waitForView(gallery, R.id.item_view);
        picture.performClick();
        idle();
        // Tapping a picture adds a point, so the count goes from 7 to 8. The new point is last in
        // mPoints, at index 7, and its upper edge carries the picture.
        assertEquals(8, unit.mPoints.size());
        EditEdge newBone = unit.getUpperEdgeOf(unit.mPoints.get(7));
        assertFalse(newBone.hasNoPicture());

        // the hand, still selected, made fixed in its properties
        skeleton.findViewById(R.id.editor_node_props).performClick();
        idle();
        // The click opened the point properties dialog, so it is the latest dialog.
        MaterialDialog props = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) props.getCustomView().findViewById(R.id.point_settings_is_fixed)).setChecked(true);
        props.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(unit.findPointById(3).mFixed);

        // a clip saved earlier in the scene editor is embedded (long press marks it, then apply)
        File clipFile = ClipHelper.fileFor("longneck");
        try (FileOutputStream out = new FileOutputStream(clipFile)) {
            out.write("<simple_clip item=\"@:longneck\"></simple_clip>".getBytes());
        }
        // Strips the ".clip" extension, because the list shows the bare name.
        String clipName = clipFile.getName().replace(".clip", "");
        skeleton.findViewById(R.id.editor_embed_animation).performClick();
        idle();
        EmbedClipsFragment clips = (EmbedClipsFragment) skeleton.getSupportFragmentManager().findFragmentByTag("clips");
        // Rows read "1: <name>". scrollTo finds the row, and findText narrows it to the label that
        // takes the long press.
        findText(scrollTo((RecyclerView) findFirstOfType(clips.getView()), "1: " + clipName), "1: " + clipName).performLongClick();
        clips.getView().findViewById(R.id.clips_apply).performClick();
        idle();

        // Save as: a free slot, then the name
        skeleton.findViewById(R.id.editor_save_as).performClick();
        idle();
        SlotsFragment slots = (SlotsFragment) skeleton.getSupportFragmentManager().findFragmentByTag("slots");
        // Waits because the slots list is filled after the fragment appears.
        View freeSlot = waitForView(slots.getView(), R.id.empty_slot_btn);
        freeSlot.performClick();
        idle();
        MaterialDialog save = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) save.getCustomView().findViewById(R.id.prompt_edit)).setText("longneck");
        save.getActionButton(DialogAction.POSITIVE).performClick();
        String savedToast = skeleton.getString(R.string.item_saved) + " longneck";
        // The save finishes later and reports through a toast, so the test polls for the exact
        // text "<item_saved> longneck" before checking the file.
        waitFor(() -> savedToast.equals(ShadowToast.getTextOfLatestToast()));
        // The archive is named after the typed name with ".ati" added.
        assertTrue(new File(StickmanApp.CUSTOM_ITEMS_DIR, "longneck.ati").isFile());
        skeleton.onBackPressed();
        skeletonCtl.pause().stop().destroy();

        // listed among own items, and opened again with its changes
        editorLandingCtl.restart().resume();
        idle();
        View ownItem = scrollTo((RecyclerView) findFirstOfType(editorLanding.findViewById(R.id.open_item_frag)), "longneck");
        ownItem.performClick();
        Intent reopen = waitForStart(editorLanding);
        assertEquals(SkeletonActivity.class.getName(), reopen.getComponent().getClassName());
        // Loading the saved item replaces the unit held by the scene, so the earlier reference is
        // stale.
        unit = UnitDrawingScene.getInstance().unit();
        assertEquals(8, unit.mPoints.size());
        // The doubled head bone comes back at 100 after the round trip through the archive.
        assertEquals(100f, unit.findPointById(1).distance(unit.findPointById(2)), 1f);
        EditEdge reloaded = unit.getUpperEdgeOf(unit.mPoints.get(7));
        // The added bone still starts at the hand (id 3), and the hand keeps the fixed flag set in
        // the dialog.
        assertEquals(3, reloaded.mStart.getId());
        assertTrue(reloaded.mStart.mFixed);
        assertFalse(reloaded.hasNoPicture());
        // The load runs on the io scheduler and blocks until the picture arrives. A width above 1
        // shows a real bitmap was restored.
        BonePicture reloadedPicture = UnitDrawingScene.getInstance().bonePictureRepository()
                .loadBonePicture(reloaded.getBonePictureId()).subscribeOn(Schedulers.io()).blockingGet();
        assertTrue(reloadedPicture.frontFrame().mBitmap.getWidth() > 1);
        // The embedded clip comes back as the scene's only clip to include.
        assertEquals(Collections.singletonList(clipName), UnitDrawingScene.getInstance().mClipsToInclude);
        editorLandingCtl.pause().stop().destroy();

        // a new cartoon; the scene editor's item chooser lists it under own items ("@") in any pack, and a tap
        // puts it into the scene (the chooser is hosted on its own here: MainEditor's layout does
        // not inflate yet)
        landing.findViewById(R.id.landing4_cartoon).performClick();
        assertEquals(MainEditor.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        ActivityController<AppCompatActivity> hostCtl = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() runs onCreate, so the fragment's views inflate with the
        // app's attributes.
        hostCtl.get().setTheme(R.style.AppTheme);
        AppCompatActivity host = hostCtl.setup().visible().get();
        ItemChooserFragment chooser = new ItemChooserFragment();
        // commitNow attaches the fragment synchronously, so chooser.getView() is ready on the next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chooser).commitNow();
        idle();
        RecyclerView chooserList = (RecyclerView) findFirstOfType(chooser.getView());
        // Opening the "stickman" pack swaps the list's adapter to ItemsAdapter, and the wait holds
        // until that swap has happened.
        scrollTo(chooserList, "stickman").performClick();
        waitFor(() -> chooserList.getAdapter() instanceof ItemsAdapter);
        idle();
        // Own items are listed under a folder entry named Manifest.CUSTOM_DIR_NAME.
        scrollTo(chooserList, Manifest.CUSTOM_DIR_NAME).performClick();
        idle();
        scrollTo(chooserList, "longneck").performClick();
        idle();
        Scene scene = SceneManager.getInstance().getCurrentScene();
        // Own items are addressed by full names that start with "@:".
        assertTrue(scene.isItemUsed("@:longneck"));
        Item item = Manifest.getInstance().findItemByFullName("@:longneck");
        // The clip embedded in the editor is recorded in the item read through the manifest.
        assertEquals(Collections.singletonList(clipName), ClipHelper.embeddedClipsNames(item));
    }

    @Test
    public void newItemStartsEmptyAndAnAutosavedItemIsListedAndOpens() throws Exception {
        Intent fromMakeTab = new Intent(RuntimeEnvironment.getApplication(), EditorLandingActivity.class);
        ActivityController<EditorLandingActivity> landingCtl = Robolectric.buildActivity(EditorLandingActivity.class, fromMakeTab).setup().visible();
        EditorLandingActivity landing = landingCtl.get();
        idle();
        // Nothing has been autosaved yet, so the autosaved section starts hidden.
        assertEquals(View.GONE, landing.findViewById(R.id.items_autosaved_container).getVisibility());

        // from scratch: only the base point
        landing.findViewById(R.id.land_editor_new).performClick();
        assertEquals(SkeletonActivity.class.getName(), waitForStart(landing).getComponent().getClassName());
        // A new item holds only the base point.
        assertEquals(1, UnitDrawingScene.getInstance().unit().mPoints.size());

        // a template; asking for a new bone picture autosaves the item before the drawing opens
        findFirst(landing.findViewById(R.id.open_template_frag), R.id.template_icon).performClick();
        Intent toSkeleton = waitForStart(landing);
        landingCtl.pause().stop();
        ActivityController<SkeletonActivity> skeletonCtl = Robolectric.buildActivity(SkeletonActivity.class, toSkeleton).setup().visible();
        SkeletonActivity skeleton = skeletonCtl.get();
        idle();
        // single_btn is the gallery's button for a new picture. Pressing it records an activity
        // start with the action "new_picture" and triggers the autosave whose toast is awaited
        // below.
        waitForView(skeleton.findViewById(R.id.bones_list), R.id.single_btn).performClick();
        assertEquals("new_picture", shadowOf(skeleton).getNextStartedActivity().getAction());
        String autosavedToast = skeleton.getString(R.string.autosaved);
        waitFor(() -> autosavedToast.equals(ShadowToast.getTextOfLatestToast()));
        skeletonCtl.pause().stop().destroy();

        landingCtl.restart().resume();
        idle();
        // After the autosave, the section shows when the landing comes back.
        assertEquals(View.VISIBLE, landing.findViewById(R.id.items_autosaved_container).getVisibility());
        waitForView(landing.findViewById(R.id.open_autosaved_frag), R.id.autosaved_slot).performClick();
        assertEquals(SkeletonActivity.class.getName(), waitForStart(landing).getComponent().getClassName());
        // The autosaved slot reopens the template's seven-point unit.
        assertEquals(7, UnitDrawingScene.getInstance().unit().mPoints.size());
        landingCtl.pause().stop().destroy();
    }

    @Test
    public void itemOfASceneHasItsPicturesEditedAndSavedBackInPlace() throws Exception {
        // an own item of the scene, as the unit properties' "edit" opens it
        File ati = ZipUtils.unpack(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.templates),
                "ab_simple.ati", StickmanApp.CUSTOM_ITEMS_DIR);
        // Reloads the custom pack so the manifest can resolve "@:ab_simple".
        Manifest.getInstance().requestReloadCustomPack().blockingGet();
        Item item = Manifest.getInstance().findItemByFullName("@:ab_simple");
        String path = Manifest.getInstance().itemsRepository().getCustomItemFile(item).getAbsolutePath();
        // Builds the same intent the unit properties' "edit" uses. It is made on the io scheduler
        // and the test blocks until it is ready.
        Intent edit = IntentConnections.itemsEditor(RuntimeEnvironment.getApplication(), "@:ab_simple", path)
                .subscribeOn(Schedulers.io()).blockingGet();

        ActivityController<SkeletonActivity> skeletonCtl = Robolectric.buildActivity(SkeletonActivity.class, edit).setup().visible();
        SkeletonActivity skeleton = skeletonCtl.get();
        idle();
        // Opened this way, the delete-node button is hidden.
        assertEquals(View.INVISIBLE, skeleton.findViewById(R.id.editor_delete_node).getVisibility());
        EditView editView = skeleton.findViewById(R.id.editor_view);
        EditUnit unit = UnitDrawingScene.getInstance().unit();
        float[] headAt = onScreen(editView, unit.findPointById(2));
        // A 60-pixel horizontal drag on the head leaves the neck-to-head distance at 50, within
        // 0.01. In this mode the drag does not change the bone's length.
        drag(editView, headAt[0], headAt[1], headAt[0] + 60, headAt[1]);
        assertEquals(50f, unit.findPointById(1).distance(unit.findPointById(2)), 0.01f);

        // the picture comes back from the drawing screen wider
        View picture = waitForView(skeleton.findViewById(R.id.bones_list), R.id.item_view);
        // There is no new-picture button in this mode, only the existing pictures.
        assertNull(findFirst(skeleton.findViewById(R.id.bones_list), R.id.single_btn));
        picture.performLongClick();
        // The one-element array lets the lambda keep the polled result.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (started[0] = shadowOf(skeleton).getNextStartedActivityForResult()) != null);
        Intent toDrawing = started[0].intent;
        assertEquals("edit_picture", toDrawing.getAction());
        // The picture id travels in the "edge_id" extra; -1 is returned only when the extra is
        // absent.
        long pictureId = toDrawing.getLongExtra("edge_id", -1);
        IBonePictureRepository pictures = UnitDrawingScene.getInstance().bonePictureRepository();
        // Does what the drawing screen would: it loads the front frame, gives it a 90×8 bitmap,
        // and stores the frame under the same id, all on the io scheduler.
        PictureFrame frame = Single.fromCallable(() -> pictures.loadBonePicture(pictureId).blockingGet().frontFrame())
                .subscribeOn(Schedulers.io()).blockingGet();
        frame.mBitmap = Bitmap.createBitmap(90, 8, Bitmap.Config.ARGB_8888);
        Single.fromCallable(() -> pictures.updateFrame(pictureId, frame)).subscribeOn(Schedulers.io()).blockingGet();
        // Hands the edit result to the activity as if the drawing screen had returned the picture
        // id.
        shadowOf(skeleton).receiveResult(toDrawing, Activity.RESULT_OK, new Intent().putExtra("id", pictureId));
        idle();

        skeleton.findViewById(R.id.editor_save_as).performClick();
        // In this mode, saving finishes the activity with a result rather than opening the slots
        // list.
        waitFor(skeleton::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(skeleton).getResultCode());
        assertEquals("ab_simple", shadowOf(skeleton).getResultIntent().getStringExtra(SkeletonActivity.EXTRA_EDITED_ITEM));
        // The new bitmap is read from the same archive that was unpacked, as entry
        // "bm_<id>_state_0.png", so the item was written back in place.
        Bitmap saved = ZipUtils.getBitmap(ati, "bm_" + pictureId + "_state_0.png");
        assertEquals(90, saved.getWidth());
    }

    @Test
    public void saveDialogRefusesTakenAndIllegalNames() throws Exception {
        File taken = ZipUtils.unpack(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.templates),
                "ab_simple.ati", AppStatic.CUSTOM_ITEMS_DIR);
        // The scene is loaded before the activity is built, so the editor opens on this item. The
        // archive also occupies the name "ab_simple" in the own-items directory.
        UnitDrawingScene.getInstance().processLoad(taken).subscribeOn(Schedulers.io()).blockingAwait();
        SkeletonActivity skeleton = Robolectric.buildActivity(SkeletonActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SkeletonActivity.class)).setup().visible().get();
        idle();
        skeleton.findViewById(R.id.editor_save_as).performClick();
        idle();
        SlotsFragment slots = (SlotsFragment) skeleton.getSupportFragmentManager().findFragmentByTag("slots");
        waitForView(slots.getView(), R.id.empty_slot_btn).performClick();
        idle();
        MaterialDialog save = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText name = save.getCustomView().findViewById(R.id.prompt_edit);
        TextView warning = save.getCustomView().findViewById(R.id.warning_save);
        View saveButton = save.getActionButton(DialogAction.POSITIVE);

        // Each setText runs the dialog's name check at once. "ab_simple.ati" already exists, so
        // the name counts as taken.
        name.setText("ab_simple");
        assertFalse(saveButton.isEnabled());
        assertEquals(skeleton.getString(R.string.file_exists), warning.getText().toString());
        // A slash in the name is refused as an illegal symbol.
        name.setText("a/b");
        assertFalse(saveButton.isEnabled());
        assertEquals(skeleton.getString(R.string.illegal_symbols), warning.getText().toString());
        // An empty name only disables the button; the warning text is not checked here.
        name.setText("");
        assertFalse(saveButton.isEnabled());
        name.setText("fresh");
        assertTrue(saveButton.isEnabled());
        // A valid, unused name enables saving and hides the warning.
        assertEquals(View.GONE, warning.getVisibility());
    }

    /** The row of the list that shows the text, scrolling the list as the user would. */
    private static View scrollTo(RecyclerView list, String text) throws Exception {
        // Keeps trying for up to 10 seconds, because rows can arrive from background loads.
        long end = System.currentTimeMillis() + 10000;
        StringBuilder seen = new StringBuilder();
        while (System.currentTimeMillis() < end) {
            // Only the last pass's texts are kept for the failure message.
            seen.setLength(0);
            // The item count is read again on each step, so rows added during the pass are still
            // visited.
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                // Scrolling and then idling makes the layout manager bind row i.
                // findViewByPosition gives null for a row that is not laid out.
                list.scrollToPosition(i);
                idle();
                View row = list.getLayoutManager().findViewByPosition(i);
                if (row != null && findText(row, text) != null) {
                    return row;
                }
                if (row != null) {
                    texts(row, seen);
                }
            }
            // The pause and idle let posted loads reach the adapter before the next pass.
            Thread.sleep(50);
            idle();
        }
        fail(text + " is not listed among " + seen);
        // fail throws, so this return only satisfies the compiler.
        return null;
    }

    /**
     * Depth-first search that returns the first RecyclerView, the root included, or null when the
     * tree has none.
     */
    private static View findFirstOfType(View root) {
        if (root instanceof RecyclerView) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findFirstOfType(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Appends each TextView's text as "[text]" in depth-first order, giving failure messages such
     * as "[stickman][@]".
     */
    private static void texts(View root, StringBuilder out) {
        if (root instanceof TextView) {
            out.append('[').append(((TextView) root).getText()).append(']');
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), out);
            }
        }
    }

    private static View findText(View root, String text) {
        // contentEquals compares against any CharSequence, including styled text, and requires an
        // exact match.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Puts the centre of the unit's bounding box at the centre of the view at scale 1. For
     * example, with a view 1280 wide, a box centre x of 10 and p.x = 30, the x is 30 − 10 + 640 =
     * 660.
     */
    private static float[] onScreen(EditView view, EditPoint p) {
        RectF bounds = null;
        for (EditPoint q : view.unit().mPoints) {
            if (bounds == null) {
                bounds = new RectF(q.x, q.y, q.x, q.y);
            } else {
                bounds.union(q.x, q.y);
            }
        }
        return new float[]{p.x - bounds.centerX() + view.getWidth() / 2f, p.y - bounds.centerY() + view.getHeight() / 2f};
    }

    /**
     * Sends a down event, four moves at quarter steps 10 ms apart, and an up at +60 ms, then runs
     * the main looper. From x 100 to 200 the moves land at 125, 150, 175 and 200. Equal start and
     * end points make it a tap.
     */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++) {
            float x = x0 + (x1 - x0) * i / 4;
            float y = y0 + (y1 - y0) * i / 4;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    /**
     * Polls with MainLooper.waitFor; the array carries the found view out of the lambda.
     */
    private static View waitForView(View root, int id) throws Exception {
        View[] found = new View[1];
        waitFor(() -> (found[0] = findFirst(root, id)) != null);
        return found[0];
    }

    /**
     * Depth-first search by id that checks the root first and returns null when nothing matches.
     */
    private static View findFirst(View root, int id) {
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findFirst(g.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Intent waitForStart(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs posted work that may be the very call that starts the activity.
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop after about 10 seconds.
                fail("nothing started");
            }
            Thread.sleep(20);
        }
    }
}
