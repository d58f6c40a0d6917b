/*
 * Holds the loaded packs and an index from full name to item, and runs manifest work on its own
 * thread. Reload, delete, query and search calls wrap task objects and pass them to schedule.
 * schedule submits each task at once to a single-thread executor, so tasks run one at a time in
 * submission order, and the returned Single waits for the result on a second single-thread
 * scheduler. The tasks write their results back through onPackUpdated and onPacksReloaded. These
 * replace packs, set full names on items when the user is entitled to all perks, and update the
 * index that findItemByFullName reads first. One instance is created eagerly and reached through
 * getInstance.
 */
package ru.prinoto.stickman.units.manifest;

import android.util.Log;

import com.example.subs3.IPurchases;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.lansatro.animation2.R;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.manifest.data.IItemsRepository;
import ru.prinoto.stickman.units.manifest.data.ItemsRepositoryImpl;
import ru.prinoto.stickman.units.manifest.pack.Pack;

public class Manifest implements IManifest {

    public static final String PACK_COMMON = "common";

    /**
     * Read from app resources when the class is initialized, so the application instance must
     * already exist the first time Manifest is touched.
     */
    public static String CUSTOM_DIR_NAME = StickmanApp.sInstance.getString(R.string.custom);

    /**
     * Created during class initialization after CUSTOM_DIR_NAME, since static fields initialize in
     * textual order.
     */
    private static final Manifest sInstance = new Manifest(new ItemsRepositoryImpl());

    /**
     * Pack name for user custom items; their full names look like "@:cat".
     */
    public static final String PACK_CUSTOM_ITEMS = "@";

    /**
     * the name of pack where the user-defined items are located
     */
    public static final String PACK_USER_DEFINED = "~userpack";

    public static final String QUEUE_TAG = "manif_queue";

    static final String TAG = "manifest";

    private Map<String, Pack> mPacks = new HashMap<String, Pack>();
    /**
     * Looked up first by findItemByFullName. onPackUpdated and onPacksReloaded keep it in step
     * with mPacks, and onOrphanExternalItemsUpdated adds entries to it.
     */
    private Map<String, Item> mAllItems = new HashMap<String, Item>();

    /**
     * A single thread, so submitted tasks run strictly one after another.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * A separate thread for blocking on task futures, so waiting never occupies the task thread.
     */
    private Scheduler mWaiter = Schedulers.from(Executors.newSingleThreadExecutor());

    public static synchronized Manifest getInstance() {
        return sInstance;
    }

    private IItemsRepository mItemsRepo;

    private Manifest(@Nonnull final IItemsRepository itemsRepo) {
        mItemsRepo = itemsRepo;
    }

    /**
     * Setting the full name is what makes Item.isAvailable return true. The pack is looked up by
     * name in mPacks, so it must already be stored there; both callers store packs before
     * unlocking.
     */
    private void doUnlockPack(final String packName) {
        for (Item item : getPack(packName).items()) {
            item.setFullName();
        }
    }

    protected static boolean nonNull(Object o) {
        return o != null;
    }

    @SuppressWarnings("unused")
    private void print() {
        for (String key : mPacks.keySet()) {
            Pack pack = mPacks.get(key);
            Log.d(TAG, " -------- PACK " + pack);
            Iterator iterator = pack.mContent.iterator();
            while (iterator.hasNext()) {
                Log.d(TAG, "item " + ((IItem) iterator.next()).toString());
            }
        }
    }

    private void unlockIfNeeded(final Pack pack) {
        // Only users entitled to all perks get every item of the pack unlocked. Otherwise items
        // keep the full name read from their manifest, which may be null.
        if (StickmanApp.sInstance.getPurchases().isEntitledToBlocking(IPurchases.AVAILABLE_PERKS.ALL)) {
            doUnlockPack(pack.mName);
        }
    }

    @Override
    public Iterable<Item> allItems() {
        // Builds a new set on each call by flattening every pack's items and skipping null map
        // values. The set dedups by Item.equals, which compares full names, so two items with the
        // same full name count once.
        return FluentIterable.from(mPacks.entrySet())
                .transform(Map.Entry::getValue)
                .filter(Manifest::nonNull)
                .transformAndConcat(Pack::items)
                .toSet();
    }

    @Override
    public long countItems() {
        // Counts distinct full names, since allItems has already deduplicated them.
        return FluentIterable.from(allItems()).size();
    }

    @Override
    public synchronized Item findItemByFullName(final String fullname) {
        // Tries the index with the name returned by SceneHelper.removeNumber. On a miss it scans
        // every item for a matching makeFullName, which also finds items missing from the index.
        // Returns null when nothing matches.
        Item result = mAllItems.get(SceneHelper.removeNumber(fullname));
        return result != null ? result
                : Iterables.tryFind(allItems(), new Predicate<Item>() {

                    String pureName = SceneHelper.removeNumber(fullname);

                    @Override
                    public boolean apply(@NullableDecl Item item) {
                        return pureName.equals(item.makeFullName());
                    }
                })
                .orNull();
    }

    @Override
    public Pack getPack(String packName) {
        return mPacks.get(packName);
    }

    @Override
    public Collection<Pack> getPacks() {
        // A live view of the map, so later reloads change what the caller sees.
        return mPacks.values();
    }

    public IItemsRepository itemsRepository() {
        return mItemsRepo;
    }

    @Override
    public Completable onAllTasksCompleted() {
        // The dummy task sits behind everything already queued on the single task thread, so this
        // completes only after those tasks finish.
        return schedule(new DummyTask()).ignoreElement();
    }

    /**
     * Adds or replaces index entries only; the items are not put into any pack, so allItems does
     * not return them.
     */
    synchronized void onOrphanExternalItemsUpdated(final Collection<Item> items) {
        // добавить новые
        for (Item item : items) {
            mAllItems.put(item.makeFullName(), item);
        }
    }

    synchronized void onPackUpdated(@Nonnull final String packName, @Nonnull final Pack pack) {
        // Replaces the pack under that name and drops items of its earlier version from the index.
        final Pack oldPack = mPacks.put(packName, pack);
        if (oldPack != null) {
            for (Item item : oldPack.items()) {
                mAllItems.remove(item.makeFullName());
            }
        }
        // Must follow the put, because doUnlockPack finds the pack through mPacks.
        unlockIfNeeded(pack);

        // добавить новые
        for (Item item : pack.items()) {
            mAllItems.put(item.makeFullName(), item);
        }
    }

    @Override
    public synchronized void onPacksReloaded(@Nonnull final Map<String, Pack> newPacks) {
        // Replaces every pack. The index is then rebuilt from scratch, which also drops entries
        // added by onOrphanExternalItemsUpdated.
        mPacks.clear();
        mPacks.putAll(newPacks);

        for (Pack pack : mPacks.values()) {
            unlockIfNeeded(pack);
        }

        // обновить все предметы
        mAllItems.clear();
        for (Item item : allItems()) {
            mAllItems.put(item.makeFullName(), item);
        }
    }

    @Override
    public Single<Collection<Pack>> queryPacks(final Query query) {
        return schedule(new QueryTask(this, query));
    }

    @Override
    public Single<Boolean> requestDeletingItem(@Nonnull final Item item, final boolean readOnly) {
        // The Boolean arrives only after the custom pack has been reloaded, so subscribers already
        // see the updated pack.
        return schedule(
                new DeleteItemTask(item, readOnly, itemsRepository()),
                new ReloadCustomPackTask(this)
        );
    }

    @Override
    public Single<Integer> requestDeletingPack(final String packName) {
        // The emitted count is the delete task's result, delivered once the full reload of packs
        // and index has finished.
        return schedule(
                new DeletePackTask(packName),
                new ReloadAllTask(this)
        );
    }

    @Override
    public Single<Integer> requestReload() {
        return schedule(new ReloadAllTask(this));
    }

    @Override
    public Single<Pack> requestReloadCustomPack() {
        return schedule(new ReloadCustomPackTask(this));
    }

    /**
     * Run in manifests own thread. The task is submitted right away, the Single waits for its result.
     */
    @Override
    public synchronized <T> Single<T> schedule(final Callable<T> task) {
        // The task is submitted now, not on subscription, so it runs even if nobody subscribes. A
        // failure in the task reaches the subscriber as the ExecutionException thrown by
        // Future.get.
        return Single.fromCallable(mExecutor.submit(task)::get).subscribeOn(mWaiter);
    }

    @Override
    public synchronized <T, E> Single<T> schedule(final Callable<T> task, final Callable<E> otherTask) {

        // task is executed first, its result is emitted after otherTask is executed
        var future = mExecutor.submit(task);
        // Both submissions happen inside this synchronized method, and every schedule overload is
        // synchronized, so no other scheduled task can land between them.
        var otherFuture = mExecutor.submit(otherTask);
        return Single.fromCallable(() -> {
            // Waiting on otherFuture first means a failure of otherTask fails the Single even when
            // task succeeded.
            otherFuture.get();
            return future.get();
        }).subscribeOn(mWaiter);
    }

    @Override
    public Single<Collection<Item>> search(String like) {
        return schedule(new SearchTask(this, like));
    }
}
