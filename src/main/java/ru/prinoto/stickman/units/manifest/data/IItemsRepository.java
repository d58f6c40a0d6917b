package ru.prinoto.stickman.units.manifest.data;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.skeleton.model.EditUnit;
import ru.prinoto.stickman.units.manifest.Item;

/**
 * Locates, reads and moves the stored data of items of each type.
 */
public interface IItemsRepository {
    void deleteItem(@Nonnull Item item);
    String getAssetsPath(@Nonnull Item item);

    File getCustomItemFile(@Nonnull Item item);

    File getExternalPackItemFile(@Nonnull Item item);
    /**
     * Throws when the item's source can't be found or its model can't be read.
     */
    EditUnit getModel(@Nonnull Item item) throws Exception;

    Bitmap getThumb(@Nonnull Item item) throws IOException;

    /**
     * moves item to Read-only items
     * NB item should not be in Read-only items
     * @param item is in common items, udf items or pack
     * @throws IOException
     */
    void makeItemReadOnly(@Nonnull Item item) throws IOException;

}
