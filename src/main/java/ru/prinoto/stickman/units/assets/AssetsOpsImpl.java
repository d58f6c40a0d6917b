/*
 * Computes axis-aligned bounding boxes for units from the assets drawn on their edges. The public
 * entry point, updateBoundingBoxFor, routes speech bubbles to one path and every other unit to
 * another. A bubble's box comes from the bubble's own width and height, placed on its first edge.
 * Any other unit collects the transformed bitmap corners of its own assets and its slaves' assets,
 * plus its own points, then takes the extremes and widens them to a minimum size. Each path writes
 * the result into the unit's mBoundingBox as a pair: the minimum corner, then the maximum corner.
 */
package ru.prinoto.stickman.units.assets;

import android.graphics.Matrix;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitAssets;
import ru.prinoto.stickman.units.UnitState;

public class AssetsOpsImpl implements IAssetsOperator {

    /**
     * Asset store queried by both paths, with an edge key and the unit's assets state.
     */
    private UnitAssets mAssets;

    public AssetsOpsImpl(UnitAssets assets) {
        mAssets = assets;
    }

    /**
     * Calculate bounding box for bubble
     */
    private void doUpdateBoundingBoxFor(@Nonnull SpeechBubble b) {
        Matrix m = new Matrix();
        Collection<UPoint> points = new LinkedList<UPoint>();

        // A bubble with no edges keeps whatever bounding box it already had.
        if (b.getEdges().isEmpty())
            return;

        // calc as if it's not flipped, no matter how it's actually oriented

        UnitState state = b.mState;
        // Only the first edge the iterator yields places the bubble.
        UEdge edge = b.getEdges().iterator().next();
        UnitAssets.EdgeKey k = new UnitAssets.EdgeKey();
        k.start = edge.mStart.getId();
        k.end = edge.mEnd.getId();
        k.unitName = SceneHelper.removeNumber(b.getName());
        // A missing asset leaves the offsets at zero, and the box then falls back to the edge's
        // endpoints.
        UnitAssets.EdgeAsset asset = mAssets.getDrawable(k, state.mAssetsState);
        float dx = asset == null ? 0 : asset.x_offset * state.mScale;
        float dy = asset == null ? 0 : asset.y_offset * state.mScale;
        float angle = edge.getAngle();
        // The order scale, then translate, then rotate about the edge start is needed. Example:
        // scale 2, start (10,20), offsets (3,4) give dx=6 and dy=8, so local (0,0) lands at
        // (16,28) before it is rotated about (10,20).
        m.setScale(state.mScale, state.mScale);
        m.postTranslate(edge.mStart.x + dx, edge.mStart.y + dy);
        m.postRotate(angle, edge.mStart.x, edge.mStart.y);

        if (asset != null) {
            // the bubble's own size is used here, not the size of the asset's bitmap
            float height = b.mHeight;
            float width = b.mWidth;

            // The four corners of the bubble rectangle in local coordinates, as x,y pairs.
            float points_mtrx[] = new float[] {
                    0, 0,
                    width, 0,
                    width, height,
                    0, height
            };
            m.mapPoints(points_mtrx);
            for (int i = 0; i < points_mtrx.length; i+=2) {
                points.add(new UPoint(points_mtrx[i], points_mtrx[i+1]));
            }
        }
        else {
            // here we take edge points without any changes
            points.add(edge.mStart);
            points.add(edge.mEnd);
        }

        UPoint topLeft = null;
        UPoint bottomLeft = null;
        UPoint bottomRight = null;
        UPoint topRight = null;

        // Finds the points with the smallest x, largest x, smallest y and largest y; strict
        // comparisons keep the earlier point on ties.
        for (UPoint p : points) {
            if (topLeft == null || p.x < topLeft.x) {
                topLeft = p;
            }
            if (bottomRight == null || p.x > bottomRight.x) {
                bottomRight = p;
            }
            if (bottomLeft == null || p.y < bottomLeft.y) {
                bottomLeft = p;
            }
            if (topRight == null || p.y > topRight.y) {
                topRight = p;
            }
        }
        // Box is (min x, min y) then (max x, max y).
        b.mBoundingBox = new UPoint[] {
                new UPoint(topLeft.x, bottomLeft.y),
                new UPoint(bottomRight.x, topRight.y)};
    }

    /**
     * Calculate bounding box for given unit, its assets and its slaves' assets
     */
    private void doUpdateBoundingBoxFor(@Nonnull Unit unit) {

        // getAssetsBoundingPoints returns a new list here, so appending to it changes no shared
        // state.
        List<UPoint> points = getAssetsBoundingPoints(unit);
        // can't forget about unit itself
        points.addAll(unit.getPoints());
        // also slaves
        for (Unit slave : unit.getAllSlaves()) {
            points.addAll(getAssetsBoundingPoints(slave));
        }

        // calculating
        UPoint bb0 = null; // min x
        UPoint bb1 = null; // max x
        UPoint bb2 = null; // min y
        UPoint bb3 = null; // max y

        for (UPoint p : points) {
            if (bb0 == null || p.x < bb0.x) {
                // Copies the point so that the widening below cannot move the unit's own points.
                bb0 = new UPoint(p);
            }
            if (bb1 == null || p.x > bb1.x) {
                bb1 = new UPoint(p);
            }
            if (bb2 == null || p.y < bb2.y) {
                bb2 = new UPoint(p);
            }
            if (bb3 == null || p.y > bb3.y) {
                bb3 = new UPoint(p);
            }
        }
        // make bounds not smaller than some minimum size
        float sizeLimit = 60;
        if (bb1.x - bb0.x < sizeLimit) {
            bb1.x += sizeLimit / 2;
            bb0.x -= sizeLimit / 2;
        }
        if (bb3.y - bb2.y < sizeLimit) {
            bb3.y += sizeLimit / 2;
            bb2.y -= sizeLimit / 2;
        }

        unit.mBoundingBox = new UPoint[] {
                new UPoint(bb0.x, bb2.y),
                new UPoint(bb1.x, bb3.y)};
    }

    @Override
    public List<UPoint> getAssetsBoundingPoints(@Nonnull Unit u) {
        List<UPoint> res = new LinkedList<>();
        Matrix m = new Matrix();
        UnitAssets.EdgeKey k = new UnitAssets.EdgeKey();
        UnitState state = u.mState;
        for (UEdge edge : u.getEdges()) {
            if ("head".equals(edge.mEnd.mSemanticName) && state.mFaceId != -1) {
                k.reset();
                k.faceId = state.mFaceId;
            }
            else {
                k.unitName = SceneHelper.removeNumber(u.getName());
                k.start = edge.mStart.getId();
                k.end = edge.mEnd.getId();

                // no face for this edge
                k.faceId = -1;
            }

            UnitAssets.EdgeAsset asset = mAssets.getDrawable(k, state.mAssetsState);
            // Edges without an asset add no points.
            if (asset == null) {
                continue;
            }

            float dx = asset.x_offset * state.mScale;
            float dy = asset.y_offset * state.mScale;
            float angle = edge.getAngle();
            // A flipped unit whose asset is not natively flipped gets a negative y scale, and its
            // vertical offset is subtracted, which mirrors the bitmap about the edge start.
            if (u.isFlipped() && !asset.nativeFlipped) {
                m.setScale(state.mScale, -state.mScale);
                m.postTranslate(edge.mStart.x + dx, edge.mStart.y - dy);
            } else {
                m.setScale(state.mScale, state.mScale);
                m.postTranslate(edge.mStart.x + dx, edge.mStart.y + dy);
            }
            m.postRotate(angle, edge.mStart.x, edge.mStart.y);

            // The bitmap's pixel size is used here, unlike the bubble path, which uses the
            // bubble's own size.
            float h = (float) asset.bitmap.getHeight();
            float w = (float) asset.bitmap.getWidth();
            float points[] = new float[]{
                    0, 0,
                    w, 0,
                    w, h,
                    0, h
            };
            m.mapPoints(points);
            for (int i = 0; i < points.length; i+=2) {
                res.add(new UPoint(points[i], points[i+1]));
            }
        }

        return res;
    }

    @Override
    public void updateBoundingBoxFor(@Nonnull Unit u) {
        // Speech bubbles take the bubble path; every other unit takes the asset-corner path.
        if (u instanceof SpeechBubble) {
            doUpdateBoundingBoxFor((SpeechBubble) u);
        }
        else {
            doUpdateBoundingBoxFor(u);
        }
    }
}
