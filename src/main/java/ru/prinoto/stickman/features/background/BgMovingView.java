/*
 * Draws the current frame's background of a scene through the shared background drawer, instead of
 * the inherited bitmap, and passes the gesture-driven move to the drawer.
 */
package ru.prinoto.stickman.features.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Scene;

public class BgMovingView extends PictureMoverView {

    public BgMovingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Scene mScene;

    @Override
    protected void onDraw(Canvas canvas) {
        if (mScene == null) {
            return;
        }
        // The base multiplier and constant offsets build the canvas matrix. The user's move is
        // handed to the drawer separately as mMove.
        mOpMatrix.setScale(mDefaultMultiplier, mDefaultMultiplier);
        mOpMatrix.postTranslate(mConstantXOffset, mConstantYOffset);
        canvas.setMatrix(mOpMatrix);

        BackgroundData.BgDrawer.draw(mScene.currentFrame().getBg(), canvas, mMove, mScene, null, null);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // onDraw here never reads mImage, so storing it only matters to other code; the view is
        // just asked to redraw.
        mImage = bm;
        invalidate();
    }

    /**
     * Left empty, so the commit at the end of every updateMatrix does nothing in this view.
     */
    @Override
    public void commit() {
    }
}
