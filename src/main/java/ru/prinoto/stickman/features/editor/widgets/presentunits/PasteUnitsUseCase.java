/*
 * Pastes the units held in the copy-paste buffer into every frame of a selection range, then loads
 * assets for the manifest items of the pasted units. The public entry pasteOn wraps the work in a
 * Completable run on the given scheduler, so nothing happens until it is subscribed. For each
 * frame, the buffer pastes its units, attachments are refreshed, and the pasted unit names are
 * mapped to manifest items. The per-frame item sets are then merged for one asset load.
 */
package ru.prinoto.stickman.features.editor.widgets.presentunits;

import com.google.common.collect.FluentIterable;

import io.reactivex.Completable;
import io.reactivex.Scheduler;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.CopyPasteBuffer;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.FramesSelectionRange;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.assets.IUnitAssets;
import ru.prinoto.stickman.units.manifest.IManifest;
import ru.prinoto.stickman.units.manifest.Item;

public class PasteUnitsUseCase {

  private final IManifest mManifest;
  private final IUnitAssets mAssets;
  private final CopyPasteBuffer mBuffer;
  private final Scheduler mOpsScheduler;

  public PasteUnitsUseCase(@Nonnull IUnitAssets assets,
                           @Nonnull IManifest manifest,
                           @Nonnull CopyPasteBuffer buffer,
                           @Nonnull Scheduler opsScheduler) {
    mManifest = manifest;
    mAssets = assets;
    mBuffer = buffer;
    mOpsScheduler = opsScheduler;
  }

  private Set<Item> doPasteUnits(@Nonnull Frame f) {
    // An empty buffer yields an empty set for every frame, so a range paste with nothing buffered
    // loads no assets.
    if (!hasAnythingToPaste()) {
      return Collections.emptySet();
    }

    Collection<Unit> pasted = mBuffer.pasteUnits(f);
    // Attachments are refreshed after the paste so the new units take part in the frame's
    // attachment state before their items are collected.
    f.refreshAttachments();

    return FluentIterable.from(pasted).transform(Unit::getName).transform(mManifest::findItemByFullName).toSet();
  }

  private Set<Item> doPasteUnits(@Nonnull FramesSelectionRange r) {
    Set<Item> allAdded = new HashSet<>();
    for (Frame eachFrame : r.frames()) {
      Set<Item> added = doPasteUnits(eachFrame);
      allAdded.addAll(added);
    }
    return allAdded;
  }


  public boolean hasAnythingToPaste() {
    return mBuffer.hasUnitsToPaste();
  }

  public Completable pasteOn(@Nonnull FramesSelectionRange range) {
    return Completable
            .fromAction(() -> {
              Set<Item> added = doPasteUnits(range);
              // Assets load once, after every frame of the range has been pasted, using the merged
              // item set.
              mAssets.loadAssetsFor(added);
            })
            .subscribeOn(mOpsScheduler);
  }
}
