/*
 * Draws ordinary units from bitmap assets, one per edge. doDrawUnit picks the face asset for an
 * edge ending at "head" when the unit has a face id, and the asset for the edge's start and end
 * ids otherwise. It draws each bitmap scaled, offset, rotated by the edge angle and mapped through
 * the scene matrix. draw wraps this in layers for an optional mask and for translucency, with the
 * mask being a second unit drawn in an erasing mode. It can then mark exposed attach points with
 * coloured circles.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.lansatro.commons.utils.UIMatrices;

import java.util.Map;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.SlavesRegistry;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitAssets;

public class UnitDrawer extends AbstractDrawer {

    private String TAG = "unitdrawer";

    private final static int OPAQUE = 0xFF;
    /**
     * Alpha out of 255 for the attach-point circles.
     */
    private final static int EXPOSE_OPACITY = 170;

    UnitDrawer() {}

    void doDrawUnit(@Nonnull Unit unit, @Nonnull Canvas canvas, @Nonnull Matrix sceneMatrix,
                    boolean mirroring) {
        canvas.save();

        // One key is reused for every edge. The head branch calls reset() before setting faceId,
        // and the other branch sets unitName, start, end, flipped and faceId, so values from the
        // previous edge do not mix into this lookup.
        UnitAssets.EdgeKey key = new UnitAssets.EdgeKey();
        for (UEdge edge : unit.getEdges()) {
            if ("head".equals(edge.mEnd.mSemanticName) && unit.getFaceId() != -1) {
                key.reset();
                key.faceId = unit.getFaceId();
            } else {
                key.unitName = SceneHelper.removeNumber(unit.getName());
                key.start = edge.mStart.getId();
                key.end = edge.mEnd.getId();
                key.flipped = unit.isFlipped();
                key.faceId = -1;
            }

            UnitAssets.EdgeAsset drawable = unit.getScene().getDrawable(key, unit.getAssetsState());
            // An edge with no asset for the current assets state is skipped.
            if (drawable == null)
                continue;
            float x_offset = drawable.x_offset * unit.getScale();
            float y_offset = drawable.y_offset * unit.getScale();

            Matrix transform = UIMatrices.ops();
            transform.reset();
            float angle = edge.getAngle();
            // A flipped unit whose asset is not already flipped gets a negated y scale and a
            // subtracted y offset, which mirrors the bitmap across the edge line. Example: scale
            // 1, start y 50 and y offset 4 put the origin at y 46 instead of 54.
            if (unit.isFlipped() && !drawable.nativeFlipped) {
                transform.setScale(unit.getScale(), -unit.getScale());
                transform.postTranslate(edge.mStart.x + x_offset, edge.mStart.y - y_offset);
            } else {
                transform.setScale(unit.getScale(), unit.getScale());
                transform.postTranslate(edge.mStart.x + x_offset, edge.mStart.y + y_offset);
            }
            transform.postRotate(angle, edge.mStart.x, edge.mStart.y);
            // The scene matrix is applied last, so everything before it is in unit coordinates.
            transform.postConcat(sceneMatrix);

            canvas.setMatrix(transform);
            // SRC_OUT keeps the source only where the layer is empty, so pixels already drawn
            // there become transparent wherever the mask bitmap covers them. The xfermode is then
            // cleared so later draws use normal blending.
            if (mirroring) {
                mOpsPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
                mOpsPaint.setStyle(Paint.Style.FILL);

                mOpsPaint.setColor(Color.TRANSPARENT);
                canvas.drawBitmap(drawable.bitmap, 0, 0, mOpsPaint);
                mOpsPaint.setXfermode(null);
                mOpsPaint.setColor(Color.RED);
            } else {
                canvas.drawBitmap(drawable.bitmap, 0, 0, mOpsPaint);
            }
        }

        canvas.restore();
    }

    @Override
    public void update() {

    }

    @Override
    public void draw(SVPresenter presenter, Unit unit, Canvas canvas, UnitDrawerConfig config) {

        // mOpsPaint also draws the edge bitmaps in doDrawUnit, so the config's color filter tints
        // them.
        mOpsPaint.reset();
        mOpsPaint.setColorFilter(config.mColorFilter);
        UPoint[] boundingBox = unit.getBoundingBox();

        if (config.mMask == null) {
            canvas.save();
        } else {
            canvas.saveLayer(boundingBox[0].x, boundingBox[0].y, boundingBox[1].x, boundingBox[1].y,
                    mOpsPaint, CANVAS_FLAG);
        }

        boolean translucent;
        if (config.mNoAlpha || unit.getAlpha() >= 1) {
            translucent = false;
        } else {
            translucent = true;
        }
        if (translucent) {
            // Example: alpha 0.25 gives a layer alpha of 64.
            int alpha = (int)(unit.getAlpha() * 256);
            mAlphaPaint.setAlpha(alpha);
            canvas.saveLayer(boundingBox[0].x, boundingBox[0].y, boundingBox[1].x, boundingBox[1].y,
                    mAlphaPaint, CANVAS_FLAG);
        }

        // The unit is drawn first so that the mask pass has destination pixels to cut from.
        doDrawUnit(unit, canvas, config.mSceneMatrix, false);

        if (config.mMask != null) {

            canvas.save();
            canvas.setMatrix(config.mSceneMatrix);
            // The clip keeps the mask from changing anything outside the unit's bounding box.
            canvas.clipRect(boundingBox[0].x, boundingBox[0].y, boundingBox[1].x, boundingBox[1].y);
            doDrawUnit(config.mMask, canvas, config.mSceneMatrix, true);
            canvas.restore();
        }

        if (translucent)
            canvas.restore();

        canvas.restore();

        // This reset drops the color filter and any leftover settings before the attach circles
        // are drawn. The circles come after the final restore, so they use the caller's matrix
        // rather than a per-edge transform.
        mOpsPaint.reset();
        if (config.mDrawMasterSlaveAreas) {
            // Maps point id to attach kind. ATTACHABLE_MASTER points get one colour and every
            // other kind gets another, each drawn as a 25-unit circle at EXPOSE_OPACITY.
            Map<Integer, SlavesRegistry.ATTACH> map = presenter.pointsToExpose().exposedOf(unit.getName());
            mOpsPaint.setStyle(Paint.Style.FILL);
            for (Integer pid : map.keySet()) {
                SlavesRegistry.ATTACH a = map.get(pid);
                mOpsPaint.setColor(Color.parseColor(a == SlavesRegistry.ATTACH.ATTACHABLE_MASTER ? "#56e8a4" : "#ff5000"));
                mOpsPaint.setAlpha(EXPOSE_OPACITY);
                UPoint bp = unit.findPointById(pid);
                canvas.drawCircle(bp.x, bp.y, 25, mOpsPaint);
            }
            // Alpha goes back to full once the circles are done.
            mOpsPaint.setAlpha(OPAQUE);
        }
    }
}
