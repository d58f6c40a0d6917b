/*
 * Scans the read-only items directory for the item files of packs passed in as missing. It turns
 * each file into an orphan external item and hands the whole set to the manifest in one call.
 * call() runs readOrphanItems, passes the result to Manifest.onOrphanExternalItemsUpdated and
 * returns how many items were built.
 */
package ru.prinoto.stickman.units.manifest;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import ru.prinoto.stickman.StickmanApp;

public class ReloadOrphansTask implements Callable<Integer> {

    private final String TAG = "reloadOrphansTask";

    private Collection<String> mMissingPacks;

    private Manifest mManifest;

    public ReloadOrphansTask(Manifest manifest, Collection<String> names) {
        // Copying the names into a HashSet means a pack name passed twice is scanned only once.
        mMissingPacks = new HashSet<>(names);
        mManifest = manifest;
    }

    private Item createOrphanItem(String name, File file) {
        Item i = new Item();
        i.mType = Item.TYPE.EXTERNAL;
        i.mOrphan = true;
        i.mPackName = name;
        // The system name is the file name with ".ati" removed, so "robot.ati" gives "robot"; the
        // human name starts as the same string.
        i.mSystemName = file.getName().replace(".ati", "");
        i.mHumanName = i.mSystemName;
        i.setFullName();
        ManifestHelper.readMeta(i);
        return i;
    }

    @Override
    public Integer call() {
        Set<Item> items = readOrphanItems(mMissingPacks);

        mManifest.onOrphanExternalItemsUpdated(items);
        return items.size();
    }

    @Override
    public String toString() {
        return TAG;
    }

    /**
     * Reads the items of the given missing packs from the read-only items dir as orphans
     */
    Set<Item> readOrphanItems(Collection<String> missingPacks) {
        Set<Item> items = new HashSet<>();
        for (String name : missingPacks) {
            File customItemsDir = new File(StickmanApp.getCustomROItemsDir().getAbsolutePath() + "/" + name + "/items/");
            File[] files = customItemsDir.listFiles((dir, name1) -> name1.endsWith(".ati"));

            // listFiles returns null when the pack has no items directory, so such a pack adds
            // nothing.
            if (files == null) {
                continue;
            }
            for (File file : files) {
                try {
                    // A file that fails to become an item is printed and skipped, and the
                    // remaining files are still read.
                    items.add(createOrphanItem(name, file));
                } catch (Exception ex) {ex.printStackTrace();}
            }
        }

        return items;
    }
}
