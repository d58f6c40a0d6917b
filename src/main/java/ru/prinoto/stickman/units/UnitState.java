/*
 * Holds one pose of a unit: its points, the edges derived from them, and scale, opacity, flip,
 * face, arrangement and asset state. Points are added first, then one of the doLinkage methods
 * links each non-base point to its parent by id and rebuilds mEdges, so the edges are stale or
 * empty until linkage runs. Transforms build an android Matrix and map every point, optionally
 * recursing into slave units' states. Copies go through set, which rebuilds the points, or
 * setReusingPoints, which writes into the existing ones.
 */
package ru.prinoto.stickman.units;

import android.graphics.Matrix;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.GeneralMatrixUtils;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

public class UnitState {

    /**
     * Points of the unit in this state
     */
    // may be linked to other UnitState instance
    public List<UPoint> mPoints = new LinkedList<>();

    /**
     * Lines connecting points.
     */
    public List<UEdge> mEdges = ImmutableList.of();

    /**
     * Additional data of the unit, copied along with the state
     */
    public AbstractMeta mMeta;

    /**
     * Current scale of the unit
     */
    public float mScale = 1f;

    /**
     * Opacity of the unit
     */
    public float mAlpha = 1;

    /**
     * State of the assets the edges are drawn with
     */
    public int mAssetsState = UnitAssets.STATE_DEFAULT;

    /**
     * Makes unit flipped if any
     */
    public boolean mFlipped = false;

    public int mFaceId = -1;

    public int mArrange = 0;

    public UnitState() {

    }

    /**
     * Returns every field to its constructor value; set depends on this, so a source with null
     * meta leaves mMeta null, and mEdges stays empty until the next linkage.
     */
    private void reset() {
        mFlipped = false;
        mScale = 1;
        mAlpha = 1;
        mFaceId = -1;
        mAssetsState = UnitAssets.STATE_DEFAULT;
        mArrange = 0;

        mMeta = null;
        mPoints.clear();
        mEdges = ImmutableList.of();
    }

    /**
     * Each non-base point gives one edge from its parent to itself, ordered by the asset weight
     * the scene reports for that edge; parent links must already be set, and the result is an
     * immutable list that later insertPoint calls do not update.
     */
    private void sortEdges(Scene scene, String unitName) {
        UnlinkedLayerComparator comparator = new UnlinkedLayerComparator();
        comparator.mScene = scene;
        comparator.mUnitName = unitName;
        comparator.mUnitState = this;

        mEdges = FluentIterable
                .from(mPoints)
                .filter((UPoint p) -> !p.isBase())
                .transform((UPoint p) -> new UEdge(p.getParent(), p))
                .toSortedList(comparator);
    }

    /**
     * With applyToSlave the same matrix reaches each slave's state recursively, so a whole chain
     * of attached units moves as one.
     */
    public void applyMatrix(Matrix m, boolean applyToSlave) {
        for (UPoint p : mPoints) {
            p.map(m);

            if (applyToSlave && p.hasSlave()) {
                p.getSlave().mState.applyMatrix(m, applyToSlave);
            }
        }
    }

    /**
     * With withPoints false the copy has attributes but no points and no edges.
     */
    public UnitState copy(boolean withPoints) {
        UnitState us = new UnitState();
        us.set(this, withPoints);
        return us;
    }

    // links points to their parents, edges are sorted by the linked layers
    public void doLinkage() {
        for (UPoint up : mPoints) {
            if (up.isBase())
                continue;

            // If no point has this parent id, findPointById yields null and that null becomes the
            // parent.
            UPoint parent = findPointById(up.mParentId);
            up.setParent(parent);
        }
        sortEdges();
    }

    // links points to their parents, edges are sorted by the weights from the scene's assets
    public void doLinkage(Scene scene, String uname) {
        for (UPoint up : mPoints) {
            if (up.isBase())
                continue;

            UPoint parent = findPointById(up.mParentId);
            up.setParent(parent);
        }
        sortEdges(scene, uname);
    }

    public UEdge findEdgeByPointsId(final int id1, final int id2) {
        // Edge direction is ignored; Iterables.find throws NoSuchElementException when nothing
        // matches.
        Predicate<UEdge> pr = e -> (e.mStart.getId() == id1 && e.mEnd.getId() == id2)
                    || (e.mStart.getId() == id2 && e.mEnd.getId() == id1);

        return Iterables.find(mEdges, pr);
    }

    public UPoint findPointById(final int id) {
        return Iterables
                .tryFind(mPoints, up -> up.getId() == id)
                .orNull();
    }

    public UPoint findPointBySemanticName(final String semanticName) {
        return Iterables
                .tryFind(mPoints, up -> semanticName.equals(up.mSemanticName))
                .orNull();
    }

    public UPoint getBase() {
        // Throws NoSuchElementException when there is no base point; tryGetBase returns absent
        // instead.
        return Iterables.find(mPoints, UPoint::isBase);
    }

    public void insertPoint(UPoint p) {
        mPoints.add(p);
    }

    public boolean isomorphicTo(UnitState us2) {
        return false;
    }

    /**
     * Hash built from the sorted parent ids of all non-base points
     */
    public long quickHash() {
        // Depends only on the multiset of parent ids, not on point ids or positions: parents 3, 1,
        // 1 sort to the string "113", whose String hash is returned.
        StringBuilder hash = new StringBuilder();
        FluentIterable
                .from(mPoints)
                .filter(p -> !p.isBase())
                .transform(p -> p.mParentId)
                .toSortedList(Integer::compare)
                .forEach(hash::append);

        String s = hash.toString();
        Log.d("QHASH", s);
        return s.hashCode();
    }

    // rotate with all slaves subpoints
    public void rotate(float angle, float px, float py) {
        Matrix m = GeneralMatrixUtils.matrix();
        m.reset();
        m.setRotate(angle, px, py);
        applyMatrix(m, true);
    }

    public void scaleAt(float px, float py, float scale) {
        // Undoing the current scale first makes the result absolute: with mScale 2, scaleAt(px,
        // py, 3) scales by 0.5 (mScale becomes 1), then each point is scaled by 3 about the pivot
        // and mScale ends at 3.
        scaleBy(px, py, 1/mScale);
        mScale = scale;

        for (UPoint p : mPoints) {
            float dx = (px - p.x);
            float dy = (py - p.y);
            p.x = px - dx * mScale ;
            p.y = py - dy * mScale ;
        }

    }

    public void scaleBy(float px, float py, float scale) {
        // Each point slides along its line to the pivot: px 10, x 4, scale 2 gives dx 6 and x =
        // -2. Slaves are not touched, and mScale accumulates multiplicatively.
        for (UPoint p : mPoints) {
            float dx = (px - p.x);
            float dy = (py - p.y);
            p.x = px - dx * scale;
            p.y = py - dy * scale;
        }

        mScale *= scale;
    }

    public void set(UnitState src, boolean withPoints) {
        reset(); // TODO у нас может не быть одинаковых атрибутов, тогда они не сбросятся
        mFlipped = src.mFlipped;
        mScale = src.mScale;
        mAlpha = src.mAlpha;
        mFaceId = src.mFaceId;
        mAssetsState = src.mAssetsState;
        mArrange = src.mArrange;
        if (src.mMeta != null) {
            // Meta is duplicated through copy() so the two states never share it.
            mMeta = src.mMeta.copy();
        }

        if (withPoints) {
            // Points are copied one by one and left unlinked, so doLinkage must run before mEdges
            // is used.
            for (UPoint p : src.mPoints) {
                insertPoint(p.copy());
            }
        }
    }

    public void setOwnUnit(@Nullable Unit u) {
        for (UPoint up : mPoints) {
            up.setOwnUnit(u);
        }
    }

    // this method creates no new points, it copies the data into the existing ones
    public void setReusingPoints(UnitState src) {
        // No reset here, so when the source meta is null the old mMeta stays.
        mFlipped = src.mFlipped;
        mScale = src.mScale;
        mAlpha = src.mAlpha;
        mFaceId = src.mFaceId;
        mAssetsState = src.mAssetsState;
        mArrange = src.mArrange;
        if (src.mMeta != null) {
            mMeta = src.mMeta.copy();
        }

        // Throws IllegalStateException when the point counts differ; each source point is then
        // matched to a local point by id.
        Preconditions.checkState(src.mPoints.size() == this.mPoints.size());

        for (UPoint p : src.mPoints) {
            UPoint pp = findPointById(p.id);
            p.copyTo(pp);
        }
    }

    public void shiftBy(float dx, float dy, boolean applyToSlaves) {
        Matrix m = GeneralMatrixUtils.matrix();
        m.reset();
        m.setTranslate(dx, dy);
        applyMatrix(m, applyToSlaves);
    }

    // TODO speed up by linking and reordering
    public void sortEdges() {
        // Same edge construction as the scene variant, but ordered by UEdge.LinkedLayerComparator
        // instead of asset weights.
        mEdges = FluentIterable
                .from(mPoints)
                .filter((UPoint p) -> !p.isBase())
                .transform((UPoint p) -> new UEdge(p.getParent(), p))
                .toSortedList(new UEdge.LinkedLayerComparator());
    }

    public Optional<UPoint> tryGetBase() {
        return Iterables.tryFind(mPoints, UPoint::isBase);
    }

    /**
     * The weight is fetched from the scene on every comparison, using the owning state's current
     * mAssetsState and mFlipped and the unit name after SceneHelper.removeNumber.
     */
    private static class UnlinkedLayerComparator implements Comparator<UEdge> {

        Scene mScene;
        String mUnitName;
        UnitState mUnitState;

        @Override
        public int compare(UEdge e1, UEdge e2) {
            return Integer.compare(getWeight(e1), getWeight(e2));
        }

        int getWeight(UEdge e) {
            return mScene.getEdgeWeight(SceneHelper.removeNumber(mUnitName), e.mStartId, e.mEndId,
                    mUnitState.mAssetsState, mUnitState.mFlipped);
        }
    }

}
