/*
 * Owns one rotate, one scale and one move handler and applies every setup step to all three at
 * once through handlersOp. The constructor passes them the screen density, and activate and
 * deactivate set or clear the unit they control. update forwards onFinishMove only while all three
 * control a unit. getHandlerById maps the fixed negative handler ids back to the instances.
 */
package ru.prinoto.stickman.features.editor.widgets.state;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.handlers.AbstractHandler;
import ru.prinoto.stickman.units.handlers.MoveHandler;
import ru.prinoto.stickman.units.handlers.RotateHandler;
import ru.prinoto.stickman.units.handlers.ScaleHandler;

public class TransformingHandlersState {

    public boolean mTurnedOff = false;

    private final RotateHandler mRotateHandler = new RotateHandler();
    private final ScaleHandler mScaleHandler = new ScaleHandler();
    private final MoveHandler mMoveHandler = new MoveHandler();


    /**
     * A local single-method interface, so that lambdas can be handed to handlersOp.
     */
    private interface Function<T>  {
        void apply(@Nonnull T h);
    }

    public TransformingHandlersState(SVPresenter.IScreenProps screenProps) {
        // pass screen density to the handlers
        final float density = screenProps.getDensity();
        // Density is read once and copied into every handler before any is used.
        handlersOp(h -> h.mScrDensity = density);
    }

    private void handlersOp(Function<AbstractHandler> l) {
        for (AbstractHandler h: all()) {
            l.apply(h);
        }
    }

    public void activate(@Nonnull Unit u) {
        handlersOp(h -> h.setControlled(u));
    }

    public void deactivate() {
        handlersOp(h -> h.setControlled(null));
    }

    public void update(float weight) {
        if (areActivated())
            handlersOp(h -> h.onFinishMove(weight));
    }

    /**
     * Ids -1000, -1001 and -1002 select scale, move and rotate. Any other id throws, so callers
     * must pass only a handler id.
     */
    public AbstractHandler getHandlerById(int id) {
        switch (id) {
            case -1002:
                return mRotateHandler;
            case -1000:
                return mScaleHandler;
            case -1001:
                return mMoveHandler;
            default:
                throw new IllegalStateException("Wrong handler id " + id);
        }
    }

    public AbstractHandler[] all() {
        // A new array is built on each call, in the fixed order rotate, scale, move.
        return new AbstractHandler[] { mRotateHandler, mScaleHandler, mMoveHandler };
    }

    public boolean areActivated() {
        // All three must control a unit; activate and deactivate always change them together.
        return mScaleHandler.getControlled() != null &&
                mRotateHandler.getControlled() != null &&
                mMoveHandler.getControlled() != null;
    }
}
