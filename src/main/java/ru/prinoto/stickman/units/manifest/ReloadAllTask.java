/*
 * Rebuilds every pack: native packs from assets, external packs listed by ExternalPack, and the
 * custom pack. It hands them all to Manifest.onPacksReloaded and then posts a ManifestUpdateEvent.
 * A pack that fails to load is reported to the error callback, or printed when there is none, and
 * is left out while the other packs still load. Returns the number of packs the manifest holds
 * afterwards.
 */
package ru.prinoto.stickman.units.manifest;

import com.google.common.collect.FluentIterable;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.units.manifest.pack.Pack;

public class ReloadAllTask implements Callable<Integer> {

    private final String TAG = "reloadAllTask";

    private Manifest mManifest;
    private IErrorCallback onError;

    public ReloadAllTask(@Nonnull Manifest manifest, @Nullable IErrorCallback onError) {
        mManifest = manifest;
        this.onError = onError;
    }

    public ReloadAllTask(@Nonnull Manifest manifest) {
        mManifest = manifest;
    }

    private int doReloadAll() {
        final Consumer<Throwable> onErrorConsumer =
                onError == null ? Throwable::printStackTrace : onError::onError;
        List<Pack> newPacks = new LinkedList<>();
        // onErrorComplete turns one pack's failure into an empty result, so the stream moves on to
        // the next pack.
        var nativeDisposable = SceneManager.getNativePacks()
                .concatMapMaybe(p -> Maybe.fromCallable(() -> ManifestHelper.obtainNativePack(p)).doOnError(onErrorConsumer).onErrorComplete())
                .subscribe(newPacks::add, onErrorConsumer);
        var externalDisposable = Observable.fromIterable(ExternalPack.getPacks())
                .doOnNext(p -> {
                })
                .concatMapMaybe(p -> Maybe.fromCallable(() -> ManifestHelper.obtainExternalPack(p)).doOnError(onErrorConsumer).onErrorComplete())
                .subscribe(newPacks::add, onErrorConsumer);
        // Runs the custom reload on this thread. It also calls onPackUpdated, but onPacksReloaded
        // below replaces all packs anyway.
        var customPack = Single.fromCallable(
                new ReloadCustomPackTask(mManifest)
        ).blockingGet();
        newPacks.add(customPack);

        // uniqueIndex throws IllegalArgumentException when two packs share a name, so names must
        // be distinct across native, external and custom packs.
        var frozen = FluentIterable.from(newPacks).uniqueIndex(Pack::getName);
        mManifest.onPacksReloaded(frozen);
        return mManifest.getPacks().size();
    }

    @Override
    public Integer call() {
        long t = System.currentTimeMillis();
        int result = doReloadAll();
        // Posted after the packs are installed, so listeners see the new state.
        EventBus.getDefault().post(new ManifestUpdateEvent());
        return result;
    }

    @Override
    public String toString() {
        return TAG;
    }
}
