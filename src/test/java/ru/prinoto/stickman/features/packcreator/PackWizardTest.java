/*
 * Robolectric tests of the six-step PackWizard. The first test puts two custom items in the
 * user-defined pack and saves a logo in the image library. It walks the steps, moving hero into a
 * directory and deleting dog, and checks that creating without a logo is refused. It then picks
 * the logo and installs with a long press and this device's id as the key. The checks cover the
 * installed items, the manifest's set attribute, the encrypted pack file and a reinstall from that
 * file. The second test installs a pack of version 3, opens it in the wizard and installs it as
 * version 4 with its item set kept. The row and contextMenu helpers find and act on rows of the
 * slots list.
 */
package ru.prinoto.stickman.features.packcreator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.prinoto.stickman.EntryActivityTest.makeItem;
import static ru.prinoto.stickman.EntryActivityTest.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.Zip4JTools;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import assetlib.ImageFiles;
import ru.prinoto.stickman.EntryActivity;
import ru.prinoto.stickman.EntryActivityTest;
import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.assetslibrary.AssetsLibraryActivity;
import ru.prinoto.stickman.host.FreshProcess;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.units.manifest.pack.UserDefinedPack;

/** The six-step pack wizard: the user's custom items into a key-protected pack that installs again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PackWizardTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts with a reset file provider, both storage permissions and a settled
        // manifest.
        FreshProcess.resetFileProvider();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        Manifest.getInstance().onAllTasksCompleted().blockingAwait();
    }

    @Test
    public void sixStepsMakeAProtectedPackOfTheChosenItemThatInstallsAgain() throws Exception {
        for (String name : new String[]{"hero", "dog"}) {
            makeItem(new File(StickmanApp.getCustomItemsDir(), name + ".ati"), name);
            // The reload runs before addItemToUDF so that "@:name" resolves when it is added.
            Manifest.getInstance().requestReloadCustomPack().blockingGet();
            UserDefinedPack.addItemToUDF("@:" + name);
        }
        // ImageFiles.save returns the id later passed back as "result_image_id"; the 29 px width
        // lets the logo check recognise this image.
        String logoId = ImageFiles.save(Bitmap.createBitmap(29, 29, Bitmap.Config.ARGB_8888));

        PackWizard wizard = Robolectric.buildActivity(PackWizard.class).setup().visible().get();
        // The slots list fills asynchronously; both rows must exist before the steps start.
        until(() -> row(wizard, "hero") != null && row(wizard, "dog") != null);

        // 1 basic
        ((EditText) wizard.findViewById(R.id.pack_wizard_name)).setText("wiz.heroes");
        ((EditText) wizard.findViewById(R.id.pack_wizard_version)).setText("1");

        // 2 items: hero goes into the directory "heroes", dog is deleted
        wizard.findViewById(R.id.step_items).performClick();
        // Tapping a step header shows that step's content section.
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.step_items_content).getVisibility());
        contextMenu(wizard, "hero", wizard.getString(R.string.to_dir));
        MaterialDialog assign = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The "to_dir" dialog's custom view is a LinearLayout whose first child is the EditText
        // for the directory name.
        EditText dir = (EditText) ((LinearLayout) assign.getCustomView()).getChildAt(0);
        dir.setText("heroes");
        assign.getActionButton(DialogAction.POSITIVE).performClick();
        // Deleting dog removes its row while hero's row stays.
        contextMenu(wizard, "dog", wizard.getString(R.string.delete));
        until(() -> row(wizard, "dog") == null);
        assertNotNull(row(wizard, "hero"));

        // 3 fonts, 4 backgrounds, 5 advanced
        wizard.findViewById(R.id.step_fonts).performClick();
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.step_fonts_content).getVisibility());
        wizard.findViewById(R.id.step_backgrounds).performClick();
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.step_backgrounds_content).getVisibility());
        wizard.findViewById(R.id.step_advanced).performClick();
        ((EditText) wizard.findViewById(R.id.pack_wizard_author)).setText("Tester");

        // 6 create: refused without a logo
        wizard.findViewById(R.id.step_create).performClick();
        // A plain click without a logo shows "Poster is missing", and the button stays enabled so
        // the user can try again.
        wizard.findViewById(R.id.pack_wizard_install_btn).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "Poster is missing".contentEquals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText()));
        assertTrue(wizard.findViewById(R.id.pack_wizard_install_btn).isEnabled());

        // the logo from the image library
        wizard.findViewById(R.id.step_basic).performClick();
        wizard.findViewById(R.id.pack_wizard_logo).performClick();
        Intent pick = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(AssetsLibraryActivity.class.getName(), pick.getComponent().getClassName());
        // The library's result hands back the saved image id under "result_image_id", and the
        // wizard loads that image into the logo view.
        shadowOf(wizard).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("result_image_id", logoId));
        ImageView logo = wizard.findViewById(R.id.pack_wizard_logo);
        until(() -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 29);

        // a long press on install asks for the key: this device's id
        wizard.findViewById(R.id.step_create).performClick();
        // A long press, unlike a plain click, asks for a key; the key dialog's custom view is the
        // EditText itself.
        wizard.findViewById(R.id.pack_wizard_install_btn).performLongClick();
        MaterialDialog key = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) key.getCustomView()).setText(StickmanApp.sAndroidId);
        key.getActionButton(DialogAction.POSITIVE).performClick();
        // Only hero is installed, because dog was deleted in step 2; the wizard finishes after
        // installing.
        until(() -> Manifest.getInstance().findItemByFullName("wiz.heroes:hero") != null);
        assertNull(Manifest.getInstance().findItemByFullName("wiz.heroes:dog"));
        assertTrue(wizard.isFinishing());
        // The installed pack's manifest is read as UTF-8 and must carry set="heroes", the
        // directory chosen in step 2.
        String manifest = FileUtils.fileAsBAOS(new File(ExternalPack.getPath("wiz.heroes", ExternalPack.ASSET.MANIFEST))).toString("UTF-8");
        assertTrue(manifest, manifest.contains("set=\"heroes\""));

        // the pack file is protected, and installs again with the key's password
        File atp = new File(wizard.getFilesDir(), "create_pack/wiz.heroes.atp");
        assertTrue(Zip4JTools.isEncrypted(atp.getAbsolutePath()));
        Manifest.getInstance().requestDeletingPack("wiz.heroes").blockingGet();
        assertNull(Manifest.getInstance().getPack("wiz.heroes"));
        // After the pack is deleted, the password PackBuilder.makePassword derives from the same
        // device id opens the file and restores hero.
        EntryActivity.processEncryptedPack(RuntimeEnvironment.getApplication(), atp, PackBuilder.makePassword(StickmanApp.sAndroidId));
        until(() -> Manifest.getInstance().findItemByFullName("wiz.heroes:hero") != null);
    }

    @Test
    public void anInstalledPackOpensForEditingAndInstallsAsTheNextVersionKeepingItsDirectories() throws Exception {
        // The source pack is built in the cache dir as version 3, with setItemSets putting cat.ati
        // in the set "pets".
        File src = new File(RuntimeEnvironment.getApplication().getCacheDir(), "src_edit");
        src.mkdirs();
        File cat = makeItem(new File(src, "cat.ati"), "cat");
        PackBuilder pb = new PackBuilder(src, RuntimeEnvironment.getApplication().getCacheDir());
        pb.addItems(java.util.Collections.singletonList(cat));
        pb.setItemSets(java.util.Collections.singletonMap("cat.ati", "pets"));
        ru.prinoto.stickman.units.manifest.pack.PackMeta meta = new ru.prinoto.stickman.units.manifest.pack.PackMeta();
        meta.mSysName = "edit.pack";
        meta.version = 3;
        pb.setMeta(meta);
        pb.setLogo(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        EntryActivityTest.open(pb.build().first);
        until(() -> Manifest.getInstance().getPack("edit.pack") != null);

        // The "pack_name" extra opens the wizard on an installed pack instead of an empty one.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), PackWizard.class).putExtra("pack_name", "edit.pack");
        PackWizard wizard = Robolectric.buildActivity(PackWizard.class, edit).setup().visible().get();
        until(() -> row(wizard, "cat") != null);
        EditText name = wizard.findViewById(R.id.pack_wizard_name);
        assertEquals("edit.pack", name.getText().toString());
        // When an installed pack is edited, its name is locked and the version is raised by one: 3
        // becomes "4".
        assertFalse(name.isEnabled());
        assertEquals("4", ((EditText) wizard.findViewById(R.id.pack_wizard_version)).getText().toString());

        wizard.findViewById(R.id.step_create).performClick();
        wizard.findViewById(R.id.pack_wizard_install_btn).performClick();
        // The install intent starts some time after the click; peek leaves it in place so that
        // getNextStartedActivity can take it on the next line.
        until(() -> shadowOf(wizard).peekNextStartedActivity() != null);
        Intent install = shadowOf(wizard).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), install.getComponent().getClassName());
        Robolectric.buildActivity(EntryActivity.class, install).setup();
        // The toast names version 4, which shows the next version was installed.
        String installed = String.format(wizard.getString(R.string.installed_pack_msg), "edit.pack", 4);
        until(() -> installed.contentEquals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNotNull(Manifest.getInstance().findItemByFullName("edit.pack:cat"));
        String manifest = FileUtils.fileAsBAOS(new File(ExternalPack.getPath("edit.pack", ExternalPack.ASSET.MANIFEST))).toString("UTF-8");
        // The item set "pets" from the original build survives the edit and reinstall.
        assertTrue(manifest, manifest.contains("set=\"pets\""));
    }

    /** The slots list row showing the item, or null. */
    private static View row(PackWizard wizard, String label) {
        ViewGroup cont = wizard.findViewById(R.id.rv_container);
        if (cont == null || cont.getChildCount() == 0) {
            return null;
        }
        RecyclerView list = (RecyclerView) cont.getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.saved_label);
            if (text != null && label.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the row's menu button and the menu entry with that title. */
    private static void contextMenu(PackWizard wizard, String label, String entry) throws Exception {
        row(wizard, label).findViewById(R.id.item_more).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (entry.contentEquals(String.valueOf(menu.getAdapter().getItem(i)))) {
                menu.performItemClick(null, i, i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no " + entry + " for " + label);
    }
}
