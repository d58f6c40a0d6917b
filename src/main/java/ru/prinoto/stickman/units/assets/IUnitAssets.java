/*
 * Contract for an asset store: it gives an items repository, finds an edge asset by key and state,
 * and loads assets for one or many manifest items.
 */
package ru.prinoto.stickman.units.assets;

import java.util.Collection;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.units.UnitAssets;
import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.data.IItemsRepository;

public interface IUnitAssets {
    IItemsRepository getItemsRepository();
    UnitAssets.EdgeAsset getDrawable(UnitAssets.EdgeKey key, int state);
    void loadAssetsFor(@Nonnull Collection<Item> items) throws Exception;
    void loadAssetsFor(@Nonnull Item item) throws Exception;
}
