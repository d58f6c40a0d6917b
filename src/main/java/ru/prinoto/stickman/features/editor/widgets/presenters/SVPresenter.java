/*
 * Coordinates one editor canvas. It owns the navigation, selection and transforming-handler
 * presenters plus the touch and exposed-point use cases, and routes view events through them.
 * Touch positions arrive in view coordinates and are converted to scene coordinates with the
 * inverse navigation matrix before reaching the touch use case. A drag first tries to move the
 * touched unit and pans the scene only when nothing moved. The frame is pulled from a fetcher on
 * every call, so switching frames needs no rebuild. The view is optional, and each callback to it
 * is skipped while none is attached.
 */
package ru.prinoto.stickman.features.editor.widgets.presenters;

import android.graphics.Matrix;
import android.util.Pair;

import com.google.common.base.Optional;
import com.lansatro.commons.utils.UIMatrices;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.widget2.core.IView;
import ru.prinoto.stickman.features.editor.tutorials.MainTutorial;
import ru.prinoto.stickman.features.editor.widgets.usecases.ExposedPointsUseCase;
import ru.prinoto.stickman.features.editor.widgets.usecases.TouchPointUseCase;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

public class SVPresenter {

    public interface IScreenProps {
        float getDensity();
    }

    public interface IFrameFetcher {
        Frame get();
    }

    private TransformingHandlersPresenter mTransformingHandlersPresenter;
    private SelectionPresenter mSelectionPresenter;
    private TouchPointUseCase mTouchPointUseCase = new TouchPointUseCase();
    private ExposedPointsUseCase mExposedPointsUseCase = new ExposedPointsUseCase();
    private NavigablePresenter mNavigablePresenter;
    private IStickmanView mView;
    private DrawingConfig mDrawingConfig = new DrawingConfig();

    private SVPresenter.IFrameFetcher mFrameFetcher;

    private SVPresenter() {}

    public interface IViewFetcher {
        IView get();
    }

    /**
     * Uses a density of 1.0 for handler sizing; the two-argument overload takes real screen
     * properties.
     */
    public static SVPresenter fromScene(@Nonnull Scene scene) {
        return fromFrameFetcher(scene::currentFrame);
    }

    public static SVPresenter fromScene(@Nonnull Scene scene, @Nonnull IScreenProps props) {
        SVPresenter svPresenter = new SVPresenter();
        svPresenter.mFrameFetcher = scene::currentFrame;
        svPresenter.initEnclosedPresenters(props);
        return svPresenter;
    }

    public static SVPresenter fromFrameFetcher(@Nonnull IFrameFetcher fetcher) {
        SVPresenter svPresenter = new SVPresenter();
        svPresenter.mFrameFetcher = fetcher;
        svPresenter.initEnclosedPresenters(() -> 1.0f);
        return svPresenter;
    }

    /**
     * The selection presenter receives the handlers presenter at construction, so the handlers
     * must be created first. The scale lambda and the view lambda read the fields at call time, so
     * they follow later navigation changes and later view attachment.
     */
    private void initEnclosedPresenters(@Nonnull IScreenProps screenProps) {
        mNavigablePresenter = new NavigablePresenter(() -> mView);

        mTransformingHandlersPresenter = new TransformingHandlersPresenter(
                () -> mNavigablePresenter.scale(),
                screenProps);

        mSelectionPresenter = new SelectionPresenter(mTransformingHandlersPresenter);
    }

    /**
     * Fills a forward matrix (scene to view) and its inverse (view to scene) from the current
     * navigation state.
     */
    private Pair<Matrix, Matrix> matrices() {
        Matrix m = UIMatrices.matrix();
        Matrix inv = UIMatrices.matrixToInvert();
        mNavigablePresenter.getMatrix(m, inv);
        return new Pair<>(m, inv);
    }

    public Frame frame() {
        return mFrameFetcher.get();
    }

    public DrawingConfig getDrawingConfig() {
        return mDrawingConfig;
    }

    public TransformingHandlersPresenter handlersPresenter() {
        return mTransformingHandlersPresenter;
    }

    public NavigablePresenter navigablePresenter() {
        return mNavigablePresenter;
    }

    public void onClearSelectionRequested() {
        mSelectionPresenter.clearSelection();
        mTransformingHandlersPresenter.onSelectionCleared();
        if (mView != null) {
            mView.onUnitSelected(null);
        }
    }

    /**
     * Re-resolves the stored selection against the frame the fetcher now returns, then redraws.
     */
    public void onFrameChanged() {
        mSelectionPresenter.onSelectionUpdate(frame());
        if (mView != null) {
            mView.redraw();
        }
    }

    /**
     * Handlers attach to the unit's root master, which may not be the named unit itself. The view
     * is then told the active unit as the selection presenter resolves it afterwards.
     */
    public void onSelectByNameRequested(String unitName) {
        Unit newUnit = mSelectionPresenter.selectByName(frame(), unitName);

        if (newUnit != null) {
            mTransformingHandlersPresenter.onSelection(newUnit.getRootMaster());
        } else {
            mTransformingHandlersPresenter.onSelectionCleared();
        }

        if (mView != null) {
            mView.onUnitSelected(mSelectionPresenter.getActiveUnit(frame()).orNull());
        }
    }

    /**
     * Navigation keeps the raw view position for panning, while the touch use case gets the scene
     * position.
     */
    public void onTouchDown(float[] xy) {
        mNavigablePresenter.onTouchDown(xy);
        mTouchPointUseCase.down(frame(), mSelectionPresenter, viewToScene(xy));

        if (mView != null) {
            mView.onUnitSelected(mSelectionPresenter.getActiveUnit(frame()).orNull());
        }
    }

    /**
     * Returns true when the drag moved a unit; the view redraws in either case.
     */
    public boolean onTouchMove(@Nonnull float[] xy) {
        boolean unitMoved = mTouchPointUseCase.move(frame(), mSelectionPresenter, viewToScene(xy));

        if (!unitMoved) {
            mNavigablePresenter.onTouchMove(xy);
        }

        if (mView != null) {
            mView.redraw();
        }

        return unitMoved;
    }

    public void onTouchUp() {
        mNavigablePresenter.onTouchUp();
        mTransformingHandlersPresenter.onTouchUp();

        // The tutorial event is posted only when the touch use case reports a completed move.
        if (mTouchPointUseCase.up(frame(), mSelectionPresenter)) {
            EventBus.getDefault().post(new MainTutorial.BoneMovedEvent());
        }

        if (mView != null) {
            mView.onUnitSelected(mSelectionPresenter.getActiveUnit(frame()).orNull());
        }
    }

    public void onViewAttached(@Nonnull IStickmanView view) {
        mView = view;
    }

    public void onViewDetach() {
        mView = null;
    }

    /**
     * Nothing is exposed unless a point is captured in the current frame.
     */
    public ExposedPointsUseCase.ExposedPoints pointsToExpose() {
        Optional<UPoint> point = mSelectionPresenter.capturedPoint(frame());
        if (point.isPresent()) {
            return mExposedPointsUseCase.findPointsToExpose(frame(), mSelectionPresenter, point.get());
        } else {
            return ExposedPointsUseCase.ExposedPoints.empty();
        }
    }

    public Scene scene() {
        return frame().getScene();
    }

    /**
     * Copies the first two values so the caller's array is left untouched, then maps the copy
     * through the forward matrix.
     */
    public float[] sceneToView(@Nonnull float[] xy) {
        float[] out = { xy[0], xy[1] };
        mNavigablePresenter.translateWithMatrix(out, matrices().first);
        return out;
    }

    public SelectionPresenter selectionPresenter() {
        return mSelectionPresenter;
    }

    /**
     * Later frame() calls, and therefore selection lookups, use the new fetcher.
     */
    public void setFrameFetcher(@Nonnull IFrameFetcher frameFetcher) {
        mFrameFetcher = frameFetcher;
    }

    /**
     * Does the reverse of sceneToView using the inverted navigation matrix; the caller's array is
     * again left untouched.
     */
    public float[] viewToScene(@Nonnull float[] xy) {
        float[] out = { xy[0], xy[1]};
        mNavigablePresenter.translateWithMatrix(out, matrices().second);
        return out;
    }
}
