/*
 * Extends the generic view with a callback that receives the selected unit, or null when none is
 * selected.
 */
package ru.prinoto.stickman.features.editor.widgets.presenters;

import javax.annotation.Nullable;

import ru.prinoto.stickman.editor2.widget2.core.IView;
import ru.prinoto.stickman.units.Unit;

public interface IStickmanView extends IView {
    void onUnitSelected(@Nullable Unit unit);
}
