/*
 * Paints one editor frame in layers through static helpers: drawOnions overlays filtered copies of
 * units from neighbouring frames, drawUnits paints the frame's units in arrange order with masks,
 * pale filters and alpha overrides, drawSkeletons overlays unit skeletons, and drawHandlers paints
 * the presenter's handlers. Each helper reads its state from an SVPresenter or Frame together with
 * a shared FrameDrawerConfig. When the config asks for it, shouldDraw skips units that fall
 * outside the camera area.
 */
package ru.prinoto.stickman.units.drawers.frame;

import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.GeneralMatrixUtils;
import com.lansatro.commons.utils.GraphicUtils;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.core.PictureMove;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Masks;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.drawers.DefaultSkeletonDrawer;
import ru.prinoto.stickman.units.drawers.Drawers;
import ru.prinoto.stickman.units.drawers.UnitDrawerConfig;
import ru.prinoto.stickman.units.handlers.AbstractHandler;

public class FrameDrawer {

    /**
     * Per-pass drawing options. mMatrix is copied into each UnitDrawerConfig, so changes made
     * while drawing units do not reach it.
     */
    public static class FrameDrawerConfig {
        public Matrix mMatrix;
        public RectF mVisibleScreen;
        /**
         * Still read by drawOnions: onions are skipped whenever this is false.
         */
        @Deprecated
        public boolean mIsFrameSelected;
        /**
         * drawUnits draws the units listed here with mNoAlpha set. TreeSet membership relies on
         * Unit's comparison order, not on equals.
         */
        public Set<Unit> mNoAlphaSet = new TreeSet<Unit>();
        /**
         * In preview no onions or pale filters are drawn, and master/slave areas are hidden.
         */
        public boolean mIsPreview;
        public boolean mRestrictDrawAreaByCamera;

        public FrameDrawerConfig(Matrix matrix, RectF visibleScreen) {
            mMatrix = matrix;
            mVisibleScreen = visibleScreen;
        }
    }

    /**
     * Maps the scene-sized rectangle (0,0,w,h) through the inverse of the camera transform, giving
     * the area the camera covers in unit coordinates. For example, a camera that scales by 2 turns
     * a 100x50 scene into the rectangle (0,0,50,25).
     */
    private static RectF cameraRectangle(Scene scene, PictureMove cam) {
        Matrix inv = GeneralMatrixUtils.matrix();
        cam.toMatrix(inv);
        inv.invert(inv);
        RectF rect = new RectF(0, 0, scene.mSize.w, scene.mSize.h);
        inv.mapRect(rect);
        return rect;
    }

    public static void drawHandlers(SVPresenter pres, Canvas canvas, float scale) {
        // Handlers are drawn only when they are activated and the selection has no captured point
        // on the current frame.
        boolean allowed = pres.handlersPresenter().areActivated()
                && !pres.selectionPresenter().capturedPoint(pres.frame()).isPresent();

        if (allowed) {
            // unit handlers
            for (AbstractHandler handler : pres.handlersPresenter().all()) {
                Drawers.ofHandler().draw(handler, canvas, scale);
            }

        }
    }

    public static void drawOnions(SVPresenter pres, Canvas canvas, FrameDrawerConfig config) {
        final Scene scene = pres.scene();
        final Frame frame = pres.frame();

        // Despite its name, a true shouldOnion means no onions are drawn. Any one of these makes
        // the method return: preview, the drawing config's mNoOnion flag, a start scene with no
        // latched unit, the setting equal to the third ONION_MODES entry, or an unselected frame.
        boolean shouldOnion = config.mIsPreview || pres.getDrawingConfig().mNoOnion;
        shouldOnion |= scene.isStart() && !scene.getUnitLatch().has();
        shouldOnion |= StickmanApp.ONION_MODES[2].equals(StickmanApp.getSettings().mOnion)
                || !config.mIsFrameSelected;

        if (shouldOnion) {
            return;
        }

        UnitDrawerConfig unitConfig = new UnitDrawerConfig();
        // A copy, so drawers cannot change config.mMatrix.
        unitConfig.mSceneMatrix = new Matrix(config.mMatrix);
        unitConfig.mDrawMasterSlaveAreas = false;

        if (scene.getUnitLatch().has()) {
            String unitName = scene.getUnitLatch().getName().get();
            // Nothing is onioned if the current frame lacks the latched unit.
            if (!frame.findUnitByExactName(unitName).isPresent()) {
                return;
            }

            // The slots hold the latched unit's copy from two frames back, one back, one ahead and
            // two ahead. A slot stays null where the frame or the unit is missing. The slot index
            // also picks the matching sOnionFilters entry, so that array needs at least four
            // filters.
            Unit[] units = new Unit[4];
            Frame prev = frame.previous();
            Frame next = frame.next();

            if (prev != null) {
                units[1] = prev.findUnitByExactName(unitName).orNull();
                if (prev.previous() != null) {
                    units[0] = prev.previous().findUnitByExactName(unitName).orNull();
                }
            }

            if (next != null) {
                units[2] = next.findUnitByExactName(unitName).orNull();
                if (next.next() != null) {
                    units[3] = next.next().findUnitByExactName(unitName).orNull();
                }
            }

            final float ALPHA_THRESHOLD = 0.05f;

            for (int i=0; i<4; ++i) {
                Unit u = units[i];
                // Units with alpha at or below 0.05 are skipped. unitConfig is shared across the
                // loop, so the filter and mNoAlpha are set again for each unit.
                if (u != null && u.getAlpha() > ALPHA_THRESHOLD) {
                    unitConfig.mColorFilter = GraphicUtils.sOnionFilters[i];
                    unitConfig.mNoAlpha = false;

                    Drawers.of(u).draw(pres, u, canvas, unitConfig);
                }
            }

        } else {
            // Throws if there is no previous frame. Only the previous frame is onioned here, in
            // gray and with mNoAlpha set.
            Preconditions.checkNotNull(frame.previous());

            unitConfig.mColorFilter = GraphicUtils.sGrayOnionFilter;
            unitConfig.mNoAlpha = true;
            for (Unit u : frame.previous().getUnits()) {
                // no onions for hidden units
                if (isUnitMask(u) || !(u.getAlpha() > 0.05f)) {
                    continue;
                }
                Drawers.of(u).draw(pres, u, canvas, unitConfig);
            }
        }
    }

    public static void drawSkeletons(Frame f,
                                     Canvas canvas,
                                     DefaultSkeletonDrawer skeletoned,
                                     FrameDrawerConfig config) {

        // draw latched unit skeleton
        if (f.getScene().getUnitLatch().has()) {
            String latch = f.getScene().getUnitLatch().getName().get();
            Optional<Unit> latched = f.findUnitByExactName(latch);
            if (latched.isPresent()) {
                // With a latched unit, only that unit's structure gets skeletons, and the camera
                // restriction in shouldDraw is not applied.
                for (Unit unit : f.structureOf(latched.get())) {
                    skeletoned.drawSkeleton(unit, canvas, false);
                }
            }
        } else {
            // draw skeletons
            for (Unit unit : f.getUnits()) {

                if (!shouldDraw(unit, config)) {
                    continue;
                }
                skeletoned.drawSkeleton(unit, canvas, false);
            }
        }
    }

    public static void drawUnits(SVPresenter pres, Canvas canvas, FrameDrawerConfig config) {
        // draw units
        UnitDrawerConfig unitConfig = new UnitDrawerConfig();
        // Master/slave areas are shown only outside preview.
        unitConfig.mDrawMasterSlaveAreas = !config.mIsPreview;
        unitConfig.mSceneMatrix = new Matrix(config.mMatrix);

        final Scene scene = pres.scene();
        final Frame frame = pres.frame();
        final Unit mask = findMask(frame);
        // With no mask, no unit is masked. Otherwise the set holds the units on the mask's
        // affected side, as chosen by unitsAffectedByMask.
        final Set<Unit> masked = mask == null ? Collections.<Unit> emptySet() : unitsAffectedByMask(frame, mask);

        // Sorting by ArrangeComparator fixes the paint order: units later in the list are drawn
        // over earlier ones.
        for (Unit unit : FluentIterable.from(frame.getUnits()).toSortedList(new Unit.ArrangeComparator())) {
            // the mask unit itself is not drawn
            if (mask == unit || !shouldDraw(unit, config)) {
                continue;
            }

            // Set or cleared on every pass, so one unit's mask never carries over to the next.
            unitConfig.mMask = mask == null ? null : masked.contains(unit) ? mask : null;

            // Non-active units should be palish when units are LOCKED
            ColorMatrixColorFilter filter = null;
            // A unit is paled only when some unit is latched, this unit is not connected to it,
            // and the pass is not a preview.
            if ((scene.getUnitLatch().has() && !scene.getUnitLatch().isConnectedToLatched(frame, unit))
                    & !config.mIsPreview) {
                filter = GraphicUtils.sPaleFilter;
            }
            unitConfig.mColorFilter = filter;

            unitConfig.mNoAlpha = config.mNoAlphaSet.contains(unit);

            Drawers.of(unit).draw(pres, unit, canvas, unitConfig);
        }
    }

    private static Unit findMask(Frame frame) {
        // drawUnits treats a null result as no mask.
        return frame.getScene().mMasks.findMaskOnFrame(frame);
    }

    private static boolean isUnitMask(Unit unit) {
        // Any mode other than NO counts as a mask.
        return unit.getScene().mMasks.getMode(unit) != Masks.MODE.NO;
    }

    /**
     * Each unit tested gets a freshly computed camera rectangle, built from the camera move of
     * that unit's own frame.
     */
    private static boolean shouldDraw(Unit unit, FrameDrawerConfig config) {
        Scene scene = unit.getOwnFrame().getScene();

        if (config.mRestrictDrawAreaByCamera) {
            return !unit.isOutOfSight(cameraRectangle(scene, unit.getOwnFrame().mCameraMove));
        } else {
            return true;
        }
    }

    private static Set<Unit> unitsAffectedByMask(Frame frame, Unit mask) {
        // HIDE_BELOW takes the units ordered strictly before the mask by Unit's comparison, and
        // every other mode takes those strictly after. Either way the mask itself is excluded.
        if (frame.getScene().mMasks.getMode(mask) == Masks.MODE.HIDE_BELOW) {
            return new TreeSet<>(frame.getUnits()).headSet(mask, false);
        } else {
            return new TreeSet<>(frame.getUnits()).tailSet(mask, false);
        }

    }


}
