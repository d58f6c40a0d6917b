/*
 * Finds manifest items whose system or human name begins with the query, ignoring case, and leaves
 * out hidden and read-only items. call() runs the search on the string given at construction.
 */
package ru.prinoto.stickman.units.manifest;

import android.text.TextUtils;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

class SearchTask implements Callable<Collection<Item>> {

    private final Manifest mManifest;

    private final String mSearchString;

    SearchTask(Manifest m, String searchString) {
        mManifest = m;
        mSearchString = searchString;
    }

    private List<Item> doSearch(String q) {
        // A blank or whitespace-only query returns an empty list instead of every item.
        if (TextUtils.isEmpty(q.trim())) {
            return Collections.emptyList();
        }

        Predicate<Item> p = new Predicate<Item>() {
            @Override
            public boolean apply(Item input) {
                // The quoted query followed by ".*" and tested with matches() is a prefix test:
                // the query " Hat " becomes "hat", which matches "hatbox" but not "tophat".
                Pattern ptrn = Pattern.compile(Pattern.quote(q.toLowerCase().trim()) + ".*");
                return ptrn.matcher(input.mSystemName.toLowerCase()).matches() ||
                        ptrn.matcher(input.mHumanName.toLowerCase()).matches();
            }
        };

        return FluentIterable.from(mManifest.allItems())
                .filter(input -> !input.mHidden)
                .filter(input -> !input.mReadOnly)
                .filter(p)
                .toList();
    }

    @Override
    public Collection<Item> call() {
        return doSearch(mSearchString);
    }


}
