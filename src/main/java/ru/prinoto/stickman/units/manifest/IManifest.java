package ru.prinoto.stickman.units.manifest;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.units.manifest.pack.Pack;

public interface IManifest {

    Iterable<Item> allItems();

    /**
     * @return Amount of distinct units in all the packs.
     */
    long countItems();

    /**
     * Returns null when no item matches the name.
     */
    Item findItemByFullName(String unitFullName);

    Pack getPack(String packName);

    Collection<Pack> getPacks();

    /**
     * Completes once every task scheduled before this call has finished.
     */
    Completable onAllTasksCompleted();

    /**
     * Replaces all packs and rebuilds the item index from them.
     */
    void onPacksReloaded(@Nonnull Map<String, Pack> packs);

    Single<Collection<Pack>> queryPacks(Query query);

    /**
     * Удалить кастомный юнит
     */
    Single<Boolean> requestDeletingItem(@Nonnull Item item, boolean readOnly);

    /**
     * Удалить пак.
     */
    Single<Integer> requestDeletingPack(String packName);

    /**
     * @return A Single that emits a number of packs loaded
     */
    Single<Integer> requestReload();

    Single<Pack> requestReloadCustomPack();

    /**
     * Run in manifests own thread
     */
    <T> Single<T> schedule(final Callable<T> task);

    /**
     * Выполнить задачу, выдав ее результат после выполнения второй задачи
     */
    <T, E> Single<T> schedule(Callable<T> task, Callable<E> otherTask);

    /**
     * Emits the items matching the given text, computed on the manifest's own thread.
     */
    Single<Collection<Item>> search(String like);
}
