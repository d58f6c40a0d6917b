/*
 * Draws speech-bubble units one edge at a time. For each edge it places a nine-patch background
 * stretched to the bubble's width and height, then the bubble's text layout. Both are scaled by
 * the unit's scale, moved to the edge start, rotated by the edge angle and mapped through the
 * scene matrix. draw wraps this in canvas layers for an optional mask and for translucency. The
 * mask unit is then drawn by a UnitDrawer in mirroring mode, clipped to the bubble's bounding box.
 * Nine-patch drawables are cached statically per edge key and assets state.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.lansatro.commons.utils.GeneralMatrixUtils;
import com.lansatro.commons.utils.ScrProps;

import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitAssets;

public class SpeechBubbleDrawer extends AbstractDrawer {

    /**
     * The key includes the assets state, so one edge gets a separate entry for each state; this
     * class only adds entries and never removes them.
     */
    private final static Map<ExtEdgeKey, NinePatchDrawable> sLocalDrawableCash = new HashMap<>();

    /**
     * Wraps the bitmap in a stretchable drawable built from the bitmap's own nine-patch chunk.
     */
    private static NinePatchDrawable create9Patch(Bitmap bitmap) {

        byte[] chunk = bitmap.getNinePatchChunk();
        NinePatch np = new NinePatch(bitmap , chunk, null);
        NinePatchDrawable npDrawable = new NinePatchDrawable(StickmanApp.sInstance.getResources(), np);
        return npDrawable;
    }

    private void doDrawBubble(SpeechBubble unit, Canvas canvas, UnitDrawerConfig config) {
        // This save pairs with the restore at the end. The setMatrix calls inside the loop replace
        // the canvas matrix outright, so that restore is what brings back the caller's matrix.
        canvas.save();

        for (UEdge edge : unit.getEdges()) {
            UnitAssets.EdgeKey key = new UnitAssets.EdgeKey();
            key.start = edge.mStart.getId();
            key.end = edge.mEnd.getId();
            key.unitName = SceneHelper.removeNumber(unit.getName());
            key.flipped = unit.isFlipped();

            UnitAssets.EdgeAsset drawable = unit.getScene().getDrawable(key, unit.getAssetsState());

            // The asset offsets are multiplied by the unit scale. When the edge has no asset they
            // are 0, and only the text is drawn for that edge.
            float x_offset = drawable == null ? 0 : drawable.x_offset * unit.getScale();
            float y_offset = drawable == null ? 0 : drawable.y_offset * unit.getScale();

            // The shared matrix is reused for each edge. Its steps run in this order: scale,
            // translate, rotate, then the scene matrix. Example: at scale 2 with asset offset
            // (5,3) and edge start (100,50), the local origin lands at (110,56) and then turns by
            // the edge angle around (100,50).
            GeneralMatrixUtils.matrix().reset();
            float angle = edge.getAngle();

            Matrix txtTransform = new Matrix();
            GeneralMatrixUtils.matrix().setScale(unit.getScale(), unit.getScale());
            GeneralMatrixUtils.matrix().postTranslate(edge.mStart.x + x_offset, edge.mStart.y + y_offset);

            // the text is laid out without the bubble's rotation applied yet
            txtTransform.set(GeneralMatrixUtils.matrix());
            GeneralMatrixUtils.matrix().postRotate(angle, edge.mStart.x, edge.mStart.y);
            GeneralMatrixUtils.matrix().postConcat(config.mSceneMatrix);

            canvas.setMatrix(GeneralMatrixUtils.matrix());


            if (drawable != null) {
                // Cache lookup uses a copy of the edge key plus the assets state, so a drawable is
                // built only the first time a key and state pair is seen.
                ExtEdgeKey ek = new ExtEdgeKey(key);
                ek.state = unit .getAssetsState();
                NinePatchDrawable draw = sLocalDrawableCash.get(ek);
                if (draw == null) {
                    draw = create9Patch(drawable.bitmap);
                    sLocalDrawableCash.put(ek, draw);
                }
                // The nine-patch stretches to mWidth by mHeight in the edge's local space, before
                // rotation and the scene matrix.
                Rect bubbleRect = new Rect(0, 0, unit.mWidth, unit.mHeight);
                draw.setBounds(bubbleRect);
                draw.setColorFilter(config.mColorFilter);
                draw.draw(canvas);

            }

            // This shift comes after the unit scale, so the unit scale does not enlarge it. The
            // text then takes the same rotation and scene matrix as the background.
            txtTransform.postTranslate(15, ScrProps.scale(7));
            txtTransform.postRotate(angle, edge.mStart.x, edge.mStart.y);
            txtTransform.postConcat(config.mSceneMatrix);

            canvas.setMatrix(txtTransform);
            // The filter is cleared after drawing so the config's filter does not stay on the
            // unit's text paint for later draws.
            unit.mTextLayout.getPaint().setColorFilter(config.mColorFilter);
            unit.mTextLayout.draw(canvas);
            unit.mTextLayout.getPaint().setColorFilter(null);
        }

        canvas.restore();
    }

    @Override
    public void update() {

    }

    @Override
    public void draw(SVPresenter presenter, Unit u, Canvas canvas, UnitDrawerConfig config) {
        final SpeechBubble unit = (SpeechBubble)u;
        // The text layout is built lazily through update() the first time the bubble is drawn.
        if (unit.mTextLayout == null) {
            unit.update();
        }

        mOpsPaint.reset();
        mOpsPaint.setColorFilter(config.mColorFilter);
        UPoint[] boundingBox = unit.getBoundingBox();

        // With a mask, the bubble is drawn into an offscreen layer bounded by the bounding box, so
        // the mask pass below only changes that layer. Without a mask, a plain save is enough.
        if (config.mMask == null) {
            canvas.save();
        } else {
            canvas.saveLayer(boundingBox[0].x, boundingBox[0].y, boundingBox[1].x, boundingBox[1].y,
                    mOpsPaint, CANVAS_FLAG);
        }

        boolean translucent;
        // Only an alpha below 1 that the config does not override opens a layer. Example: alpha
        // 0.5 gives layer alpha 128.
        if (config.mNoAlpha || unit.getAlpha() >= 1) {
            translucent = false;
        } else {
            translucent = true;
        }
        if (translucent) {
            int alpha = (int)(unit.getAlpha() * 256);
            mAlphaPaint.setAlpha(alpha);
            canvas.saveLayer(boundingBox[0].x, boundingBox[0].y, boundingBox[1].x, boundingBox[1].y,
                    mAlphaPaint, CANVAS_FLAG);
        }

        doDrawBubble(unit, canvas, config);

        // The mask unit is drawn in UnitDrawer's SRC_OUT mirroring mode into the layer opened
        // above, clipped to the bounding box, using a new UnitDrawer for this pass.
        if (config.mMask != null) {
            UnitDrawer mUnitDrawer = new UnitDrawer();
            canvas.save();
            canvas.setMatrix(config.mSceneMatrix);
            canvas.clipRect(boundingBox[0].x, boundingBox[0].y, boundingBox[1].x, boundingBox[1].y);
            mUnitDrawer.doDrawUnit(config.mMask, canvas, config.mSceneMatrix, true);
            canvas.restore();
        }

        // Restores mirror the saves: the alpha layer closes first and is composited at its alpha,
        // then the outer save or mask layer closes.
        if (translucent)
            canvas.restore();

        canvas.restore();
    }


    /**
     * Adds the assets state to an edge key so the drawable cache tells states apart.
     */
    private static class ExtEdgeKey extends UnitAssets.EdgeKey {

        int state;

        ExtEdgeKey(UnitAssets.EdgeKey orig) {
            super(orig);
        }

        @Override
        public boolean equals(Object o) {
            // The exact class check means an ExtEdgeKey never equals a plain EdgeKey, even when
            // they share the same edge fields.
            if (o == null || o.getClass() != ExtEdgeKey.class) {
                return false;
            }

            ExtEdgeKey ek = (ExtEdgeKey)o;
            return super.equals(ek) && ek.state == state;
        }

        @Override
        public int hashCode() {
            return super.hashCode()+state*9178193;
        }
    }
}
