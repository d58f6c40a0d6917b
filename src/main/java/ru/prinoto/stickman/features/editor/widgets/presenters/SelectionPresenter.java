/*
 * Tracks which unit is selected and which point is grabbed. It stores only the unit's name and the
 * point's id, so the selection can be found again in whichever frame is current. Point ids come in
 * three kinds: -1 means nothing is captured, non-negative ids belong to the unit, and the reserved
 * handler ids resolve through the transforming-handlers presenter. Getters resolve these against a
 * frame on demand and return absent when the name or id no longer matches. onSelectionUpdate
 * re-applies the stored selection after a frame change and keeps the handlers in step.
 */
package ru.prinoto.stickman.features.editor.widgets.presenters;

import android.graphics.PointF;

import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.features.editor.widgets.state.TouchDownResult;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.handlers.AbstractHandler;

public class SelectionPresenter {

    public static final int NO_CAPTURE_POINT = -1;
    public static final String NO_UNIT_NAME = "-";

    /**
     * Stored by name rather than by reference, so the selection survives a switch to another frame
     * holding a unit of the same name.
     */
    private String mActiveUnitName = NO_UNIT_NAME;
    private int mCapturedPointId = NO_CAPTURE_POINT;
    public Set<String> mAllowedPoints = new HashSet<>();
    private final TransformingHandlersPresenter mHandlersPresenter;

    public PointF mPointer;
    public TouchDownResult mTouchDownResult;

    SelectionPresenter(TransformingHandlersPresenter transformingHandlersPresenter) {
        mHandlersPresenter = transformingHandlersPresenter;
    }

    private boolean hasActiveUnit(Frame frame) {
        // The sentinel check comes first, so no lookup runs when nothing is selected.
        return !NO_UNIT_NAME.equals(mActiveUnitName) &&
                frame.findUnitByExactName(mActiveUnitName).isPresent();
    }

    /**
     * Non-negative ids are unit points. Negative ids are either the no-capture sentinel or handler
     * ids.
     */
    private boolean pointBelongsToUnit(int id) {
        return id >= 0;
    }

    private void releaseCapturedPoint() {
        mCapturedPointId = NO_CAPTURE_POINT;
    }

    public void activateHandlers(@Nonnull Unit unit) {
        mHandlersPresenter.onSelection(unit);
    }

    public Optional<UPoint> capturedPoint(@Nonnull Frame frame) {

        if (mCapturedPointId == NO_CAPTURE_POINT) {
            return Optional.absent();
        }

        Optional<Unit> activeUnit = getActiveUnit(frame);

        if (activeUnit.isPresent()) {
            // Handler ids are resolved through the handlers presenter, and the handler's center
            // stands in as the captured point.
            if (TransformingHandlersPresenter.isHandlerPoint(mCapturedPointId)) {
                return Optional.of(mHandlersPresenter.getHandlerById(mCapturedPointId).center());
            } else {
                // A unit point id that is missing from the active unit yields absent rather than
                // null.
                return Optional.fromNullable(activeUnit.get().findPointById(mCapturedPointId));
            }
        } else {
            return Optional.absent();
        }

    }

    public void clearHandlers() {
        mHandlersPresenter.onSelectionCleared();
    }

    public void clearSelection() {
        selectUnit(null, null);
    }

    /**
     * Also drops the grabbed point, so capturedPoint returns absent until a new point is selected.
     */
    public void clearTouchDownResult() {
        mTouchDownResult = null;
        releaseCapturedPoint();
    }

    public Optional<Unit> getActiveUnit(Frame frame) {
        return hasActiveUnit(frame) ? frame.findUnitByExactName(mActiveUnitName) : Optional.absent();
    }

    /**
     * Returns every unit connected to the grabbed point. When a handler is grabbed, this starts
     * from the handler's controlled unit; otherwise it starts from the point's host unit. It
     * returns an empty set when nothing is grabbed or the handler controls nothing.
     */
    public Collection<Unit> getCapturedStructure(@Nonnull Frame frame) {
        Optional<UPoint> point = capturedPoint(frame);
        if (!point.isPresent()) {
            return Collections.emptySet();
        }

        UPoint capture = point.get();
        if (TransformingHandlersPresenter.isHandlerPoint(capture.getId())) {
            AbstractHandler handler = mHandlersPresenter.getHandlerById(capture.getId());
            return handler.getControlled() == null ? Collections.emptySet()
                    : handler.getControlled().getAllConnected();
        }

        return capture.getHostUnit().getAllConnected();
    }

    public TransformingHandlersPresenter handlersPresenter() {
        return mHandlersPresenter;
    }

    public void onSelectionUpdate(@Nonnull Frame frame) {
        Optional<Unit> activeUnit = frame.findUnitByExactName(mActiveUnitName);

        if (activeUnit.isPresent()) {
            // A frame that reports itself unselected drops the selection even though the unit
            // still exists.
            if (frame.isUnselected()) {
                clearSelection();
                mHandlersPresenter.onSelectionCleared();
            } else {
                Unit unit = activeUnit.get();
                UPoint point;

                if (mCapturedPointId == NO_CAPTURE_POINT) {
                    point = null;
                } else {
                    if (pointBelongsToUnit(mCapturedPointId)) {
                        point = unit.findPointById(mCapturedPointId);
                    } else {
                        if (TransformingHandlersPresenter.isHandlerPoint(mCapturedPointId)) {
                            point = mHandlersPresenter.getHandlerPoint(mCapturedPointId);
                        } else {
                            // Negative ids other than -1 and the three handler ids are not
                            // expected here.
                            throw new IllegalStateException(" point id = " + mCapturedPointId);
                        }
                    }
                }

                // Re-selecting with the re-found point refreshes the stored id, and onSelection
                // re-activates the handlers on this frame's unit.
                selectUnit(unit, point);
                mHandlersPresenter.onSelection(unit);
            }
        } else {
            clearSelection();
            mHandlersPresenter.onSelectionCleared();
        }
        // Runs on every path, including when the selection was cleared.
        frame.onUnitsChanged();
    }

    Unit selectByName(@Nonnull Frame frame, @Nonnull String name) {
        // Because the capture is released first, capturedPoint below always returns absent, so a
        // selection by name never keeps a grabbed point.
        releaseCapturedPoint();

        // Uses an exact name comparison; with several matches, only the first unit in frame order
        // is selected.
        Optional<Unit> uOpt = FluentIterable.from(frame.getUnits())
                .firstMatch(unit -> name.equals(unit.getName()));
        if (uOpt.isPresent()) {
            selectUnit(uOpt.get(), capturedPoint(frame).orNull());
            return uOpt.get();
        }
        // No match clears the selection and returns null, which SVPresenter treats as a cue to
        // clear the handlers.
        clearSelection();
        return null;
    }

    /**
     * Null arguments map to the sentinels, which is how clearSelection empties both the unit and
     * the point.
     */
    public void selectUnit(@Nullable Unit u, @Nullable UPoint point) {
        mActiveUnitName = u == null ? NO_UNIT_NAME : u.getName();
        mCapturedPointId = point == null ? NO_CAPTURE_POINT : point.getId();
    }

    public void setTouchDownResult(@Nonnull TouchDownResult result) {
        mTouchDownResult = result;
    }
}
