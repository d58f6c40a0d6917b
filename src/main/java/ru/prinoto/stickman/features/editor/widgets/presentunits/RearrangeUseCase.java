/*
 * Writes new arrange values for units across a selection range. For a single frame, the values are
 * set directly. For a range, they are set on the scene's current frame, which then serves as the
 * source that ArrangeValuesResolver permutes onto every other frame in the range.
 */
package ru.prinoto.stickman.features.editor.widgets.presentunits;

import com.google.common.collect.BiMap;

import java.util.Map;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.units.ArrangeValuesResolver;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.FramesSelectionRange;
import ru.prinoto.stickman.units.clip.UnitPaster;

public class RearrangeUseCase {

  private void resolveOnFrame(ArrangeValuesResolver r, Frame f) {
    // valuesFrom yields a BiMap, which needs distinct values per name.
    BiMap<String, Integer> current = ArrangeValuesResolver.valuesFrom(f);
    Map<String, Integer> resolved = r.resolvePermutated(current);
    ArrangeValuesResolver.setValuesOn(f, resolved);
  }

  /**
   * Assigns arrange values here and elsewhere, taking specified frame as values source
   */
  void assignNewWeights(@Nonnull Frame selFrame, @Nonnull FramesSelectionRange range) {
    if (range.isEmpty()) {
      return;
    }
    ArrangeValuesResolver r = ArrangeValuesResolver.sourceFrom(selFrame);
    for (Frame f : range.frames()) {
      // The source frame already holds the new values, so it is skipped.
      if (f == selFrame) {
        continue;
      }
      resolveOnFrame(r, f);
    }
  }


  public void assignNewWeights(@Nonnull FramesSelectionRange range, @Nonnull Map<String, Integer> newValues) {
    // Arrange values are first made unique across all frames of the range before any are read or
    // overwritten.
    UnitPaster.ensureArrangeValuesAreUnique(range.frames());
    if (range.isRange()) {
      Frame curFrame = range.scene().currentFrame();
      ArrangeValuesResolver.setValuesOn(curFrame, newValues);
      assignNewWeights(curFrame, range);
    }
    else {
      ArrangeValuesResolver.setValuesOn(range.getSingleFrame(), newValues);
    }
  }

}
