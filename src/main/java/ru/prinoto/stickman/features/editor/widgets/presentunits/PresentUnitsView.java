package ru.prinoto.stickman.features.editor.widgets.presentunits;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.BaseView;

/**
 * The panel listing the units of the current frame.
 */
public interface PresentUnitsView extends BaseView<PresentUnitsPresenter> {

    void notifyUnitsRearranged();

    void onError(Throwable e);

    void onUndoCommitted();

    void redraw();

    void selectUnitByName(@Nonnull String unitName);
}
