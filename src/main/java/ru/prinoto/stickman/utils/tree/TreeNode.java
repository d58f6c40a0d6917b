/*
 * Nodes link both ways. addChild wraps the value, sets the child's parent to this node and appends
 * it, so parent and children agree for trees built only through addChild.
 */
package ru.prinoto.stickman.utils.tree;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A node of a tree of values; iterating a node walks its subtree depth-first, the node itself first.
 */
public class TreeNode<T> implements Iterable<TreeNode<T>> {

    public T data;
    public TreeNode<T> parent;
    public List<TreeNode<T>> children = new LinkedList<>();

    public TreeNode(T data) {
        this.data = data;
    }

    public TreeNode<T> addChild(T child) {
        TreeNode<T> childNode = new TreeNode<>(child);
        childNode.parent = this;
        children.add(childNode);
        return childNode;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /**
     * Counts parents up to the root by recursion: the root is 0 and its children are 1.
     */
    public int getLevel() {
        return isRoot() ? 0 : parent.getLevel() + 1;
    }

    /**
     * The first node of the subtree, in iteration order, whose data the comparable finds equal (0).
     */
    public static <T> TreeNode<T> findTreeNode(Comparable<T> cmp, TreeNode<T> tree) {
        // The walk is preorder, so among equal matches an ancestor wins over its descendants and
        // an earlier sibling's subtree wins over a later one; null is returned when nothing
        // matches.
        for (TreeNode<T> node : tree) {
            if (cmp.compareTo(node.data) == 0) {
                return node;
            }
        }
        return null;
    }

    @Override
    public Iterator<TreeNode<T>> iterator() {
        // Each call gets its own stack, so iterators over the same tree do not interfere with each
        // other.
        Deque<TreeNode<T>> stack = new ArrayDeque<>();
        stack.push(this);
        return new Iterator<TreeNode<T>>() {
            @Override
            public boolean hasNext() {
                return !stack.isEmpty();
            }

            @Override
            public TreeNode<T> next() {
                TreeNode<T> node = stack.pop();
                // Children are pushed last to first so the first child is popped next. For root A
                // with children B and C, where B has child D, the order is A, B, D, C.
                for (int i = node.children.size() - 1; i >= 0; i--) {
                    stack.push(node.children.get(i));
                }
                return node;
            }
        };
    }
}
