package ru.prinoto.stickman.units.manifest;

import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.units.manifest.data.IItemsRepository;

/**
 * Deletes an item's data; an item still in use is moved to the read-only items instead, so the
 * scenes that use it still load.
 */
class DeleteItemTask implements Callable<Boolean> {

    private final Item mItem;

    private final boolean mReadOnly;

    private final IItemsRepository mRepository;

    DeleteItemTask(@Nonnull Item item, boolean readOnly, @Nonnull IItemsRepository repository) {
        mItem = item;
        mReadOnly = readOnly;
        mRepository = repository;
    }

    @Override
    public Boolean call() throws Exception {
        if (mReadOnly) {
            mRepository.makeItemReadOnly(mItem);
        } else {
            mRepository.deleteItem(mItem);
        }
        return true;
    }
}
