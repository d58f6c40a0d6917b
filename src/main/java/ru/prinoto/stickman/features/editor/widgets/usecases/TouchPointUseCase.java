/*
 * Turns touch down, move and up events into editing actions on a frame, storing the down result in
 * the SelectionPresenter for later events. down classifies the touch as a unit point, a transform
 * handler or nothing. move drags the captured point, or passes it to its handler. up tries to
 * attach a straying unit, finishes the move on its root master and reactivates the handlers. Calls
 * must come in the order down, move, up, because move reads what down stored.
 */
package ru.prinoto.stickman.features.editor.widgets.usecases;

import android.graphics.PointF;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.LinkedList;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.editor.widgets.presenters.SelectionPresenter;
import ru.prinoto.stickman.features.editor.widgets.presenters.TransformingHandlersPresenter;
import ru.prinoto.stickman.features.editor.widgets.state.TouchDownResult;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.SceneUndoManager;
import ru.prinoto.stickman.units.SlavesRegistry;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.handlers.AbstractHandler;
import ru.prinoto.stickman.units.handlers.manipulators.PointManipulator;
import ru.prinoto.stickman.editor2.utils.MathUtils;

public class TouchPointUseCase {

    private static final String TAG = "TouchPointUseCase";

    // max distance from a touch to a point for the point to be captured
    private static final int CAPTURE_RAD = 50;

    /**
     * Priority order: first a point of the active or latched unit's connected structure within
     * CAPTURE_RAD, then a touched handler, then, only when no unit is latched, the nearest point
     * within CAPTURE_RAD.
     */
    private TouchDownResult doTouchDown(@Nonnull Frame f, @Nonnull SelectionPresenter selectionPresenter, float[] point) {
        Optional<UPoint> nearest = f.findNearestDraggablePoint(point[0], point[1], 
                selectionPresenter.mAllowedPoints);

        if (f.isUnselected() || !nearest.isPresent()) {
            return TouchDownResult.fruitless(point[0], point[1]);
        }

        UPoint np = nearest.get();
        boolean unitLatched = f.getScene().getUnitLatch().has();
        Unit activeUnit = selectionPresenter.getActiveUnit(f).orNull();

        // collect units connected to the structure of the touched point
        Collection<Unit> tracked = new LinkedList<>();
        if (activeUnit != null &&  activeUnit.doesBelongToStructure(np)) {
            tracked.addAll(activeUnit.getAllConnected());
        } else if (unitLatched) {
            // If the latched unit is not in this frame, or the point is outside its structure,
            // tracked stays empty.
            Optional<Unit> latchedUnit = f.findUnitByExactName(f.getScene().getUnitLatch().getName().get());
            if (latchedUnit.isPresent() && latchedUnit.get().doesBelongToStructure(np)) {
                tracked.addAll(latchedUnit.get().getAllConnected());
            }
        }
        // Example: a touch at (120,80) and a point at (100,100) are about 28.3 apart, which is
        // under 50. The point is captured with offset (20,-20).
        if ((!tracked.isEmpty() && MathUtils.getLength(point[0], point[1], np.x, np.y) < CAPTURE_RAD)) {
            Unit unit = np.getHostUnit();
            onStartMoveUnit(f, unit);
            return TouchDownResult.capturedUnitPoint(unit, np, new float[]{point[0] - np.x, point[1] - np.y});
        }

        // check ambiguity - handlers and points
        TouchDownResult result = selectionPresenter.handlersPresenter().onTouchDown(point);
        // Handlers are checked only after the tracked structure, so a close point of the active
        // unit beats an overlapping handler.
        if (result.isHandlerTouched()) {
            onStartMoveHandler(f, Preconditions.checkNotNull(result.mHandler));
            return result;
        }

        // With a latch set, untracked points cannot be grabbed; without one, any point close
        // enough can be.
        if (!unitLatched && MathUtils.getLength(point[0], point[1], np.x, np.y) < CAPTURE_RAD) {
            Unit unit = np.getHostUnit();
            onStartMoveUnit(f, unit);
            return TouchDownResult.capturedUnitPoint(unit, np, new float[]{point[0] - np.x, point[1] - np.y});
        }

        return TouchDownResult.fruitless(point[0], point[1]);
    }

    private void onStartMoveHandler(@Nonnull Frame f, @Nonnull AbstractHandler h) {
        // Selection state is committed to the undo manager before the move starts.
        f.getScene().getUndoManager().commit(SceneUndoManager.WHAT.SELECTION);
        h.onStartMove();
    }

    private void onStartMoveUnit(@Nonnull Frame f, @Nonnull Unit u) {
        f.getScene().getUndoManager().commit(SceneUndoManager.WHAT.SELECTION);
        u.onStartMove();
    }

    /**
     * Returns true only if at least one frame's copy of the unit was attached. In that case it
     * vibrates when the setting allows and clears the unit latch.
     */
    private boolean tryAttach(@Nonnull Frame f, @Nonnull Unit what) {
        // get what's out there to attach to
        if (!SlavesRegistry.isStraying(what)) {
            return false;
        }

        Collection<Frame> attachedTo = new LinkedList<>();
        UPoint closestMasterPoint = f.findCloseMasterPoint(what.getBasePoint());
        if (what.canAttachTo(closestMasterPoint)) {
            // The master is remembered by unit name and point id, so each same-named slave in the
            // selected range attaches to the master in its own frame.
            final String masterUnitId = closestMasterPoint.getHostUnit().getName();
            final int masterPointId = closestMasterPoint.getId();
            f.getScene().selectedRange().apply(what.getName(), (Unit slaveUnit) -> {
                Optional<Unit> masterUnit = slaveUnit.getOwnFrame().findUnitByExactName(masterUnitId);
                if (!masterUnit.isPresent()) {
                    return;
                }
                UPoint masterPoint = masterUnit.get().findPointById(masterPointId);
                if (slaveUnit.canAttachTo(masterPoint)) {
                    slaveUnit.doAttachTo(masterPoint);
                    attachedTo.add(slaveUnit.getOwnFrame());
                }
            });
        }

        if (!attachedTo.isEmpty()){
            if (StickmanApp.getSettings().mVibrate) {
                StickmanApp.vibrate(30);
            }
            f.getScene().getUnitLatch().clear();
            return true;
        } else {
            return false;
        }
    }

    public void down(@Nonnull Frame f, @Nonnull SelectionPresenter selectionPresenter, float[] point) {
        TouchDownResult result = doTouchDown(f, selectionPresenter, point);
        selectionPresenter.setTouchDownResult(result);
        // A miss clears both selection and handlers; a hit selects the captured unit and point.
        if (result.isFruitless()) {
            selectionPresenter.clearSelection();
            selectionPresenter.clearHandlers();
        } else {
            selectionPresenter.selectUnit(result.mActiveUnit, result.mCaptured);
        }
        // The pointer starts far off-screen until move sets real coordinates; up resets it to
        // null.
        selectionPresenter.mPointer = new PointF(-Float.MAX_VALUE, -Float.MAX_VALUE);
    }

    public boolean move(@Nonnull Frame f, @Nonnull SelectionPresenter selectionPresenter, @Nonnull float[] point) {
        // update the pointer position
        final float x = point[0];
        final float y = point[1];
        if (selectionPresenter.mPointer != null) {
            selectionPresenter.mPointer.set(x, y);
        }
        // moving point
        TouchDownResult touchDownResult = selectionPresenter.mTouchDownResult; // shortcut
        if (touchDownResult.isFruitless()) {
            return false;
        }

        final UPoint capturedPoint = selectionPresenter.capturedPoint(f).get();
        // A handler point follows the raw touch. A unit point subtracts the down offset, so it
        // keeps its position relative to the finger.
        if (TransformingHandlersPresenter.isHandlerPoint(capturedPoint.getId())) {
             selectionPresenter.handlersPresenter()
                     .getHandlerById(capturedPoint.getId())
                     .move(capturedPoint, x, y);
        } else {
            final float xx = x - touchDownResult.mTouchOffset[0];
            final float yy = y - touchDownResult.mTouchOffset[1];
            Unit u = selectionPresenter.getActiveUnit(f).get();
            // Every same-named unit in the selected range moves the same point id, keeping the
            // frames in step.
            f.getScene().selectedRange().apply(u.getName(), (Unit xu) -> {
                UPoint point1 = xu.findPointById(capturedPoint.getId());
                PointManipulator.move(xu, point1, xx, yy);
            });
        }
        return true;
    }

    public boolean up(@Nonnull Frame f, @Nonnull SelectionPresenter selectionPresenter) {
        selectionPresenter.mPointer = null;
        Optional<Unit> oUnit = selectionPresenter.getActiveUnit(f);
        if (!oUnit.isPresent())
            return false;
        Unit unit = oUnit.get();
        // Attaching comes first, so onFinishMove runs on the root master of the possibly newly
        // attached unit.
        tryAttach(f, unit);
        unit = unit.getRootMaster();
        unit.onFinishMove();
        UPoint cp = selectionPresenter.capturedPoint(f).orNull();

        // If the captured point now holds a slave, selection moves to that slave with no captured
        // point.
        if (cp != null && f.slaves().hasSlave(cp)) {
            selectionPresenter.selectUnit(f.slaves().getSlave(cp), null);
        }

        selectionPresenter.clearTouchDownResult();
        // Handlers are re-bound to the root master, not to the unit that was dragged.
        selectionPresenter.activateHandlers(unit);
        return true;
    }

}
