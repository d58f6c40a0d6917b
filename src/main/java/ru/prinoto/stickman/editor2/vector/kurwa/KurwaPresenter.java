/*
 * Coordinates the vector curve editor. KurwaView forwards touches here; they are turned into scene
 * coordinates through the NavigablePresenter's inverted matrix and routed to the Bezier tool, to
 * navigation, or, while an operation button is held, to the scale, rotate or translate use case.
 * The edited curve lives in the current BezierTool's command, so the current tool must be a
 * BezierTool whenever these methods run. The selection is a point id, with -1 meaning none. Edits
 * are snapshotted into a CurveUndoManager that the tool also writes to.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Pair;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.lansatro.commons.utils.UIMatrices;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.fingerpaint.SVGSerializer;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.BezierTouchDownResult;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.CommandStack;
import ru.prinoto.stickman.editor2.vector.kurwa.usecase.RotateUseCase;
import ru.prinoto.stickman.editor2.vector.kurwa.usecase.ScaleUseCase;
import ru.prinoto.stickman.editor2.vector.kurwa.usecase.TranslateUseCase;

public class KurwaPresenter {

    /**
     * -1 means no point is selected; hasSelectedPoint and the selection handlers rely on this
     * value.
     */
    public int mSelectedPointId = -1;
    public enum HOLD_OPTION {SCALE, ROTATE, TRANSFORM}

    public enum ACTIVE_BOX {FILL, STROKE, POINTS, NONE}
    public ACTIVE_BOX mToolsState = ACTIVE_BOX.NONE;

    /**
     * Result of the last tool hit test. Its consumed flag decides in onTouchMove whether a drag
     * edits the curve or pans the view, and onTouchUp resets it to empty.
     */
    private BezierTouchDownResult mToolCaptureState;

    // offsets to match pivot point in the drawing to the origin point of the exported file
    float[] mCurveOffset = new float[] {0, 0};

    private CurveUndoManager mUndoManager = new CurveUndoManager();
    /**
     * Set while an operation button is held and null otherwise; a non-null value sends touches to
     * a use case instead of the tool.
     */
    public HOLD_OPTION mOpIsHeld = null;

    ScaleUseCase mScaleUseCase = new ScaleUseCase();
    TranslateUseCase mTranslateUseCase = new TranslateUseCase();
    RotateUseCase mRotateUseCase = new RotateUseCase();

    CommandsPresenter mCommandsPresenter;
    IKurwaView mView;
    final VectorSceneSize mSceneSize;
    private NavigablePresenter mNavigablePresenter;

    public KurwaPresenter(IKurwaView view, @Nonnull IScreenProps screenProps) {
        mView = view;
        mSceneSize = VectorSceneSize.defaultFrom(screenProps);
        mNavigablePresenter = new NavigablePresenter(mView);
        mCommandsPresenter = new CommandsPresenter();
        // The tool commits its snapshots into the same undo manager as this presenter, so tool
        // edits and presenter edits share one undo history.
        getTool().mUndoWriter = mUndoManager::commit;
    }

    /**
     * The first matrix maps scene to view and the second maps view to scene, as sceneToView and
     * viewToScene use them. Both are filled fresh from the current navigation state on each call.
     */
    private Pair<Matrix, Matrix> matrices() {
        Matrix base = UIMatrices.matrix();
        Matrix invert = UIMatrices.matrixToInvert();
        mNavigablePresenter.getMatrix(base, invert);
        return new Pair<>(base, invert);
    }

    private void onNoPointSelected() {
        mSelectedPointId = -1;
        if ( mView != null )
            mView.updateWidgets();
    }

    private void onPointSelected(int id) {
        mSelectedPointId = id;
        if ( mView != null )
            mView.updateWidgets();
    }

    public CommandsPresenter commandsPresenter() {
        return mCommandsPresenter;
    }

    public BezierCurve getCurve() {
        return getTool().mCommand.mCurve;
    }

    BezierTool getTool() {
        return (BezierTool) ToolsManager.getCurrentTool();
    }

    public boolean hasSelectedPoint() {
        return -1 != mSelectedPointId;
    }

    public NavigablePresenter navigablePresenter() {
        return mNavigablePresenter;
    }

    /**
     * Apply button click
     */
    public String onApplyClicked() {
        // Works on a copy, so the shift by the negative offset reaches only the exported file and
        // not the curve being edited. Returns the serializer's file name, or null when writing
        // fails.
        String fileName;
        CommandStack stack = new CommandStack();
        BezierCommand c = getTool().mCommand;
        BezierCurve copy = c.mCurve.copy();
        copy.shiftBy(-mCurveOffset[0], -mCurveOffset[1]);
        BezierCommand bc = new BezierCommand(copy);
        stack.add(bc);
        try {
            fileName = SVGSerializer.serialize(stack);
            return fileName;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void onBreakPoint() {
        getCurve().breakPointById(mSelectedPointId);
        if ( mView != null ) {
            mView.updateWidgets();
        }
    }

    void onColorChanged(int newColor) {
        BezierCurve c = getTool().mCommand.mCurve;
        // Only an open fill or stroke box reacts. A snapshot is committed before the change, and
        // only when the color differs, so picking the same color again adds no undo step.
        if ( mToolsState == ACTIVE_BOX.FILL ) {
            if ( c.mFillColor != newColor ) {
                onCommitUndo();
                c.setFillColor(newColor, true);
            }
        } else if (mToolsState == ACTIVE_BOX.STROKE) {
            if ( c.mStrokeColor != newColor) {
                onCommitUndo();
                c.setStrokeColor(newColor, true);
            }
        }
        if ( mView != null ) {
            mView.redraw();
        }
    }

    void onCommitUndo() {
        onCommitUndo(false);
    }

    void onCommitUndo(boolean force) {
        mUndoManager.commit(getCurve(), force);
    }

    public void onCurvePropsChanged(float newWidth, int newFill, int newStroke) {
        BezierCurve c = getCurve();
        // These values are assigned directly, without the undo snapshot that onColorChanged makes.
        c.mStrokeWidth = newWidth;
        c.mFillColor = newFill;
        c.mStrokeColor = newStroke;
        if ( mView != null ) {
            mView.redraw();
        }
    }

    public void onDeletePoint() {
        getCurve().deletePointById(mSelectedPointId);
        // Clearing the selection first makes onSelectNextPoint start from the first point and move
        // one step: deleting id 5 from [3,5,9] leaves [3,9] and selects 9.
        mSelectedPointId = -1;
        onSelectNextPoint();
        if ( mView != null ) {
            mView.updateWidgets();
        }
    }

    public void onDoubleTap(@Nonnull float[] screenCoord) {
        getTool().onDoubleTap(viewToScene(screenCoord));
    }

    public void onFillClicked() {
        if ( mToolsState == ACTIVE_BOX.FILL )
            mToolsState = ACTIVE_BOX.NONE;
        else
            mToolsState = ACTIVE_BOX.FILL;
    }

    /**
     * Back button pressed
     */
    public boolean onNavigateBack() {
        if ( mToolsState == ACTIVE_BOX.NONE )
            return false;
        mToolsState = ACTIVE_BOX.NONE;
        return true;
    }

    public void onOpButtonPressed(HOLD_OPTION opIsHeld) {
        mOpIsHeld = opIsHeld;
    }

    public void onOpButtonReleased() {
        mOpIsHeld = null;
    }

    public void onPointsClicked() {
        if ( mToolsState == ACTIVE_BOX.POINTS )
            mToolsState = ACTIVE_BOX.NONE;
        else
            mToolsState = ACTIVE_BOX.POINTS;
    }

    public void onSelectNextPoint() {
        List<BezierPoint> points = getCurve().getPoints();
        if ( ! hasSelectedPoint() ) {
            // With no selection the first point is taken, and the loop below then moves past it,
            // so the second point ends up selected.
            mSelectedPointId = points.iterator().next().mId;
        }
        // The cycle wraps, so the point after the last one is the first: with ids [3,5,9] and 9
        // selected, the loop consumes 9 and next() returns 3. The selected id must be in the list,
        // and an empty list makes next() throw NoSuchElementException.
        Iterator<BezierPoint> iterator = Iterables.cycle(
                points).iterator();

        while (iterator.next().mId != mSelectedPointId) ;

        mSelectedPointId = iterator.next().mId;
        if ( mView != null )
            mView.updateWidgets();
    }

    public void onSelectPrevPoint() {
        // Running the same loop over the reversed view steps backward, e.g. 3 goes to 9 in
        // [3,5,9]. With no selection the last point is taken first, so the point before it ends up
        // selected.
        List<BezierPoint> points = Lists.reverse(getCurve().getPoints());
        if ( ! hasSelectedPoint() )
            mSelectedPointId = points.iterator().next().mId;

        Iterator<BezierPoint> iterator = Iterables.cycle(
                points).iterator();

        while (iterator.next().mId != mSelectedPointId) ;

        mSelectedPointId = iterator.next().mId;
        if ( mView != null ) {
            mView.updateWidgets();
        }
    }

    public void onSimplifyClicked() {
        // Curves with fewer than four points are left unchanged, and no snapshot is made for them.
        if ( getCurve().pointsCount() < 4 ) {
            return;
        }
        onCommitUndo();
        getCurve().smooth();
        // The path is rebuilt after smoothing so the next draw shows the new points.
        getCurve().updatePath(true);
        if ( mView != null ) {
            mView.redraw();
        }
    }

    public void onSmoothPoint() {
        Optional<BezierPoint> optional = getCurve().getPointById(mSelectedPointId);
        if ( optional.isPresent() ) {
            BezierTool.smoothSharpPoint(getCurve(), optional.get());
        }

        if ( mView != null ) {
            mView.redraw();
        }
    }

    public void onStrokeClicked() {
        if ( mToolsState == ACTIVE_BOX.STROKE )
            mToolsState = ACTIVE_BOX.NONE;
        else
            mToolsState = ACTIVE_BOX.STROKE;
    }

    public void onTouchDown(float[] screenTouch) {
        PointF coord = viewToScene(screenTouch);

        BezierCommand command = getTool().mCommand;
        // Without a command or a held operation, the touch goes both to navigation, in screen
        // coordinates, and to the tool's hit test, in scene coordinates.
        if ( command == null || mOpIsHeld == null ) {
            mNavigablePresenter.onTouchDown(screenTouch);
            mToolCaptureState = (BezierTouchDownResult) getTool().handleDown(coord);
            // A hit on a Bezier or control point selects that point. A hit on the whole shape or
            // an interactive area clears the selection. Any other result leaves the selection as
            // it was.
            switch (mToolCaptureState.getType()) {
                case BEZIER:
                case CONTROL:
                    onPointSelected(mToolCaptureState.selectedPoint());
                    break;
                case ENTIRE_SHAPE:
                case INTERACTIVE:
                    onNoPointSelected();
                    break;
                default:
                    break;
            }
            return;
        }

        // The use case receives the command and the scene point where the gesture starts;
        // onTouchMove then feeds it the following points.
        switch (mOpIsHeld) {
            case SCALE: {
                mScaleUseCase.onStart(command, coord);
                break;
            }
            case ROTATE: {
                mRotateUseCase.onStart(command, coord);
                break;
            }
            case TRANSFORM: {
                mTranslateUseCase.onStart(command, coord);
                break;
            }
            default: {}
        }
    }

    /**
     * @return always true
     */
    public boolean onTouchMove(@Nonnull float[] screenTouch) {
        PointF coord = viewToScene(screenTouch);

        if ( getTool().mCommand == null || mOpIsHeld == null ) {
            // A drag that the tool captured on touch down edits the curve; any other drag pans the
            // view.
            if ( mToolCaptureState.consumed ) {
                getTool().handleMove(coord);
            } else {
                mNavigablePresenter.onTouchMove(screenTouch);
            }
        } else {
            switch (mOpIsHeld) {
                case SCALE: {
                    mScaleUseCase.onMove(coord);
                    break;
                }
                case ROTATE: {
                    mRotateUseCase.onMove(coord);
                    break;
                }
                case TRANSFORM: {
                    mTranslateUseCase.onMove(coord);
                    break;
                }
                default: {}
            }
        }
        if ( mView != null ) {
            mView.redraw();
        }
        // The view is already asked to redraw above, so KurwaView reads true as meaning no further
        // redraw is needed.
        return true;
    }

    public void onTouchUp(@Nonnull float[] screenTouch) {
        // All three use cases are finished whichever operation was started, so none stays active
        // after the finger lifts.
        mScaleUseCase.onFinish();
        mRotateUseCase.onFinish();
        mTranslateUseCase.onFinish();

        mNavigablePresenter.onTouchUp();

        getTool().handleUp(viewToScene(screenTouch));
        mToolCaptureState = BezierTouchDownResult.empty();
    }

    /**
     * Undo button has been clicked
     *
     * @return true, if a snapshot has been restored
     */
    public boolean onUndoRequested() {
        if ( ! mUndoManager.hasSnapshots() )
            return false;

        // The restored curve is wrapped in a new command that replaces the tool's current one.
        getTool().setCommand(new BezierCommand(mUndoManager.undo()));
        // The selection is dropped only when the restored curve no longer contains that point id.
        if ( hasSelectedPoint() && ! getCurve().getPointById(mSelectedPointId).isPresent() )
            onNoPointSelected();

        if (mView != null)
            mView.redraw();

        return true;
    }

    public float[] sceneToView(@Nonnull float[] coord) {
        // The input is copied into a new array, so the caller's coordinates are left untouched.
        float[] c = new float[]{coord[0], coord[1]};
        mNavigablePresenter.translateWithMatrix(c, matrices().first);
        return c;
    }

    /**
     * Transforms view coordinates to scene coordinates
     */
    public PointF viewToScene(@Nonnull float[] coord) {
        float[] c = new float[]{coord[0], coord[1]};
        mNavigablePresenter.translateWithMatrix(c, matrices().second);
        return new PointF(c[0], c[1]);
    }

}
