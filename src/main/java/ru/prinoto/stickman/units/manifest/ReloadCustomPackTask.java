/*
 * Rescans custom item archives and installs them as the custom items pack. call reuses the pack
 * already in the manifest or creates one. updateCustomPack fills it from the writable and
 * read-only custom directories and passes it to Manifest.onPackUpdated, and a ManifestUpdateEvent
 * is posted afterwards.
 */
package ru.prinoto.stickman.units.manifest;

import io.reactivex.Observable;

import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.manifest.pack.Pack;

public class ReloadCustomPackTask implements Callable<Pack> {

    private final String TAG = "reloadCustomTask";

    private Manifest mManifest;

    public ReloadCustomPackTask(Manifest manifest) {
        mManifest = manifest;
    }

    private void updateCustomPack(@Nonnull final Pack customPack) {
        Set<Item> uniqueItems = new HashSet<>();
        // Accepts .ati archives and skips names starting with "~".
        FilenameFilter filter = (file, s) -> s.endsWith(".ati") && !s.startsWith("~");
        // The writable directory is read first, then the read-only one. A name present in both
        // gives one item, because the set compares full names: "tree.ati" in both yields a single
        // "@:tree" that is not read-only.
        var disposable = Observable.fromArray(StickmanApp.getCustomItemsDir().list(filter))
                .concatWith(
                        Observable.fromArray(StickmanApp.getCustomROItemsDir().list(filter))
                )
                .map(name -> ManifestHelper.createCustomItem(name.replace(".ati", "")))
                .subscribe(uniqueItems::add, Throwable::printStackTrace);
        // The source is a plain array read on this thread, so the stream has already finished
        // here.
        disposable.dispose();
        Map<String, Dir> customDir = new HashMap<>();
        customDir.put(Manifest.CUSTOM_DIR_NAME, new Dir(Manifest.CUSTOM_DIR_NAME));
        customPack.fold(uniqueItems, customDir);
        mManifest.onPackUpdated(Manifest.PACK_CUSTOM_ITEMS, customPack);
    }

    @Override
    public Pack call() {
        long t = System.currentTimeMillis();

        // Reuses the pack object already stored in the manifest, if there is one.
        Pack pack = mManifest.getPack(Manifest.PACK_CUSTOM_ITEMS);
        if (pack == null) {
            pack = new Pack(Manifest.PACK_CUSTOM_ITEMS, true);
        }

        updateCustomPack(pack);

        EventBus.getDefault().post(new ManifestUpdateEvent());

        return pack;
    }

    @Override
    public String toString() {
        return TAG;
    }
}
