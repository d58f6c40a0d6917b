/*
 * Holds a whole skeleton: a tree of points rooted at one base point, one edge from each parent to
 * its child, and a list of free edges attached to nothing. Each structural change (adding,
 * attaching, deleting) ends with setParentsAndDescendants, which resolves parent objects from
 * mParentId and rebuilds every descendant list as all transitive descendants. The order of mEdges
 * is the draw order, and reordering rewrites weights to match list positions. Copying via set or
 * clone duplicates the points, rebuilds edges from the parent links, then copies weights and
 * pictures across by point ids.
 */
package ru.prinoto.stickman.editor2.skeleton;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;

public class EditUnit implements Cloneable {

	public List<EditPoint> mPoints = new LinkedList<EditPoint>();
	/**
	 * Ordered by weight; doMoveOrder and sortEdgesByWeights keep weights and positions in step.
	 */
	public List<EditEdge> mEdges = new LinkedList<EditEdge>();

	/**
	 * This field holds the edges, which have no point on base unit.
	 */
	protected List<EditEdge> mFreeEdges = new LinkedList<EditEdge>(); 
	
	public EditEdge mActiveEdge;
	public String mName;
	
	public String mPack = "@";

	private EditUnit() {
		mMeta = new UnitMeta();
	}
	
	/**
	 * tryAttach adds a further 35, so points snap within 70 units.
	 */
	public static final int ATTACH_RADIUS = 35;

	public UnitMeta mMeta;

	/**
	 * Copy selected pictures and weights of the edges from this skeleton to sk.
	 * 
	 */
	private void copyEdgesDataTo(EditUnit sk) {
		// Edges are matched by point ids, so sk must use the same ids; this unit needs an edge for
		// every non-base point.
		for (EditPoint p : mPoints) {
			if (p.isBase()) {
				continue;
			}
			EditEdge edge = this.findEdgeByPointsId(p.mId, p.getParent().mId);
			EditEdge destEdge = sk.findEdgeByPointsId(p.mId, p.getParent().mId);
			if (destEdge != null) {
				destEdge.mWeight = edge.mWeight;
				destEdge.setPictureId(edge.getPictureId());
			}
		}
		
		// Draw order in sk follows the copied weights.
		sk.sortEdgesByWeights();
	}
	
	private void deleteMarkedDescendants() {
		// Deleted points are first unlinked from their parent's descendant list, then removed;
		// edges are removed in a second pass.
		for (Iterator<EditPoint> it = mPoints.iterator(); it.hasNext();) {
			EditPoint p = it.next();
			if (p.mDeleted) {
				p.getParent().mDescendants.remove(p);
				it.remove();
			}
		}
		
		for (Iterator<EditEdge> it = mEdges.iterator(); it.hasNext();) {
			EditEdge edge = it.next();
			if (edge.mDeleted) {
				it.remove();
			}
		}
	}
	
	private int getNewId() {
		int maxId = -1;
		// For ids 0, 1 and 4 the next id is 5; an empty unit yields 0.
		for (EditPoint point : mPoints) {
			if (point.mId > maxId) {
				maxId = point.mId;
			}
		}
		
		return maxId + 1;
	}
	
	/**
	 * Should be invoked after all points have its parents. 
	 */
	private void linkEdges() {
		// Built from scratch with start = parent and end = child, so weights and pictures start at
		// defaults and must be copied in afterwards.
		mEdges = new LinkedList<EditEdge>();
		for (EditPoint point : mPoints) {
			if (point.isBase()) {
				continue;
			}

			EditEdge edge = new EditEdge();
			edge.setPoints(point.getParent(), point);
			mEdges.add(edge);
		}
	}

	public static EditUnit makeEmpty() {
		return new EditUnit();
	}
	public static EditUnit makeInitUnit(boolean withEdge) {
		EditUnit temp = new EditUnit();
		
		EditPoint basePoint = new EditPoint(0, 0);
		basePoint.setBase(true);
		basePoint.setOwnUnit(temp);
		basePoint.mId = 0;
		temp.mPoints.add(basePoint);
		
		if (!withEdge) {
			return temp;
		}
		
		temp.addPointWithEdge(basePoint);
		return temp;
	}

	
	private void markDescendantsAsDeleted(EditPoint editedPoint) {
		// Descendant lists are transitive, so some points are reached more than once; marking
		// twice has no further effect.
		editedPoint.mDeleted = true; 
		
		EditEdge edge = getUpperEdgeOf(editedPoint);
		if (edge != null) {
			edge.mDeleted = true;
		}
		
		for (EditPoint child : editedPoint.mDescendants) {
			markDescendantsAsDeleted(child);
		}
	}
	
	private void setParentsAndDescendants() {
		for (EditPoint point : mPoints) {
			if (point.isBase()) {
				continue;
			}
			
			// This pass appends to parents' descendant lists; the pass below clears and rebuilds
			// them, removing the duplicates.
			point.setParent(this.findPointById(point.mParentId));
		}
		
		// set descendants
		for (EditPoint point : mPoints) {
			point.mDescendants.clear();
			for (EditPoint candidate : mPoints) {
				if (candidate.isDescendantOf(point)) {
					point.mDescendants.add(candidate);
				}
			}
		}
	}
	
	public EditPoint addPointWithEdge(EditPoint editedPoint) {
		
		
		EditEdge upperEdge = getUpperEdgeOf(editedPoint);
		float dx, dy;
		if (upperEdge != null) { // not the base point: random direction relative to the upper edge
			// Picks one of 12 directions 30 degrees apart, offset from the upper edge's angle, at
			// the default length.
			double angle = Math.toRadians(upperEdge.getAngle() + (int)(Math.random() * 12) * 30);
			dx = (float) (Math.sin(angle) * EditEdge.DEFAULT_LENGTH);
			dy = (float) (Math.cos(angle) * EditEdge.DEFAULT_LENGTH);
		} else {
			// A child of the base, which has no upper edge, goes 120 units along x.
			dx = 120;
			dy = 0;
		}
		
		EditPoint tempPoint = new EditPoint(editedPoint.x + dx, editedPoint.y + dy);
		// The id is taken before the point is added, so it is one more than the current maximum.
		tempPoint.setId(getNewId());
		tempPoint.setOwnUnit(this);
		tempPoint.setParent(editedPoint);
		EditEdge edge = new EditEdge();
		edge.setPoints(editedPoint, tempPoint);
		
		mPoints.add(tempPoint);
		mEdges.add(edge);

		setParentsAndDescendants();
		
		return tempPoint;
	}

	void autoAssignWeights() {
		// Weight equals list index, so after a move weights run 0, 1, 2 in draw order.
		for (int w = 0; w < mEdges.size(); w++) {
			EditEdge edge = mEdges.get(w);
			edge.mWeight = w;
		}
	}

	public boolean canMoveOrder(EditEdge edge, boolean moveUp) {
		if (edge == null)
			return false;

		int position = mEdges.indexOf(edge);
		// Moving up means toward the end of the list, so the last edge cannot move up and the
		// first cannot move down.
		if (moveUp && position == mEdges.size() - 1) {
			return false;
		}
		if (!moveUp && position == 0) {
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
	
	@Override
	protected EditUnit clone() throws CloneNotSupportedException {
		super.clone();
		EditUnit dupSk = new EditUnit();
		
		dupSk.set(this);
		return dupSk;
	}

	public void deletePoint(EditPoint markedPoint) {
		markDescendantsAsDeleted(markedPoint);
		deleteMarkedDescendants();

		setParentsAndDescendants();
	}

	public void doMoveOrder(EditEdge edge, boolean moveUp) {
		if (!canMoveOrder(edge, moveUp)) {
			return;
		}
		
		// The undo snapshot is taken before the order changes.
		UnitDrawingScene.getInstance().writeUndo();
		int position = mEdges.indexOf(edge);
		if (moveUp) {
			mEdges.remove(position);
			mEdges.add(position + 1, edge);
		} else {
			mEdges.remove(position);
			mEdges.add(position - 1, edge);
		}
		autoAssignWeights();
	}
	
	public EditEdge findEdgeByPointsId(int pointId, int parentId) {
		
		EditPoint point = findPointById(pointId);
		EditPoint parent = findPointById(parentId);
		for (EditEdge edge : mEdges) {
			// Matches an edge in either direction.
			if (edge.mStart == point && edge.mEnd == parent || edge.mStart == parent && edge.mEnd == point) {
				return edge;
			}
		}
		
		return null;
	}
	
	public EditPoint findPointById(int parentId) {
		for (EditPoint point : mPoints) {
			if (point.getId() == parentId) {
				return point;
			}
		}
		return null;
	}
	
	public Set<EditEdge> getAllBottomEdgesOf(EditPoint up) {
		Set<EditEdge> ret = new HashSet<EditEdge>();
		if (up.mDescendants != null) {
			for (EditPoint c : up.mDescendants) {
				// Because descendant lists are transitive this returns every edge below the point;
				// a descendant with no matching edge adds null.
				ret.add(findEdgeByPointsId(c.mParentId, c.mId));
			}
		}
		return ret;
	}
	
	public EditPoint getBasePoint() {
		for (EditPoint p : mPoints) {
			if (p.isBase()) {
				return p;
			}
		}
		return null;
	}
	
	public Set<EditEdge> getImmediateBottomEdgesOf(EditPoint up) {
		HashSet<EditEdge> ret = new HashSet<EditEdge>();
		
		for (EditEdge e : mEdges) {
			if (e.mStart == up) {
				ret.add(e);
			}
		}
		
		return ret;
	}
	
	public EditEdge getUpperEdgeOf(EditPoint bottom) {
		for (EditEdge edge : mEdges) {
			// The base point has no upper edge and yields null.
			if (edge.mEnd == bottom) {
				return edge;
			} 
		}
		return null;
	}

	public boolean isLeaf(EditEdge draggedEdge) {
		return draggedEdge.mEnd.mDescendants.isEmpty();
	}

	public void move(Set<EditPoint> followers, EditPoint to, float toX, float toY) {
		if (followers.contains(getBasePoint())) {
			return; // base point cannot be dragged
		}
		
		// Followers keep their offset from the dragged point: with it at (10,10) and a follower at
		// (15,10), moving it to (20,30) puts the follower at (25,30).
		for (EditPoint p : followers) {
			if (p == to) {
				continue;
			}
			float dx = to.x - p.x;
			float dy = to.y - p.y;
			p.x = toX - dx;
			p.y = toY - dy; 
		}
		to.x = toX;
		to.y = toY;
	}

	public void move(EditPoint whatPoint, float toX, float toY) {
		if (whatPoint.isBase()) {
			return;
		}
		float dx = toX - whatPoint.x;
		float dy = toY - whatPoint.y;
		whatPoint.x += dx;
		whatPoint.y += dy;
		// Descendants are shifted by the same delta, so the subtree moves rigidly.
		for (EditPoint p : whatPoint.mDescendants) {
			p.x += dx;
			p.y += dy;
		}
	}

	public void moveWhole(float dx, float dy) {
		for (EditPoint p : mPoints) {
			p.x += dx;
			p.y += dy;
		}
	}
	
	public void reset() {
		clear();
		EditPoint bp = new EditPoint(0, 0);
		bp.setBase(true);
		bp.setOwnUnit(this);
		bp.mId = 0;
		mPoints.add(bp);
	}
	
	public void set(EditUnit newUnit) {
		clear();
		try {
			
			for (EditPoint pToCopy : newUnit.mPoints) {
				EditPoint newPoint = pToCopy.copy();
				newPoint.setOwnUnit(this);
				this.mPoints.add(newPoint);
			}
			
			// Parents must be linked before linkEdges, which reads getParent.
			setParentsAndDescendants();

			linkEdges();
			newUnit.copyEdgesDataTo(this);
			
			for (EditEdge e : newUnit.mFreeEdges) {
				// An attached free edge makes clone throw; the catch below then skips the
				// remaining free edges and the meta copy.
				mFreeEdges.add(e.clone());
			}
			
			this.mMeta.set(newUnit.mMeta);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
	}

	public void setFaceable(EditPoint whichPoint, boolean faceable) {
		if (whichPoint.isBase()) {
			return;
		}
		
		// Names are cleared on every point first, so at most one point carries the head name.
		for (EditPoint ep : mPoints) {
			ep.mSemanticName = null;
		}
		
		if (faceable) {
			whichPoint.mSemanticName = "head";
		} 
		
	}

	public void sortEdgesByWeights() {
		Collections.sort(mEdges, new Comparator<EditEdge>() {
			
			@Override
			public int compare(EditEdge lhs, EditEdge rhs) {
				return lhs.mWeight - rhs.mWeight;
			}
		});
	}

	public boolean tryAttach(EditEdge edge) {
		// The nearest unit point within 70 units of the edge's start wins; a point at distance 50
		// is accepted, one at 80 is not.
		EditPoint p = edge.mStart;
		EditPoint nearestPoint = null;
		
		float[] offsets =  {0, 0};
		float nearestDist = Float.MAX_VALUE;
		
		for (EditPoint discretePoint : mPoints) {
			float distance = p.distance(discretePoint);
			if (distance < ATTACH_RADIUS + 35) {
				if (distance < nearestDist) {
					nearestDist = distance;
					nearestPoint = discretePoint;
					offsets[0] = nearestPoint.x - p.x;
					offsets[1] = nearestPoint.y - p.y;
				}
			}
		}
		
		if (nearestPoint == null) {
			return false;
		} 
		
		// The edge is shifted so its start lands on the nearest point before the start is replaced
		// by it.
		edge.moveBy(offsets[0], offsets[1]);

		edge.mStart = nearestPoint;
		// The end joins this unit as a new child with a fresh id.
		edge.mEnd.setId(getNewId());
		edge.mEnd.setParent(nearestPoint);
		edge.mEnd.setOwnUnit(this);
		
		mPoints.add(edge.mEnd);
		mEdges.add(edge);
		setParentsAndDescendants();
		
		return true;
	}

	/**
	 * Reloads the pictures of all edges.
	 */
	public void updateAssets() {
		for (EditEdge e : mEdges) {
			e.setPictureId(e.getPictureId());
		}
	}
	
	public void updateInternalState() {
		// Parents must be set before linkEdges; rebuilt edges lose their weights and pictures.
		setParentsAndDescendants();
		linkEdges();
	}

}
