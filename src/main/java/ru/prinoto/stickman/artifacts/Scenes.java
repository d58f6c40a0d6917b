/*
 * Lists saved scene archives from the app's saved directory as Items, sorted newest first, and
 * publishes them through the shared static mScenes list. Both public entry points build the same
 * Rx Single. It lists file names on an io thread through SavedFilenameFilter, maps each name to an
 * Item, sorts by LastModifiedComparator and collects the result. The contents of mScenes are then
 * replaced on the main thread. checkForShareable also records in hasShareable whether any
 * shareable scene was found.
 */
package ru.prinoto.stickman.artifacts;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.prinoto.stickman.StickmanApp;

public class Scenes {

    private static String TAG = "scenesArtifact";
    /**
     * Shared with readers on the main thread. It is only rewritten inside doOnSuccess after
     * observeOn(mainThread), so its contents change only on that thread.
     */
    public static final List<Item> mScenes = new LinkedList<>();

    /**
     * Set to true when the last checkForShareable run found at least one shareable scene and to
     * false when it found none. An error leaves it unchanged.
     */
    public static AtomicBoolean hasShareable = new AtomicBoolean(false);

    public static class Item {
        public File mFile;
        public String mName;

        public Item(File file, String name) {
            mFile = file;
            mName = name;
        }
    }

    public static void checkForShareable() {
        // Both paths collect into a fresh list off the main thread, then swap it into mScenes on
        // the main thread.
        makeScenesObservable(true, new LinkedList<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(list -> {
                    mScenes.clear();
                    mScenes.addAll(list);
                })
                .subscribe(list -> hasShareable.set(list.size() != 0),
                        e -> Log.e(TAG, "collecting ", e));
    }

    /**
     * Returns the Disposable so the caller can cancel the run. onSuccess receives the same list
     * that was just copied into mScenes. After an error, mScenes keeps its previous contents.
     */
    public static Disposable collect(boolean onlyShareable, Consumer<List<Item>> onSuccess, Consumer<Throwable> onError) {
        // Collected into a fresh list off the main thread, then swapped into mScenes on it, so the
        // adapter that reads mScenes never sees it half filled.
        return makeScenesObservable(onlyShareable, new LinkedList<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(list -> {
                    mScenes.clear();
                    mScenes.addAll(list);
                })
                .subscribe(onSuccess, onError);
    }

    private static Single<List<Item>> makeScenesObservable(boolean onlyShareable, List<Item> into) {
        // A name such as "walk.ats" becomes an Item whose file comes from
        // StickmanApp.getSaveArchiveName and whose display name is "walk". sorted buffers every
        // item before collectInto fills the given list.
        return Observable.fromArray(new File(StickmanApp.SAVED_DIR).list(new SavedFilenameFilter(onlyShareable)))
                .map(s -> new Item(new File(StickmanApp.getSaveArchiveName(s)), s.replace(".ats", "")))
                .sorted(new LastModifiedComparator())
                .collectInto(into, List::add);
    }

    /**
     * Always rejects names starting with "~" or "best_" and any name not ending in ".ats". In
     * shareable mode it also rejects the "~killed" and "aaa_autosaved" prefixes and any name in
     * the demo set.
     */
    private static class SavedFilenameFilter implements FilenameFilter {
        private boolean mOnlyShareable;
        private Set<String> mDemos;

        SavedFilenameFilter(boolean onlyShareable) {
            mOnlyShareable = onlyShareable;
            if (mOnlyShareable) {
                // The demo set is loaded only in shareable mode, so mDemos stays null otherwise.
                // accept returns before touching it when mOnlyShareable is false.
                mDemos = StickmanApp.getDemos();
            }
        }

        @Override
        public boolean accept(File dir, String filename) {
            boolean commonCases = !filename.startsWith("~")
                    && !filename.startsWith("best_")
                    && filename.endsWith(".ats");

            if (!mOnlyShareable) {
                return commonCases;
            }

            boolean shareableCases = !filename.startsWith("~killed")
                    && !filename.startsWith("aaa_autosaved")
                    && !mDemos.contains(filename);

            return commonCases && shareableCases;
        }
    }

    private static class LastModifiedComparator implements Comparator<Item> {

        @Override
        public int compare(Item lhs, Item rhs) {
            // The arguments are reversed so newer files come first. If lhs was modified at 100 and
            // rhs at 200, the result is positive and lhs goes after rhs. A missing file reports 0
            // and sorts last.
            return Long.compare(rhs.mFile.lastModified(), lhs.mFile.lastModified());
        }
    }

}
