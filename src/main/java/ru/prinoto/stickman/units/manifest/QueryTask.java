/*
 * Resolves a query against the manifest into an immutable list of packs.
 */
package ru.prinoto.stickman.units.manifest;

import com.google.common.collect.FluentIterable;

import java.util.Collection;
import java.util.concurrent.Callable;

import ru.prinoto.stickman.units.manifest.pack.Pack;

/**
 * The loaded packs a query names; an empty query gives every loaded pack.
 */
class QueryTask implements Callable<Collection<Pack>> {

    private final Manifest mManifest;

    private final Query mQuery;

    QueryTask(Manifest m, Query query) {
        mManifest = m;
        // The task holds its own Query built from the caller's, not the caller's instance.
        mQuery = new Query(query);
    }

    @Override
    public Collection<Pack> call() {
        if (mQuery.isEmpty()) {
            return FluentIterable.from(mManifest.getPacks()).filter(Manifest::nonNull).toList();
        }
        // Each requested name is looked up in the manifest and null results are dropped, so the
        // result may be shorter than the request.
        return FluentIterable.from(mQuery.getRequestedPacks())
                .transform(mManifest::getPack)
                .filter(Manifest::nonNull)
                .toList();
    }
}
