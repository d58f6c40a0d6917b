/*
 * Wraps the handler state shown around a selected unit. Selecting a unit activates the handlers,
 * clearing the selection deactivates them, and each touch release or update repositions them using
 * the scene scale read from the provider at that moment. The use case tests touch-downs against
 * the handlers. Once turned off, the presenter reports its handlers as inactive regardless of
 * selection.
 */
package ru.prinoto.stickman.features.editor.widgets.presenters;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.features.editor.widgets.IGetScale;
import ru.prinoto.stickman.features.editor.widgets.state.TouchDownResult;
import ru.prinoto.stickman.features.editor.widgets.state.TransformingHandlersState;
import ru.prinoto.stickman.features.editor.widgets.usecases.TransformingHandlersUseCase;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.handlers.AbstractHandler;

public class TransformingHandlersPresenter {

    private final IGetScale mSceneScaleProvider;
    private final TransformingHandlersState mHandlersState;
    private final TransformingHandlersUseCase mUseCase = new TransformingHandlersUseCase();

    TransformingHandlersPresenter(
            @Nonnull IGetScale sceneScaleProvider,
            @Nonnull SVPresenter.IScreenProps props) {
        mSceneScaleProvider = sceneScaleProvider;
        mHandlersState = new TransformingHandlersState(props);
    }

    // handler points use reserved negative ids
    public static boolean isHandlerPoint(int id) {
        // Only these three ids count. The no-capture id -1 and any non-negative unit point id
        // return false.
        return id == -1000
                || id == -1002
                || id == -1001;
    }

    public AbstractHandler[] all() {
        return mHandlersState.all();
    }

    public boolean areActivated() {
        // turnOff takes precedence over activation, and nothing shown here clears the flag again.
        return !mHandlersState.mTurnedOff && mHandlersState.areActivated();
    }

    public AbstractHandler getHandlerById(int id) {
        return mHandlersState.getHandlerById(id);
    }

    public UPoint getHandlerPoint(int pointId) {
        return mHandlersState.getHandlerById(pointId).center();
    }

    public void onSelection(@Nonnull Unit newUnit) {
        // Activating and then updating places the handlers at the current scale immediately.
        mHandlersState.activate(newUnit);
        onUpdate();
    }

    public void onSelectionCleared() {
        mHandlersState.deactivate();
    }

    public TouchDownResult onTouchDown(float[] xy) {
        return mUseCase.doTouchDown(mHandlersState, xy);
    }

    public void onTouchUp() {
        // Behaves like onUpdate: it recomputes handler positions from the scene scale read now.
        mHandlersState.update(mSceneScaleProvider.get());
    }

    public void onUpdate() {
        mHandlersState.update(mSceneScaleProvider.get());
    }

    public void turnOff() {
        mHandlersState.mTurnedOff = true;
    }
}
