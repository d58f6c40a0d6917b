/*
 * Keeps a forest of TreeNode trees in which each unit hangs under the unit that its base point is
 * attached to, so master and slave links can be looked up without rescanning unit state. populate
 * rebuilds the forest from scratch. Units with no attachment become roots, and then attached units
 * are hooked under their named master, pass after pass, until every one is placed. The link itself
 * lives in the unit's base point as the attached unit name and point id, where id -1 means none.
 * attach and detach edit that point and then repopulate from the unit's frame, so the trees are
 * only as current as the last populate. Lookups match unit names tree by tree, so with a
 * duplicated name the first match wins.
 */
package ru.prinoto.stickman.units;

import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.utils.tree.TreeNode;

public class SlavesRegistry {

    private static final String TAG = "slaves";

    /**
     * Roots of the forest, one for each unit placed without a master, in insertion order.
     */
    private List<TreeNode<Unit>> mTrees = new LinkedList<>();

    /**
     * Depth-first pre-order: each slave is added before its own slaves. For example, A with slaves
     * B (which has slave C) and D gives [B, C, D]. Every level does a fresh name search through
     * getImmediateSlaves.
     */
    private void accumulateSlaves(Unit unit, List<Unit> list) {
        for (Unit slave : getImmediateSlaves(unit)) {
            list.add(slave);
            accumulateSlaves(slave, list);
        }
    }

    /**
     * One space per tree level, used only by the debug dump in printState.
     */
    private static String createIndent(int level) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<level; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * A root leaves mTrees and any other node leaves its parent's children. Either way the node's
     * whole subtree leaves the registry with it, because the children are not re-hung elsewhere.
     */
    private void deleteNode(TreeNode<Unit> node) {
        if (node.isRoot()) {
            mTrees.remove(node);
            Log.d(TAG, "top node deleted " + node.data.getName());
        } else {
            node.parent.children.remove(node);
            Log.d(TAG, "node deleted " + node.data.getName());
        }
    }

    /**
     * Copies the matching elements into a new list in input order and leaves the input untouched.
     */
    private static <T> List<T> filter(Collection<T> in, Predicate<T> predicate) {
        List<T> result = new LinkedList<>();
        for (T unit : in) {
            if (predicate.apply(unit)) {
                result.add(unit);
            }
        }
        return result;
    }

    /**
     * Free means getAttachment is null. This filter and filterSlaveUnitsOf use opposite tests, so
     * together they split any collection into two disjoint parts.
     */
    private List<Unit> filterFreeUnitsOf(Collection<Unit> units) {
        return filter(units, u -> getAttachment(u) == null);
    }

    private List<Unit> filterSlaveUnitsOf(Collection<Unit> units) {
        return filter(units, u -> getAttachment(u) != null);
    }

    // compareTo returns 0 for the unit with the given name
    private TreeNode<Unit> find(@Nonnull String unitName) {
        // Returns 0 only on an exact name match and 1 otherwise, and the trees are searched in
        // mTrees order.
        Comparable<Unit> tN = unit -> !unitName.equals(unit.getName()) ? 1 : 0;
        for (TreeNode<Unit> tree : mTrees) {
            TreeNode<Unit> result = TreeNode.findTreeNode(tN, tree);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private TreeNode<Unit> find(@Nonnull Unit unit) {
        return find(unit.getName());
    }

    /**
     * Same search as find, keyed by the master name stored in the attachment; the master point id
     * plays no part here.
     */
    private TreeNode<Unit> findMasterNodeOf(Attachment attachment) {
        for (TreeNode<Unit> tree : mTrees) {
            TreeNode<Unit> result = TreeNode.findTreeNode(unit -> !unit.getName().equals(attachment.mMasterName) ? 1 : 0, tree);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Among the host unit's direct slaves, picks the first whose attachment names this host and
     * this point id, or null if none does.
     */
    private Unit findSlaveOf(UPoint point) {
        return Iterables.find(getImmediateSlaves(point.getHostUnit()), u -> getAttachment(u).isTo(point), null);
    }

    /**
     * Builds and fills a registry in one step.
     */
    public static SlavesRegistry fromUnits(@Nonnull Collection<Unit> units) {
        SlavesRegistry r = new SlavesRegistry();
        r.populate(units);
        return r;
    }

    /**
     * Attachability role of a point; getValue gives each role a fixed int id (0, 1, 2).
     */
    public static enum ATTACH {
        NON_ATTACHABLE(0),

        ATTACHABLE_MASTER(1),

        ATTACHABLE_SLAVE(2);

        private final int id;
        ATTACH(int iid) { id = iid; }
        public int getValue() { return id; }
    }

    /**
     * Связность
     */
    public static class Attachment {
        /**
         * Names the master by unit name and point id. Equality is by value, so two Attachment
         * objects read from the same base point compare equal.
         */
        @Nonnull
        public final String mMasterName;
        public final int mMasterPointId;

        Attachment(@Nonnull String masterName, int masterPointId) {
            this.mMasterName = masterName;
            this.mMasterPointId = masterPointId;
        }

        /**
         * Null-tolerant: two nulls are equal, exactly one null is not, and otherwise equals
         * decides.
         */
        public static boolean equal(Attachment a, Attachment b) {
            if (a == null && b == null) {
               return true;
            }
            if (a == null && b != null) {
               return false;
            }
            if (b == null && a != null) {
               return false;
            }
            return a.equals(b);
        }

        @Override
        public boolean equals(Object edgeObj) {

            if (!(edgeObj instanceof Attachment)) {
                return false;
            }

            Attachment a = (Attachment) edgeObj;
            return mMasterPointId == a.mMasterPointId
                    && mMasterName.equals(a.mMasterName);
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal attachments hash alike; for example,
            // point id 2 adds 74 to the name hash.
            return mMasterName.hashCode() + 37 * mMasterPointId;
        }

        /**
         * True only when p belongs to the named master unit and carries the stored point id.
         */
        public boolean isTo(UPoint p) {
            return p.getHostUnit().getName().equals(mMasterName) && p.getId() == mMasterPointId;
        }
    }

    /**
     * Orders units by chain depth: a free unit is 0, its slave 1 and that slave's slave 2, so
     * masters sort ahead of their slaves. Depth is recomputed by walking getMaster upward on every
     * comparison.
     */
    public static class SlaveryComparator implements Comparator<Unit> {

        private int calcSlaveProximity(Unit u) {
            if (!u.isEnslaved()) {
                return 0;
            } else {
                return calcSlaveProximity(u.getMaster()) + 1;
            }
        }

        @Override
        public int compare(Unit lhs, Unit rhs) {
            return Integer.compare(calcSlaveProximity(lhs), calcSlaveProximity(rhs));
        }
    }

    /**
     * Same depth ordering, but each master step is resolved through the given registry.
     */
    private static class SlaveryComparator2 implements Comparator<Unit> {

        SlavesRegistry mRegistry;

        public SlaveryComparator2(SlavesRegistry registry) {
            mRegistry = registry;
        }

        private int calcSlaveProximity(Unit u) {
            if (!u.isEnslaved()) {
                return 0;
            } else {
                return calcSlaveProximity(u.getMaster(this.mRegistry)) + 1;
            }
        }

        @Override
        public int compare(Unit lhs, Unit rhs) {
            return Integer.compare(calcSlaveProximity(lhs), calcSlaveProximity(rhs));
        }
    }

    /**
     * Returns the data of the holder's child nodes in child order. The result is empty when the
     * holder is not registered or has no children, and in the other case it is an immutable Guava
     * list.
     */
    private List<Unit> getImmediateSlaves(Unit holder) {
        TreeNode<Unit> node = find(holder);
        List<Unit> slaves;
        if (node == null || node.isLeaf()) {
            slaves = Collections.emptyList();
        } else {
            slaves = FluentIterable.from(node.children).transform(n -> (Unit) n.data).toList();
        }
        return slaves;
    }

    /**
     * Precondition: the unit must be registered, otherwise find returns null and isRoot throws a
     * NullPointerException. From a registered node it follows parent links up to the root.
     */
    private TreeNode<Unit> getRootNode(Unit unit) {
        TreeNode<Unit> startNode = find(unit);
        if (!startNode.isRoot()) {
            while (!(startNode = startNode.parent).isRoot())
                ;
        }
        return startNode;
    }

    /**
     * Reads only the base point, not the trees, so it holds even before populate runs.
     */
    public static boolean isEnslaved(Unit u) {
        return getAttachment(u) != null;
    }

    /**
     * True when the base point is slave-attachable and holds an attached id, the same test under
     * which getAttachment returns non-null.
     */
    public static boolean isMaster(Unit unit) {
        return unit.getBasePoint().mAttachable == ATTACH.ATTACHABLE_SLAVE && unit.getBasePoint().mAttachedId != -1;
    }

    /**
     * Slave-attachable base point with no link (id -1); attach requires this of the unit it links.
     */
    public static boolean isStraying(Unit unit) {
        return unit.getBasePoint().mAttachable == ATTACH.ATTACHABLE_SLAVE && unit.getBasePoint().mAttachedId == -1;
    }

    /**
     * Each unit becomes a single-node root.
     */
    private void populateFree(List<Unit> units) {
        for (Unit u : units) {
            TreeNode<Unit> node = new TreeNode<>(u);
            mTrees.add(node);
        }
    }

    /**
     * A slave can only be added once its master is already in the forest, so each pass places
     * every unit whose master node exists. For example, C under B under A, listed as [C, B],
     * places B in the first pass and C in the second. A pass that places nothing means the
     * remaining masters are absent or form a cycle, and the method throws instead of looping
     * forever.
     */
    private void populateSlaves(List<Unit> slaveUnits) {
        List<Unit> toRegister = new LinkedList<>(slaveUnits);
        while (!toRegister.isEmpty()) {
            // Stays true only when this pass places no unit.
            boolean allProcessed = true;

            for (Iterator<Unit> it = toRegister.iterator(); it.hasNext(); ) {
                Unit unit = it.next();
                Attachment a = getAttachment(unit);
                TreeNode<Unit> masterNode = findMasterNodeOf(a);
                if (masterNode != null) {
                    masterNode.addChild(unit);
                    it.remove();
                    allProcessed = false;
                }
            }
            if (allProcessed) {
                throw new IllegalStateException("Stuck in loop");
            }
        }
    }

    /**
     * Logs every node, indented by its tree level, one tree after another.
     */
    private void printState() {
        Log.d(TAG, "=======================");
        for (TreeNode<Unit> tree : mTrees) {
            for (TreeNode<Unit> node : tree) {
                Log.d(TAG, createIndent(node.getLevel()) + node.data);
            }
        }
    }

    /**
     * Clears the link in place (id -1, no name) and unfixes the base point, then returns the same
     * state. No registry is touched.
     */
    public static UnitState stripAttachment(@Nonnull UnitState us) {
        UPoint basePoint = us.getBase();
        basePoint.mAttachedId = -1;
        basePoint.mAttachedUnitName = null;
        basePoint.setFixed(false);
        return us;
    }

    /**
     * Any base point yields an Attachment here, because unlike the Unit and UnitState overloads it
     * does not check the role or the -1 id. An unlinked base point therefore gives an Attachment
     * with id -1.
     */
    public static SlavesRegistry.Attachment getAttachment(UPoint p) {
        if (!p.isBase()) {
            return null;
        }
        return new SlavesRegistry.Attachment(p.mAttachedUnitName, p.mAttachedId);
    }

    /**
     * Null unless the base point is slave-attachable and its attached id is set.
     */
    public static SlavesRegistry.Attachment getAttachment(Unit unit) {
        UPoint basePoint = unit.getBasePoint();

        if (basePoint.mAttachable != ATTACH.ATTACHABLE_SLAVE || basePoint.mAttachedId == -1) {
            return null;
        }
        return new SlavesRegistry.Attachment(basePoint.mAttachedUnitName, basePoint.mAttachedId);
    }

    /**
     * Same rule as the Unit overload, read from a UnitState.
     */
    public static SlavesRegistry.Attachment getAttachment(UnitState us) {
        UPoint base = us.getBase();
        if (base.mAttachable != ATTACH.ATTACHABLE_SLAVE || base.mAttachedId == -1) {
            return null;
        }
        return new SlavesRegistry.Attachment(base.mAttachedUnitName, base.mAttachedId);
    }

    // ----------------------------------------------------- Storage API

    public SlavesRegistry() {
    }

    /**
     * Adds a new root without checking whether the unit is already present.
     */
    public void addFreeUnit(Unit u) {
        TreeNode<Unit> node = new TreeNode<>(u);
        mTrees.add(node);
    }

    /**
     * Links the unit passed as master to baseOfList: its base point takes that point's id and host
     * name, which makes it a slave of baseOfList's host. It must be straying beforehand. The whole
     * frame is then repopulated, and the root of the resulting chain is returned.
     */
    public Unit attach(UPoint baseOfList, Unit master) {
        Preconditions.checkState(isStraying(master));
        // update state
        master.getBasePoint().mAttachedId = baseOfList.getId();
        master.getBasePoint().mAttachedUnitName = baseOfList.getHostUnit().getName();
        // update registry
        populate(master.getOwnFrame().getUnits());
        return getRootUnit(master);
    }

    /**
     * Empties the forest only; the units keep their own link state.
     */
    public void clear() {
        mTrees.clear();
    }

    /**
     * Порваем связь
     */
    public void detach(Unit unit) {
        // A free unit returns early, so its frame is not repopulated.
        if (!isEnslaved(unit)) {
            return;
        }

        // The link lives in the base point, so clearing it there and rebuilding makes the unit a
        // root. Its own slaves name it as master, so they stay under it.
        stripAttachment(unit.mState);
        populate(unit.getOwnFrame().getUnits());
    }

    /**
     * Scans the given list, not the trees, for attached units whose master name equals this unit's
     * name, whatever the master point id.
     */
    List<Unit> findChildrenOf(Unit unit, List<Unit> slaveUnits) {
        List<Unit> list = new LinkedList<>();
        for (Unit childCandidate : filterSlaveUnitsOf(slaveUnits)) {
            Attachment a = getAttachment(childCandidate);
            Preconditions.checkNotNull(a);
            if (a.mMasterName.equals(unit.getName())) {
                list.add(childCandidate);
            }
        }
        return list;
    }

    /**
     * Matches by master name only and returns null when no registered unit has that name.
     */
    public Unit findMasterOf(Attachment a) {
        TreeNode<Unit> master = findMasterNodeOf(a);
        return master == null ? null : master.data;
    }

    /**
     * The whole connected group: all slaves of the root, with the root appended last.
     */
    public List<Unit> getAllConnected(Unit unit) {
        Unit root = getRootUnit(unit);
        List<Unit> list = FluentIterable.from(root.getAllSlaves()).append(root).toList();
        return list;
    }

    /**
     * Every unit below the given one, depth first; the list is empty if the unit is not registered
     * or has no slaves.
     */
    public List<Unit> getAllSlaves(Unit unit) {
        List<Unit> buf = new LinkedList<>();
        accumulateSlaves(unit, buf);
        return buf;
    }

    public Unit getRootUnit(Unit unit) {
        TreeNode<Unit> root = getRootNode(unit);
        return root.data;
    }

    /**
     * Null for a point that is not master-attachable or has nothing attached.
     */
    public Unit getSlave(UPoint p) {
        if (!hasSlave(p)) {
            return null;
        }
        return findSlaveOf(p);
    }

    /**
     * Only master-attachable points can hold slaves, so other points answer false without a
     * search.
     */
    public boolean hasSlave(UPoint p) {
        if (p.mAttachable != ATTACH.ATTACHABLE_MASTER) {
            return false;
        }
        return findSlaveOf(p) != null;
    }

    /**
     * Master-attachable and holding nothing; a point with any other role is never vacant.
     */
    public boolean isVacant(UPoint p) {
        if (p.mAttachable != ATTACH.ATTACHABLE_MASTER) {
            return false;
        }
        return !hasSlave(p);
    }

    /**
     * Requires the slave to be attached and its master registered; the master is found by name and
     * its point by the stored id.
     */
    public UPoint masterPointOf(Unit slave) {
        SlavesRegistry.Attachment a = SlavesRegistry.getAttachment(slave);
        Preconditions.checkNotNull(a);
        Unit master = findMasterOf(a);
        return master.findPointById(a.mMasterPointId);
    }

    /**
     * Unregistered units are ignored; a registered one is removed together with its subtree.
     */
    public void onDeleteUnit(Unit unit) {
        TreeNode<Unit> nodeToDel = find(unit);
        if (nodeToDel != null) {
            deleteNode(nodeToDel);
        }
    }

    /**
     * Перестраивает деревья по списку юнитов
     */
    public void populate(Collection<Unit> units) {
        // Starting from an empty forest keeps a repeated populate from duplicating nodes.
        clear();
        // Roots must exist before populateSlaves can find masters.
        populateFree(filterFreeUnitsOf(units));
        // If placement throws, for example when a slave names a master that is not in the
        // collection, the error goes to Bugsnag. Each slave not yet placed is then added as a
        // root, while its base point still carries the link, so every unit ends up in the forest.
        try {
            populateSlaves(filterSlaveUnitsOf(units));
        } catch (Exception e) {
            Bugsnag.notify(e);
            for (Unit u : filterSlaveUnitsOf(units)) {
                if (find(u) == null) {
                    addFreeUnit(u);
                }
            }
        }
    }

    /**
     * Returns a new sorted list with shallower units, meaning masters, ahead of deeper slaves.
     */
    public Iterable<Unit> sortedBySlaveDegree(@Nonnull Iterable<Unit> units) {
        return FluentIterable.from(units).toSortedList(new SlaveryComparator2(this));
    }
}
