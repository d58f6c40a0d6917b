/*
 * Runs a local backup end to end from the settings screen. chooseInSettings opens Settings, clicks
 * the local backup preference and a button of its dialog, and returns the ExFilePickerActivity
 * intent that Settings started. The test builds the picker from that intent, confirms its
 * MaterialDialog, and uses awaitNextDialog to wait for the result dialog, which changes which
 * dialog is the latest. The share test instead runs ShareBackupActivity until it finishes and
 * checks the send intent it started.
 */
package ru.prinoto.stickman.features.backup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lansatro.animation2.R;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import ru.prinoto.stickman.host.FreshProcess;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.prinoto.stickman.SceneLoader;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;
import ru.prinoto.stickman.editor2.skeleton.data.CustomUnitIO;
import ru.prinoto.stickman.features.settings.Settings;
import ru.prinoto.stickman.features.settings.SettingsTest;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity;

/** Local backup from the settings screen: make one, delete the work, restore it. */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {

    @Before
    public void freshFileProvider() throws Exception {
        FreshProcess.resetFileProvider();
    }

    @Test
    public void backupMadeFromSettingsRestoresDeletedScenesAndItem() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // performSave returns the saved scene's path, which is kept to delete the file and later
        // reload it.
        File walk = new File(SceneHelper.performSave(SceneLoader.createOneFrameScene(), "walk", new SceneHelper.SaveConfig()));
        File run = new File(SceneHelper.performSave(SceneLoader.createOneFrameScene(), "run", new SceneHelper.SaveConfig()));
        // the item editor saves off the main thread
        File robot = Single.fromCallable(() -> CustomUnitIO.save(new File(StickmanApp.CUSTOM_ITEMS_DIR, "robot.ati").getAbsolutePath(),
                "robot", "@", null, false, false, UnitDrawingScene.getInstance().assetsRepository()))
                .subscribeOn(Schedulers.io()).blockingGet();

        ExFilePickerActivity maker = Robolectric.buildActivity(ExFilePickerActivity.class, chooseInSettings(R.id.backup_what_create))
                .setup().get();
        idle();
        // The latest dialog is the create confirmation. Its positive button starts the backup,
        // whose result shows up as a new dialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((MaterialDialog) confirm).getActionButton(DialogAction.POSITIVE).performClick();
        Dialog made = awaitNextDialog(confirm);
        File backup = new File(StickmanApp.BACKUP_SAVED_DIR, "BACKUP_2.backup");
        String text = ((MaterialDialog) made).getContentView().getText().toString();
        // The counts must match the two scenes and one item saved above, with no backgrounds.
        assertTrue(text, text.contains(backup.getName()) && text.contains("Scenes: 2, items: 1, backgrounds: 0"));
        made.dismiss();
        idle();
        // Dismissing the result dialog finishes the picker.
        assertTrue(maker.isFinishing());

        // All three files are deleted so that only the restore can bring them back.
        assertTrue(walk.delete() && run.delete() && robot.delete());

        ExFilePickerActivity restorer = Robolectric.buildActivity(ExFilePickerActivity.class, chooseInSettings(R.id.backup_what_restore))
                .setup().get();
        idle();
        GridView grid = restorer.findViewById(R.id.gridview);
        ListAdapter files = grid.getAdapter();
        // The restore picker must list exactly one entry, the backup just made, as a File.
        assertEquals(1, files.getCount());
        assertEquals(backup, files.getItem(0));
        AtomicBoolean savedListRefreshed = new AtomicBoolean();
        // The receiver listens on LocalBroadcastManager for "action_saved" and is registered
        // before the restore so it cannot miss the broadcast.
        LocalBroadcastManager.getInstance(restorer).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                savedListRefreshed.set(true);
            }
        }, new IntentFilter("action_saved"));
        // Clicking the first grid cell opens the restore confirmation, whose positive button
        // starts the restore.
        grid.performItemClick(files.getView(0, null, grid), 0, 0);
        confirm = ShadowDialog.getLatestDialog();
        ((MaterialDialog) confirm).getActionButton(DialogAction.POSITIVE).performClick();
        text = ((MaterialDialog) awaitNextDialog(confirm)).getContentView().getText().toString();
        assertTrue(text, text.contains("Scenes: 2, items: 1"));
        // LocalBroadcastManager delivers through the main looper, so idle must run before the flag
        // is checked.
        idle();
        assertTrue("the saved scenes list is told to refresh", savedListRefreshed.get());

        // Each restored scene loads with its one frame, and the item's metadata can be read from
        // its archive.
        assertEquals(1, SceneLoader.getSceneFromPath(walk.getPath()).getFramesNumber());
        assertEquals(1, SceneLoader.getSceneFromPath(run.getPath()).getFramesNumber());
        assertTrue(CustomUnitIO.loadMetaFromArchive(robot.getPath()).isPresent());
    }

    @Test
    public void shareBackupReplacesOldBackupsAndOffersTheNewOne() throws Exception {
        SceneHelper.performSave(SceneLoader.createOneFrameScene(), "walk", new SceneHelper.SaveConfig());
        // A planted older backup that sharing must remove.
        File old = new File(StickmanApp.backupDirPath, "BACKUP_7.backup");
        assertTrue(old.createNewFile());

        ShareBackupActivity share = Robolectric.buildActivity(ShareBackupActivity.class).setup().get();
        // The share activity finishes itself once its work is done, so the loop polls for that for
        // up to 20 seconds.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!share.isFinishing() && System.nanoTime() < end) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(old.exists());
        File made = new File(StickmanApp.backupDirPath, "BACKUP_1.backup");
        assertTrue(made.length() > 0);
        // The started activity wraps the real send intent in EXTRA_INTENT. The inner ACTION_SEND
        // names the new file as its subject and carries it as a stream extra.
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(made.getName(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Settings, "local backup", then the create or restore button of its dialog: the picker's intent. */
    private static Intent chooseInSettings(int button) {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        idle();
        // Clicking the "local_backup" preference shows a dialog, and the chosen button in it
        // starts the picker.
        SettingsTest.click(settings.contentFragment, "local_backup");
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ExFilePickerActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Dialog awaitNextDialog(Dialog previous) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // Dialogs are compared by identity; a new dialog object means the next step's dialog has
        // appeared.
        while (ShadowDialog.getLatestDialog() == previous && System.nanoTime() < end) {
            Thread.sleep(20);
            idle();
        }
        // Fails when no new dialog came within 20 seconds.
        assertNotSame(previous, ShadowDialog.getLatestDialog());
        return ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
