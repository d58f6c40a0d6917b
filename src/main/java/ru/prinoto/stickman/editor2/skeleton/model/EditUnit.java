/*
 * Keeps a whole stickman as a flat list of points whose parent ids form a tree rooted at the base
 * point, id 0, plus one edge per non-base point leading from its parent to it. The ids are the
 * source of truth: setParentsAndDescendants turns them into parent references and full descendant
 * lists, and linkEdges rebuilds edges from those references. Edge order in mEdges is the drawing
 * order; reassignEdgeWeights mirrors it into each edge's weight and ensureSortingByWeight restores
 * it. set() builds a deep copy this way, and undo snapshots rely on it.
 */
package ru.prinoto.stickman.editor2.skeleton.model;

import android.util.Log;

import com.google.common.collect.FluentIterable;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The model of a stickman unit. Designed for drawing
 */
public class EditUnit implements Cloneable {

    private static final String TAG = "EditUnit";

    public String mPack = "@";

    /**
     * Half the snap distance used by tryAttach, which accepts points up to 2 * 35 = 70 px away.
     */
    public static final int ATTACH_RADIUS = 35;

    // пространственная инфа о юните
    public UnitMeta mMeta = new UnitMeta();

    public List<EditPoint> mPoints = new LinkedList<>();
    public List<EditEdge> mEdges = new LinkedList<>();

    public List<EditEdge> mFreeEdges = new LinkedList<>();

    public String mName;

    public EditEdge mActiveEdge;

    private EditUnit() {
    }

    public static EditUnit makeEmpty() {
        return new EditUnit();
    }

    /**
     * Starts a unit with a base point at the origin with id 0. With hasEdge, it adds one child
     * point, which lands at (150, 0) because the base has no upper edge.
     */
    static EditUnit makeInitUnit(boolean hasEdge) {
        EditUnit editUnit = new EditUnit();
        EditPoint basePoint = new EditPoint(0, 0);
        basePoint.setBase(true);
        basePoint.setOwnUnit(editUnit);
        basePoint.setId(0);
        editUnit.mPoints.add(basePoint);
        if (!hasEdge) {
            return editUnit;
        }
        editUnit.addPointWithEdge(basePoint);
        return editUnit;
    }

    /**
     * Add a point to the specified edge and a new edge.
     *
     * @return a new point
     */
    public EditPoint addPointWithEdge(EditPoint from) {
        EditPoint newPoint;

        // With an edge ending at from, the new point goes DEFAULT_LENGTH away at that edge's angle
        // plus a random multiple of 30 degrees (0 to 330); sine feeds x and cosine feeds y. For
        // example, angle 0 and a draw of 3 give 90 degrees, so the offset is (50, 0).
        EditEdge activeEdge = getUpperEdgeOf(from);
        float xDelt, yDelt;
        xDelt = 150;
        yDelt = 0;
        if (activeEdge != null) {
            double randomAngle = activeEdge.getAngle() + ((int) (Math.random() * 12)) * 30;
            double radians = Math.toRadians(randomAngle);
            xDelt = (float) (Math.sin(radians) * EditEdge.DEFAULT_LENGTH);
            yDelt = (float) (Math.cos(radians) * EditEdge.DEFAULT_LENGTH);
        }
        newPoint = new EditPoint(from.x + xDelt, from.y + yDelt);
        // One more than the highest id present, so ids stay unique after deletions.
        int maxPointId = getNewId();
        newPoint.setId(maxPointId);
        newPoint.setOwnUnit(this);
        newPoint.setParent(from);
        EditEdge newEdge = new EditEdge();
        newEdge.setPoints(from, newPoint);
        mPoints.add(newPoint);
        mEdges.add(newEdge);
        // setParent above filled only the direct parent's list; this rebuild makes every
        // ancestor's descendant list include the new point. The new edge sits at the end of mEdges
        // and keeps weight 0 until weights are reassigned.
        setParentsAndDescendants();
        return newPoint;
    }

    // we can move order forward if there are edges after it
    public boolean canMoveOrder(@Nonnull EditEdge edge, boolean forward) {
        // indexOf relies on EditEdge.equals, so any edge with the same start and end ids is found.
        int idx = mEdges.indexOf(edge);
        if (idx == -1) {
            return false;
        }

        if (forward && idx == mEdges.size() - 1) {
            return false;
        }

        if (!forward && idx == 0) {
            return false;
        }

        return true;
    }

    public void clear() {
        mName = "";
        mPoints.clear();
        mEdges.clear();
        mFreeEdges.clear();
    }

    protected EditUnit copy() {
        EditUnit copy = new EditUnit();
        copy.set(this);

        return copy;
    }

    /**
     * Points are unhooked from their parent's list before removal. Higher ancestors' descendant
     * lists still hold them until the rebuild done by deletePoint.
     */
    private void deleteMarkedDescendants() {
        Iterator<EditPoint> editPointIterator = mPoints.iterator();
        while (editPointIterator.hasNext()) {
            EditPoint point = editPointIterator.next();
            if (point.mDeleted) {
                point.getParent().mDescendants.remove(point);
                editPointIterator.remove();
            }
        }

        Iterator<EditEdge> edgeIterator = mEdges.iterator();
        while (edgeIterator.hasNext()) {
            EditEdge edge = edgeIterator.next();
            if (edge.mDeleted) {
                edgeIterator.remove();
            }
        }
    }

    /**
     * Delete the point and all its descendants
     */
    public void deletePoint(EditPoint pointToDelete) {
        markDescendantsAsDeleted(pointToDelete);
        deleteMarkedDescendants();
        setParentsAndDescendants(); // rebuild
    }

    /**
     * The undo snapshot is written before the swap, so undo returns the previous order. With edges
     * [A, B, C], moving B forward gives [A, C, B] and weights A=0, C=1, B=2.
     */
    public void doMoveOrder(@Nonnull EditEdge edge, boolean forward) {

        if (!canMoveOrder(edge, forward)) {
            return;
        }

        UnitDrawingScene.getInstance().writeUndo();

        // change weights
        int i = mEdges.indexOf(edge);
        Collections.swap(mEdges, i, forward ? i + 1 : i - 1);

        reassignEdgeWeights();
    }

    public void ensureSortingByWeight() {
        // Collections.sort is stable, so edges of equal weight keep their relative order.
        Comparator<EditEdge> comparator = (lhs, rhs) -> Integer.compare(lhs.mWeight, rhs.mWeight);
        Collections.sort(mEdges, comparator);
    }

    /**
     * Matches an edge in either direction; returns null when no edge joins the two points.
     */
    public EditEdge findEdgeByPointsId(int startPointId, int endPointId) {
        EditPoint startPoint = findPointById(startPointId);
        EditPoint endPoint = findPointById(endPointId);
        for (EditEdge edge : mEdges) {
            if ((edge.mStart == startPoint && edge.mEnd == endPoint) || (edge.mStart == endPoint && edge.mEnd == startPoint)) {
                return edge;
            }
        }
        return null;
    }

    public EditPoint findPointById(int id) {
        for (EditPoint pt : mPoints) {
            if (pt.getId() == id) {
                return pt;
            }
        }
        return null;
    }

    /**
     * Because mDescendants holds every point below, this collects the edge into each of them: the
     * whole subtree of bones under the point, not only those leaving it.
     */
    public Set<EditEdge> getAllBottomEdgesOf(EditPoint point) {
        Set<EditEdge> bottomEdges = new HashSet<>();
        if (point.mDescendants != null) {
            for (EditPoint descendant : point.mDescendants) {
                bottomEdges.add(findEdgeByPointsId(descendant.mParentId, descendant.mId));
            }
        }
        return bottomEdges;
    }

    public EditPoint getBasePoint() {

        for (EditPoint point : mPoints) {
            if (point.isBase()) {
                return point;
            }
        }
        return null;
    }

    private int getNewId() {
        int newId = -1;
        for (EditPoint pt : mPoints) {
            if (pt.mId > newId) {
                newId = pt.mId;
            }
        }
        return newId + 1;
    }

    /**
     * Only the bones whose start is the point itself.
     */
    public Set<EditEdge> getImmediateBottomEdgesOf(EditPoint point) {
        Set<EditEdge> bottomEdges = new HashSet<>();
        for (EditEdge edge : mEdges) {
            if (edge.mStart == point) {
                bottomEdges.add(edge);
            }
        }
        return bottomEdges;
    }

    /**
     * @return an edge which ends at given point or null
     */
    public EditEdge getUpperEdgeOf(EditPoint point) {
        for (EditEdge edge : mEdges) {
            if (edge.mEnd == point) {
                return edge;
            }
        }
        return null;
    }

    /**
     * Replaces mEdges with fresh edges, one per non-base point, in mPoints order. Weights fall
     * back to 0 and picture ids to NO_PICTURE; set() copies them back, while updateInternalState
     * does not.
     */
    private void linkEdges() {
        mEdges = new LinkedList<>();
        for (EditPoint point : mPoints) {
            if (point.isBase()) {
                continue;
            }
            EditEdge edge = new EditEdge();
            edge.setPoints(point.getParent(), point);
            mEdges.add(edge);
        }
    }

    /**
     * Moves the given points together, keeping their offsets to the point under the finger.
     * Nothing is moved if the base point is among them.
     */
    public void move(@Nonnull Collection<EditPoint> restoredPoints, @Nonnull EditPoint pointUnderFinger,
                     float newX, float newY) {
        // Do not move base point
        if (restoredPoints.contains(getBasePoint())) {
            return;
        }

        // deltas between finger point and other movable points
        // assuming it doesn't change
        for (EditPoint point : restoredPoints) {
            if (point == pointUnderFinger) {
                continue;
            }

            float deltX = pointUnderFinger.x - point.x;
            float deltY = pointUnderFinger.y - point.y;
            point.x = newX - deltX;
            point.y = newY - deltY;
        }

        // move the pointUnderFinger
        pointUnderFinger.x = newX;
        pointUnderFinger.y = newY;
    }

    /**
     * Moves the point and, through its full descendant list, its whole subtree by the same delta;
     * the base never moves.
     */
    public void move(EditPoint point, float newX, float newY) {
        if (point.isBase()) {
            return;
        }

        float deltX = newX - point.x;
        float deltY = newY - point.y;

        point.x += deltX;
        point.y += deltY;

        for (EditPoint descendant : point.mDescendants) {
            descendant.x += deltX;
            descendant.y += deltY;
        }
    }

    public void moveWhole(float dx, float dy) {
        for (EditPoint point : mPoints) {
            point.x += dx;
            point.y += dy;
        }
    }

    /**
     * Built only from the sorted parent ids of non-base points, so it changes with the tree's
     * shape but not with coordinates or the points' own ids. Parent ids 1, 0, 0 give the string
     * "001".
     */
    public long quickHash() {
        StringBuilder str = new StringBuilder();
        Iterator<Integer> iterator = FluentIterable.from(mPoints).filter(point -> !point.isBase())
                .transform(point -> point.mParentId).toSortedList(Integer::compareTo).iterator();
        while (iterator.hasNext()) {
            str.append(iterator.next());
        }

        String result = str.toString();
        Log.d("QHASH - edit", result);
        return result.hashCode();

    }

    /**
     * Each weight becomes the edge's list position, counting up from 0.
     */
    public void reassignEdgeWeights() {
        int i = 0;
        for (EditEdge edge : mEdges) {
            edge.setWeight(i);
            i++;
        }
    }

    public void reset() {
        clear();
        // create the base point
        EditPoint basePoint = new EditPoint(0, 0);
        basePoint.setBase(true);
        basePoint.setOwnUnit(this);
        basePoint.setId(0);
        mPoints.add(basePoint);
    }

    /**
     * Points are copied first and their links rebuilt from ids. Each edge made by linkEdges then
     * takes the weight and picture of the source edge joining the same two ids, and the list is
     * sorted by those weights. mName, mPack and mActiveEdge are not copied.
     */
    public void set(EditUnit other) {
        clear();
        mMeta.set(other.mMeta);
        for (EditPoint point : other.mPoints) {
            EditPoint newPt = point.copy();
            newPt.setOwnUnit(this);
            mPoints.add(newPt);
        }

        setParentsAndDescendants();
        linkEdges();

        // переносим порядок костей и номера картинок
        for (EditPoint pt : other.mPoints) {
            if (pt.isBase()) {
                continue;
            }

            EditEdge originEdge = other.findEdgeByPointsId(pt.mId, pt.getParent().mId);
            EditEdge newEdge = findEdgeByPointsId(pt.mId, pt.getParent().mId);

            if (newEdge != null) {
                newEdge.mWeight = originEdge.mWeight;
                newEdge.setBonePictureId(originEdge.getBonePictureId());
            }
        }

        ensureSortingByWeight();
    }

    /**
     * Keeps at most one point named head: every point's semantic name is cleared first, then this
     * point gets head when faceable is true. The base is ignored.
     */
    public void setFaceable(EditPoint point, boolean faceable) {
        if (point.isBase()) {
            return;
        }

        // reset other
        for (EditPoint oth : mPoints) {
            oth.mSemanticName = null;
        }

        if (faceable) {
            point.mSemanticName = "head";
        }
    }

    public void setParentsAndDescendants() {

        // Parent references must be resolved first, because isDescendantOf in the second pass
        // walks them. setParent also appends to each parent's list, but those lists are cleared
        // and refilled below.
        for (EditPoint point : mPoints) {
            if (point.isBase()) {
                continue;
            }

            EditPoint parent = findPointById(point.mParentId);
            point.setParent(parent);
        }

        // Cost is the number of points squared times the tree depth.
        for (EditPoint point : mPoints) {
            point.mDescendants.clear();
            for (EditPoint p : mPoints) {
                if (p.isDescendantOf(point)) {
                    point.mDescendants.add(p);
                }
            }
        }
    }

    /**
     * Mark the point, its descendants and their upper edges for deletion
     */
    public void markDescendantsAsDeleted(EditPoint ptToDel) {
        // Recurses into the full descendant list, so deeper points are marked once per ancestor on
        // the way; marking again changes nothing.
        ptToDel.mDeleted = true;
        EditEdge upperEdge = getUpperEdgeOf(ptToDel);
        if (upperEdge != null) {
            upperEdge.mDeleted = true;
        }

        for (EditPoint descendant : ptToDel.mDescendants) {
            markDescendantsAsDeleted(descendant);
        }

    }

    /**
     * Tries to attach the edge to the closest point of the unit
     */
    public boolean tryAttach(EditEdge testEdge) {

        EditPoint startPoint = testEdge.mStart;
        float[] startFixVector = new float[]{0, 0};

        // Keeps the nearest point within 70 px of the edge's start, and the vector from that start
        // to it. Start (100,100) and point (130,140) give distance 50 and vector (30,40).
        double closest = Float.MAX_VALUE;
        EditPoint found = null;
        for (EditPoint point : mPoints) {
            double dist = startPoint.distance(point);
            if (dist < ATTACH_RADIUS * 2 && dist < closest) {
                closest = dist;

                float dx = point.x - startPoint.x;
                float dy = point.y - startPoint.y;

                startFixVector[0] = dx;
                startFixVector[1] = dy;

                found = point;
            }
        }

        EditPoint closestPoint = found;

        // found close point... attach
        if (closestPoint != null) {

            // Shifts both ends by that vector so the old start sits on the found point. The found
            // point then replaces it as start, and the end becomes a new child of it with a fresh
            // id. With no point in range, the edge is left as it was.
            testEdge.moveBy(startFixVector[0], startFixVector[1]);

            testEdge.mStart = closestPoint;

            testEdge.mEnd.setId(getNewId());
            testEdge.mEnd.setParent(closestPoint);
            testEdge.mEnd.setOwnUnit(this);
            mPoints.add(testEdge.mEnd);
            mEdges.add(testEdge);
            setParentsAndDescendants();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Puts a new point on the edge at t (0 at its start, 1 at its end): the edge then ends at the
     * new point, keeping its place and picture, and a new edge leads from there to the old end.
     */
    public EditPoint splitEdge(@Nonnull EditEdge edge, float t) {
        EditPoint start = edge.mStart;
        EditPoint end = edge.mEnd;
        // Linear interpolation: start (0,0), end (10,0) and t = 0.3 give (3,0).
        EditPoint middle = new EditPoint(start.x + (end.x - start.x) * t, start.y + (end.y - start.y) * t);
        middle.setId(getNewId());
        middle.setOwnUnit(this);
        // Parent ids are set by hand, giving the chain start, middle, end, before the rebuild
        // resolves them into references.
        middle.mParentId = start.mId;
        end.mParentId = middle.mId;
        mPoints.add(middle);
        EditEdge lower = new EditEdge();
        lower.setPoints(middle, end);
        // The original edge object is kept for the upper part, so its weight and picture stay. The
        // new lower edge goes right after it, before weights are renumbered.
        edge.setPoints(start, middle);
        mEdges.add(mEdges.indexOf(edge) + 1, lower);
        setParentsAndDescendants();
        reassignEdgeWeights();
        return middle;
    }

    public void updateAssets() {
        for (EditEdge edge : mEdges) {
            edge.setBonePictureId(edge.getBonePictureId());
        }
    }

    /**
     * Rebuilds links and edges from the point ids; linkEdges resets edge weights and picture ids.
     */
    public void updateInternalState() {
        setParentsAndDescendants();
        linkEdges();
    }

}
