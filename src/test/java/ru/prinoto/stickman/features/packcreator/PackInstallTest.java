/*
 * Robolectric tests of item packs, from building them to installing and sharing them. Setup resets
 * the file provider, grants both storage permissions, waits for the manifest and keeps the
 * external storage root in mSd. Helpers write custom items, open the item settings screen and
 * build a pack with PackBuilder. One test makes a pack in CreatePackActivity and installs it
 * through EntryActivity, both at first and again after its source items and the pack are deleted.
 * Another installs packs picked in the file picker, where the key decides acceptance. A third
 * shares an installed pack through the file provider. Installation ends asynchronously, so most
 * checks poll with until.
 */
package ru.prinoto.stickman.features.packcreator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.prinoto.stickman.EntryActivityTest.makeItem;
import static ru.prinoto.stickman.EntryActivityTest.until;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.provider.OpenableColumns;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lansatro.animation2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import ru.prinoto.stickman.host.FreshProcess;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.prinoto.stickman.EntryActivity;
import ru.prinoto.stickman.EntryActivityTest;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.editor.widgets.itemchooser.ItemChooserFragment;
import ru.prinoto.stickman.features.settings.ItemSettingsFragment;
import ru.prinoto.stickman.features.settings.Settings;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.units.manifest.pack.PackMeta;
import ru.prinoto.stickman.units.manifest.pack.UserDefinedPack;
import ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity;

/** Item packs: made in CreatePackActivity or by PackBuilder, installed through EntryActivity and the file picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PackInstallTest {

    /**
     * External storage root where pack sources, the logo PNG and built packs are written; set
     * again in each setUp.
     */
    private File mSd;

    @Before
    public void setUp() throws Exception {
        // File provider state is reset for each test; the sharing test queries a content URI
        // served by it.
        FreshProcess.resetFileProvider();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        // Item lookups and reloads below start only after the manifest has finished its pending
        // tasks.
        Manifest.getInstance().onAllTasksCompleted().blockingAwait();
        mSd = Environment.getExternalStorageDirectory();
    }

    /**
     * Writes name.ati into the custom items dir and blocks until the custom pack reloads, so
     * "@:name" resolves as soon as this returns.
     */
    private File customItem(String name) throws Exception {
        File ati = makeItem(new File(StickmanApp.getCustomItemsDir(), name + ".ati"), name);
        Manifest.getInstance().requestReloadCustomPack().blockingGet();
        return ati;
    }

    /** Item settings, as the settings screen opens them. */
    private static Settings itemSettings() {
        // The "sub_items" extra opens the items sub-screen, whose contentFragment the tests cast
        // to ItemSettingsFragment.
        Intent sub = new Intent(RuntimeEnvironment.getApplication(), Settings.class).putExtra("sub_items", true);
        return Robolectric.buildActivity(Settings.class, sub).setup().get();
    }

    /**
     * Builds a pack from fresh items. For example, buildPack("locked.pack", id, "cat") writes
     * mSd/src_locked.pack/cat.ati, sets version 1, an 8x8 blank logo and the given key (null gives
     * an unprotected pack), and returns the first element of build()'s pair, the pack file that
     * the picker later lists as locked.pack.atp.
     */
    private File buildPack(String sysName, String key, String... items) throws Exception {
        File src = new File(mSd, "src_" + sysName);
        src.mkdirs();
        File[] files = new File[items.length];
        for (int i = 0; i < items.length; i++) {
            files[i] = makeItem(new File(src, items[i] + ".ati"), items[i]);
        }
        PackMeta meta = new PackMeta();
        meta.mSysName = sysName;
        meta.version = 1;
        PackBuilder pb = new PackBuilder(src, mSd);
        pb.addItems(Arrays.asList(files));
        pb.setMeta(meta);
        pb.setLogo(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        pb.setKey(key);
        return pb.build().first;
    }

    @Test
    public void packMadeInItemSettingsInstallsAndInstallsAgainAfterItsItemsAreDeleted() throws Exception {
        customItem("hero");
        customItem("dog");
        // With both custom items in the user-defined pack, the create_pack entry is expected to be
        // enabled.
        UserDefinedPack.addItemToUDF("@:hero");
        UserDefinedPack.addItemToUDF("@:dog");

        Settings settings = itemSettings();
        Preference create = ((ItemSettingsFragment) settings.contentFragment).findPreference("create_pack");
        assertTrue(create.isEnabled());
        // The preference's click listener is called directly instead of clicking its view; the
        // activity it starts is read from the shadow.
        create.getOnPreferenceClickListener().onPreferenceClick(create);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(CreatePackActivity.class.getName(), next.getComponent().getClassName());

        CreatePackActivity creator = Robolectric.buildActivity(CreatePackActivity.class, next).setup().visible().get();
        // The creator's item list fragment must be in its container before the fields are filled.
        until(() -> creator.getSupportFragmentManager().findFragmentById(R.id.pack_creator_list_cont) != null);
        ((EditText) creator.findViewById(R.id.pack_creator_name)).setText("my.heroes");
        ((EditText) creator.findViewById(R.id.pack_creator_version)).setText("2");

        // The logo tap starts an ACTION_PICK for a result; the test answers it with a file URI to
        // a 37x37 PNG written on external storage.
        creator.findViewById(R.id.pack_creator_logo).performClick();
        Intent pick = shadowOf(creator).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = new File(mSd, "logo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(37, 37, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(creator).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ImageView logo = creator.findViewById(R.id.pack_creator_logo);
        // The width of 37 tells the picked image apart from any default drawable in the logo view.
        until(() -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 37);

        creator.findViewById(R.id.pack_creator_apply).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog ready = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The pack file name comes from the name field: "my.heroes" gives my.heroes.atp.
        assertEquals("Pack my.heroes.atp is ready. Install it?", ready.getContentView().getText().toString());
        // Confirming starts EntryActivity with the pack file as the intent data, whose path is
        // checked next.
        ready.getActionButton(DialogAction.POSITIVE).performClick();
        Intent install = shadowOf(creator).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), install.getComponent().getClassName());
        File atp = new File(install.getData().getPath());
        assertEquals("my.heroes.atp", atp.getName());

        // Building EntryActivity with that intent installs the pack; the items show up under the
        // pack's name instead of "@:".
        Robolectric.buildActivity(EntryActivity.class, install).setup();
        until(() -> Manifest.getInstance().findItemByFullName("my.heroes:dog") != null);
        assertNotNull(Manifest.getInstance().findItemByFullName("my.heroes:hero"));
        // Exactly the two chosen items are in the installed pack.
        assertEquals(2, com.google.common.collect.Iterables.size(Manifest.getInstance().getPack("my.heroes").items()));

        // the source items and the pack are deleted; the pack file installs them again
        for (String name : new String[]{"@:hero", "@:dog"}) {
            // Both custom items are deleted by full name, and then the installed pack; the checks
            // confirm the source .ati file and both names are gone.
            Manifest.getInstance().requestDeletingItem(Manifest.getInstance().findItemByFullName(name), false).blockingGet();
        }
        Manifest.getInstance().requestDeletingPack("my.heroes").blockingGet();
        assertFalse(new File(StickmanApp.getCustomItemsDir(), "hero.ati").exists());
        assertNull(Manifest.getInstance().findItemByFullName("@:hero"));
        assertNull(Manifest.getInstance().getPack("my.heroes"));

        // Opening the same file again reinstalls both items, so the pack file holds everything it
        // needs without its deleted sources.
        EntryActivityTest.open(atp);
        until(() -> Manifest.getInstance().getPack("my.heroes") != null);
        assertNotNull(Manifest.getInstance().findItemByFullName("my.heroes:hero"));
        assertNotNull(Manifest.getInstance().findItemByFullName("my.heroes:dog"));
    }

    @Test
    public void filePickerInstallsPasswordPackForThisDeviceAndRefusesAWrongPasswordOrFile() throws Exception {
        // Three candidates: a pack keyed to this device's id, one keyed to another value, and a
        // file that is not a zip.
        buildPack("locked.pack", StickmanApp.sAndroidId, "cat");
        buildPack("other.pack", "someone-else", "cow");
        try (FileOutputStream out = new FileOutputStream(new File(mSd, "junk.atp"))) {
            out.write("not a zip".getBytes());
        }

        Settings settings = itemSettings();
        Preference fromSd = ((ItemSettingsFragment) settings.contentFragment).findPreference("openFromSD");
        // The openFromSD entry starts ExFilePickerActivity, whose grid lists the files on external
        // storage that the click helper matches by name.
        fromSd.getOnPreferenceClickListener().onPreferenceClick(fromSd);
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(ExFilePickerActivity.class.getName(), open.getComponent().getClassName());
        ExFilePickerActivity picker = Robolectric.buildActivity(ExFilePickerActivity.class, open).setup().visible().get();
        GridView grid = picker.findViewById(R.id.gridview);

        click(grid, "locked.pack.atp");
        until(() -> Manifest.getInstance().findItemByFullName("locked.pack:cat") != null);
        // The success toast carries the pack name and its item count, 1 here.
        assertEquals(String.format(picker.getString(R.string.installed_pack_msg), "locked.pack", 1),
                ShadowToast.getTextOfLatestToast());

        click(grid, "other.pack.atp");
        // A pack keyed for another device gives a "Wrong password" toast and installs nothing.
        until(() -> "Wrong password".contentEquals(ShadowToast.getTextOfLatestToast()));
        assertNull(Manifest.getInstance().getPack("other.pack"));

        click(grid, "junk.atp");
        // The broken file is reported by the time the click returns, so the toast is read without
        // waiting; its text is cannot_open_file followed by the file name.
        assertEquals(picker.getString(R.string.cannot_open_file) + "junk.atp", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installedPackIsSharedFromThePacksListThroughTheFileProvider() throws Exception {
        // A null key builds an unprotected pack.
        File atp = buildPack("shared.pack", null, "fox");
        EntryActivityTest.open(atp);
        until(() -> Manifest.getInstance().getPack("shared.pack") != null);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get();
        ItemChooserFragment chooser = new ItemChooserFragment();
        // commitNow attaches the fragment synchronously, so showPacksList can be called on the
        // next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chooser).commitNow();
        chooser.showPacksList();
        // The packs list is the first child of item_chooser_cont_items.
        RecyclerView list = (RecyclerView) ((ViewGroup) host.findViewById(R.id.item_chooser_cont_items)).getChildAt(0);
        View[] row = new View[1];
        // A RecyclerView creates row views only when it is measured and laid out, so each poll
        // forces a 480x2000 layout and then scans the rows' text; the one-element array carries
        // the matching row out of the lambda.
        until(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.pack_chooser_elem_text);
                if ("shared.pack".contentEquals(text.getText())) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });

        // ContextMenuBuilder is a hidden framework class reached by reflection; it gives a real
        // menu that the row can fill and that can run an item's action.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(host);
        row[0].createContextMenu(menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            if (host.getString(R.string.share).contentEquals(menu.getItem(i).getTitle())) {
                share = menu.getItem(i);
            }
        }
        assertNotNull("a pack with its source file offers sharing", share);
        // Running the share entry starts a chooser that wraps an ACTION_SEND intent.
        menu.performIdentifierAction(share.getItemId(), 0);

        Intent chooserIntent = shadowOf(host).getNextStartedActivity();
        Intent send = chooserIntent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lansatro.animation2.fileprovider", stream.getAuthority());
        // Querying the shared URI must return the pack's file name and exactly the built file's
        // size, which ties the URI to that file.
        try (Cursor c = host.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("shared.pack.atp", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(atp.length(), c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    /**
     * Finds the picker entry whose file name matches and clicks it, using its position as the id;
     * the test fails when no entry has that name.
     */
    private static void click(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((File) grid.getAdapter().getItem(i)).getName().equals(name)) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        fail("no " + name + " in the picker");
    }
}
