/*
 * Reloads one external pack into the manifest, then posts a ManifestUpdateEvent on the default
 * EventBus so listeners can refresh. call() returns the manifest's pack count after the reload.
 */
package ru.prinoto.stickman.units.manifest;

import android.util.Log;
import android.util.Pair;

import io.reactivex.Observable;

import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.units.manifest.pack.Pack;

public class ReloadPackTask implements Callable<Integer> {

    private final String TAG = "reloadTask";

    private Manifest mManifest;
    private String mPackName;


    public ReloadPackTask(@Nonnull Manifest manifest, String packname) {
        mManifest = manifest;
        mPackName = packname;
    }

    private int doReloadPack(String packName) {
        // No scheduler is set, so the pack is obtained and passed to onPackUpdated synchronously
        // before dispose. A failure while obtaining it is only logged, and the pack count is still
        // returned.
        Observable.fromCallable(()-> ManifestHelper.obtainExternalPack(packName))
                .map(p -> new Pair<>(p.mName, p))
                .subscribe(pack-> mManifest.onPackUpdated((String) pack.first, (Pack) pack.second),
                e -> Log.e(TAG, "manifest", e)).dispose();

        int packsSize = mManifest.getPacks().size();
        return packsSize;
    }

    @Override
    public Integer call() {
        long startTime = System.currentTimeMillis();
        int packsSize = doReloadPack(mPackName);

        EventBus.getDefault().post(new ManifestUpdateEvent());

        return packsSize;
    }

    @Override
    public String toString() {
        return TAG;
    }

}
