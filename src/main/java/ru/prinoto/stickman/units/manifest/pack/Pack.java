/*
 * Holds a named pack's content as a set of top-level entries, each either an Item or a Dir of
 * items, and supplies translated names through its own Translator. items() and itemsObservable()
 * flatten one level of Dirs into a plain item sequence, and isLocked and toString build on that
 * sequence. size() counts only top-level entries, so a Dir counts as one. fold replaces the
 * content by sorting items into the Dirs they name.
 */
package ru.prinoto.stickman.units.manifest.pack;

import com.google.common.collect.FluentIterable;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.manifest.Dir;
import ru.prinoto.stickman.units.manifest.IItem;
import ru.prinoto.stickman.units.manifest.Item;

/**
 * Class for pack with translation support
 */
public class Pack {

    private static final String TAG = "stickmanpack";

    public final Set<IItem> mContent = new HashSet<>();

    public final String mName;

    private Translator mTranslator;

    public float mDefScale = 1;

    public boolean mUseCommonBg = true;

    public Pack(String name, boolean custom) {
        mName = name;
        mTranslator = new Translator(mName, custom);
    }

    public void add(Item... items) {
        mContent.addAll(Arrays.asList(items));
    }

    public void clear() {
        mContent.clear();
    }

    public void fold(Iterable<Item> content, Map<String, Dir> dirs) {
        clear();

        // Items are grouped by their mDir key. A group whose key has no Dir in the map goes to the
        // top level; otherwise it is appended to that Dir. The Dirs themselves are then added, and
        // the set keeps each one only once. With empty content no group is emitted, so no Dir is
        // added.
        Observable.fromIterable(content)
                .groupBy(i -> i.mDir)
                .concatMapSingle(Observable::toList)
                .subscribe(group -> {
                    Dir d = dirs.get(group.get(0).mDir);
                    if (d == null) {
                        mContent.addAll(group);
                    } else {
                        d.mItems.addAll(group);
                    }
                    mContent.addAll(dirs.values());
                }).dispose();
    }

    public String getName() {
        return mName;
    }

    public boolean isLocked() {
        // The pack is locked when any of its flattened items reports not available; an empty pack
        // is not locked.
        return itemsObservable().any(item -> !item.isAvailable()).blockingGet();
    }

    public Iterable<Item> items() {
        return FluentIterable.from(mContent)
                .transformAndConcat(iItem -> iItem instanceof Dir ?
                        FluentIterable.from(((Dir)iItem).mItems) :
                        FluentIterable.of(((Item)iItem))
                );
    }

    public Observable<Item> itemsObservable() {
        return Observable.fromIterable(mContent)
                .flatMap(iiTem -> iiTem instanceof Dir?
                        Observable.fromIterable(((Dir)iiTem).mItems) :
                        Observable.just(((Item)iiTem))
                );
    }

    public int size() {
        return mContent.size();
    }

    @Override
    public String toString() {
        return itemsObservable().map(item1 -> item1.mSystemName)
                .collectInto(new ArrayList<String>(), List::add)
                .map(list -> list.toArray(new String[0]))
                .map(strings -> StickmanApp.sGson.toJson(strings, String[].class))
                .blockingGet();
    }

    public String translate(String str) {
        String res = mTranslator.translate(str);
        // A key without a translation comes back unchanged.
        return res != null ? res : str;
    }

    /**
     * Methods to extract pack name from translations.
     */
    public String translatePackName() {
        // The custom and user-defined packs are named by fixed keys that Translator always fills
        // from app strings. Other packs read pack_name from their translation file and fall back
        // to their own name.
        if ("@".equals(mName)) {
            return mTranslator.translate("@");
        } else if ("~userpack".equals(mName)) {
            return mTranslator.translate("~userpack");
        } else {
            String out = mTranslator.translate(Translator.KEY_PACK_NAME);
            return out == null ? mName : out;
        }
    }
}
