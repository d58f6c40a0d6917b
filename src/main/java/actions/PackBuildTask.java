/*
 * Turns the wizard's state into a finished pack. The constructor copies every input out of the
 * wizard's widgets and collections, so it must run on the main thread. call() only reads those
 * copies plus the wizard's directories, name pattern and assets, so it can run on a background
 * thread. It rejects bad input with IllegalStateException before any file work. It then hands
 * items, directory map, meta, logo, key, fonts and backgrounds to a PackBuilder and returns what
 * its build gives.
 */
package actions;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;

import com.lansatro.commons.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.packcreator.PackBuilder;
import ru.prinoto.stickman.features.packcreator.PackWizard;
import ru.prinoto.stickman.units.manifest.pack.PackMeta;
import strings.Strings;

/**
 * Builds the pack the wizard describes (kind 10): its items with their directories, logo, meta,
 * chosen fonts and backgrounds, protected by the key when one is given. The wizard's fields are
 * read when the task is made, on the main thread; call() runs in the background and gives the
 * .atp file and its password (empty without a key).
 */
public class PackBuildTask implements Callable<Pair<File, String>> {

    /**
     * Still needed by call() for the name pattern, the temp and output directories and the assets.
     */
    private final PackWizard mWizard;
    private final String mKey;
    private final String mName;
    private final String mHumanName;
    private final String mVersion;
    private final String mAuthor;
    private final boolean mEditable;
    private final boolean mNewPack;
    private final Bitmap mLogo;
    /**
     * Snapshot of the slot files; it is empty when the wizard has no slots fragment, and call()
     * then rejects the build as "No items".
     */
    private final List<File> mItems;
    /**
     * This map and the two lists below are copies, so later edits in the wizard do not change a
     * build already under way.
     */
    private final Map<String, String> mItemSets;
    private final List<String> mFonts;
    private final List<String> mBackgrounds;

    @SuppressWarnings("unchecked")
    public PackBuildTask(int kind, PackWizard wizard, String key) {
        mWizard = wizard;
        mKey = key;
        mName = wizard.nameEdit.getText().toString();
        mHumanName = wizard.humanNameEdit.getText().toString().trim();
        mVersion = wizard.versionEdit.getText().toString();
        mAuthor = wizard.authorEdit.getText().toString().trim();
        mEditable = wizard.allowEditItems.isChecked();
        // A pack the wizard has no name for yet is new, and only new packs have their system name
        // checked.
        mNewPack = wizard.packName == null;
        mLogo = wizard.logoBitmap;
        mItems = wizard.slotsFragment == null ? new ArrayList<>() : wizard.slotsFragment.getAllFiles();
        mItemSets = new HashMap<>(wizard.itemSets);
        mFonts = new ArrayList<>(wizard.fontNames);
        mBackgrounds = new ArrayList<>(wizard.backgroundNames);
    }

    @Override
    public Pair<File, String> call() throws Exception {
        int version;
        try {
            // Non-numeric input such as "1.2" fails here; "0" parses but is rejected below, so
            // only whole numbers of 1 or more pass.
            version = Integer.parseInt(mVersion);
        } catch (NumberFormatException nfe) {
            throw new IllegalStateException("Illegal version code");
        }
        if (version < 1) {
            throw new IllegalStateException("Illegal version code");
        }
        // The name rule is skipped for an existing pack; for a new one, a name that matches the
        // pattern but has 21 or more characters still fails.
        if (mNewPack && (!mWizard.namePattern.matcher(mName).matches() || mName.length() > 20)) {
            throw new IllegalStateException("Illegal pack name. Should be in format \"lala.test\"");
        }
        if (mLogo == null) {
            throw new IllegalStateException("Poster is missing");
        }
        if (mItems.isEmpty()) {
            throw new IllegalStateException("No items");
        }

        PackMeta meta = new PackMeta();
        meta.mSysName = mName;
        // A blank human name falls back to the system name, and a blank author to the literal
        // "<author>".
        meta.mHumanName = TextUtils.isEmpty(mHumanName) ? mName : mHumanName;
        meta.mAuthor = TextUtils.isEmpty(mAuthor) ? "<author>" : mAuthor;
        meta.version = version;
        meta.editableItems = mEditable;

        PackBuilder pb = new PackBuilder(mWizard.tempDir, mWizard.createDir);
        pb.addItems(mItems);
        pb.setItemSets(mItemSets);
        pb.setMeta(meta);
        pb.setLogo(mLogo);
        pb.setKey(mKey);
        // fontFiles may copy bundled fonts into the temp directory here, before build runs.
        pb.addFiles("fonts", fontFiles());
        pb.addFiles("bgs", backgroundFiles());
        return pb.build();
    }

    /**
     * Installed font files, else the bundled font of that name copied out of the assets; names
     * with neither (such as "default") are left out.
     */
    private List<File> fontFiles() throws IOException {
        List<File> files = new ArrayList<>();
        // The names of the bundled fonts are listed once and reused for every chosen font.
        List<String> assets = Arrays.asList(mWizard.getAssets().list("fonts"));
        for (String name : mFonts) {
            File found = null;
            // The found == null tests make the first hit win, in this order: installed .ttf,
            // installed .otf, bundled .ttf, bundled .otf. A bundled font is copied only when no
            // installed file of that name exists.
            for (String ext : new String[]{".ttf", ".otf"}) {
                File installed = new File(StickmanApp.fontsDir, Strings.withSuffix(name, ext));
                if (found == null && installed.exists()) {
                    found = installed;
                }
            }
            for (String ext : new String[]{".ttf", ".otf"}) {
                String asset = Strings.withSuffix(name, ext);
                if (found == null && assets.contains(asset)) {
                    // The bundled font is copied under the temp directory so it can be passed on
                    // as a plain File, like the installed ones.
                    found = new File(mWizard.tempDir, "fonts/" + asset);
                    IOUtils.copyFromAssets(mWizard.getAssets(), "fonts/" + asset, found.getAbsolutePath());
                }
            }
            if (found != null) {
                files.add(found);
            }
        }
        return files;
    }

    private List<File> backgroundFiles() {
        List<File> files = new ArrayList<>();
        for (String name : mBackgrounds) {
            // Backgrounds are looked up only as .zip files in the app's backgrounds directory;
            // missing ones are dropped silently, so the list may be shorter than the chosen names.
            File file = new File(StickmanApp.backgroundsDir, Strings.withSuffix(name, ".zip"));
            if (file.exists()) {
                files.add(file);
            }
        }
        return files;
    }
}
