package ru.prinoto.stickman.features.editor.widgets.usecases;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.features.editor.widgets.state.TouchDownResult;
import ru.prinoto.stickman.features.editor.widgets.state.TransformingHandlersState;
import ru.prinoto.stickman.units.handlers.AbstractHandler;

/**
 * Finds which transforming handler, if any, a touch lands on.
 */
public class TransformingHandlersUseCase {

    /**
     * xy is in scene coordinates. Handlers are tried in rotate, scale, move order and the first
     * one whose box holds the touch is captured. Turned-off or inactive handlers capture nothing.
     */
    public TouchDownResult doTouchDown(@Nonnull TransformingHandlersState state, @Nonnull float[] xy) {
        if (state.mTurnedOff || !state.areActivated()) {
            return TouchDownResult.fruitless(xy[0], xy[1]);
        }

        for (AbstractHandler handler : state.all()) {
            if (handler.isPointInside(xy)) {
                return TouchDownResult.capturedHandler(handler);
            }
        }

        return TouchDownResult.fruitless(xy[0], xy[1]);
    }
}
