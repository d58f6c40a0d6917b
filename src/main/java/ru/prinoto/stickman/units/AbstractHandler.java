/*
 * Base for on-screen handles (rotate, scale, move) that drive another unit. A handler is a Unit
 * with one fixed base point. Moving that point is passed on to the controlled unit through
 * translateControlledUnit. Straying, attaching, slave-point and handler upkeep calls are delegated
 * to the controlled unit. The static block loads the three handle bitmaps once, on first use of
 * the class, so StickmanApp.sInstance must already be set by then.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.drawers.AbstractDrawer;
import ru.prinoto.stickman.units.drawers.HandlerDrawer;

abstract public class AbstractHandler extends Unit {

    /**
     * DEF_OFFSET is the base half-size of the handle's bounding box before zoom and screen
     * scaling.
     */
    public final static int DEF_OFFSET = 80;

    public boolean mIsVisible = true;

    /**
     * In the case painting things in absolute sizes, we need to scale them.
     * Otherwise handlers would be too big when zooming out and too little when zooming in
     */
    public static float sSceneMatrixMult = 1.0f;

    /**
     * The unit which is controlled by handler
     */
    protected Unit mControlled;


    static {
        EnvUtils.isTablet();
        // Fills the shared bitmap fields of the three subclasses, so every handle of a kind reuses
        // one decoded bitmap.
        RotateHandler.sHandlerBm = BitmapFactory.decodeResource(StickmanApp.sInstance.getResources(), R.drawable.rotator);
        ScaleHandler.sHandlerBm = BitmapFactory.decodeResource(StickmanApp.sInstance.getResources(), R.drawable.scaler);
        MoveHandler.sHandlerBm = BitmapFactory.decodeResource(StickmanApp.sInstance.getResources(), R.drawable.mover);
    }

    public AbstractHandler(Frame frame) {
        super(frame);
    }

    /**
     * Creates the single fixed base point at (0,0) with id 0, owned by this handler. The box is
     * then computed from it, because calculateBoundingBox reads the base point.
     */
    protected void init() {
        UPoint p = new UPoint(0, 0);
        p.mFixed = true;
        p.setId(0);
        p.setBase(true);
        p.setOwnUnit(this);
        addPoint(p);

        updateBoundingBox();

        mType = UnitsFactory.TYPE.HANDLER;
    }

    @Override
    public void select() {

    }

    @Override
    public void unselect() {

    }

    @Override
    public Unit getControlled() {
        return mControlled;
    }

    @Override
    public boolean isHandler() {
        return true;
    }

    @Override
    public boolean isStraying() {
        return mControlled.isStraying();
    }

    @Override
    public boolean attemptAttach() {
        return mControlled.attemptAttach();
    }

    @Override
    public void calculateBoundingBox() {
        // The half side is DEF_OFFSET / sSceneMatrixMult / 1.5, passed through ScrProps.scale.
        // With a mult of 2, the pre-scale value is 80 / 2 / 1.5 ≈ 26.7, against ≈ 53.3 at 1.
        float dim = ScrProps.scale(DEF_OFFSET / sSceneMatrixMult / 1.5f);
        UPoint center = this.getBasePoint();
        this.mBoundingBox = new UPoint[]{new UPoint(center.x - dim, center.y - dim),
                new UPoint(center.x + dim, center.y + dim)};
    }

    /**
     * Moves the handler and translates the controlled unit by the same offset
     */
    @Override
    public void move(UPoint p, float a, float b) {
        // dx and dy are read from p before super.move runs, so they are the drag offset from the
        // old position. For example, p at (10,20) moved to (15,18) gives dx 5 and dy -2.
        float dx = a - p.x;
        float dy = b - p.y;
        super.move(p, a, b);

        translateControlledUnit(dx, dy);
    }

    @Override
    public float[] moveUnit(UPoint p, float a, float b, boolean checkstrays) {
        // The stray check is always off for the handler's own point. translateControlledUnit is
        // then called with a zero offset so the subclass can re-apply its effect to the controlled
        // unit.
        float[] result = super.moveUnit(p, a, b, false);
        translateControlledUnit(0, 0);
        return result;
    }

    @Override
    public void deleteItself() {

    }

    /**
     * Returns the controlled unit's center as a new {x, y} array.
     */
    protected float[] getControlledCenter() {
        UPoint c = mControlled.getCenter();
        return new float[]{c.x, c.y};
    }

    @Override
    public void exposeSlavePoint(boolean alfa) {
        mControlled.exposeSlavePoint(alfa);
    }

    protected abstract void translateControlledUnit(float dx, float dy);

    public abstract Bitmap getBitmap();

    @Override
    public void ensureHandlers() {
        mControlled.ensureHandlers();
    }

    @Override
    public void removeHandlers() {
        mControlled.removeHandlers();
    }

    /**
     * Replaces every point with p, marking it as base and owned by this handler. This keeps the
     * one-point layout that init sets up.
     */
    public void setBasePoint(UPoint p) {
        p.setBase(true);
        p.setOwnUnit(this);
        getPoints().clear();
        getPoints().add(p);
        mBasePoint = p;
    }

    @Override
    public AbstractDrawer getDrawer() {
        // The HandlerDrawer is created on first request and then reused.
        if (mUnitDrawer == null) {
            mUnitDrawer = new HandlerDrawer(this);
        }
        return mUnitDrawer;
    }

    public Unit getOwner() {
        return mControlled;
    }
}
