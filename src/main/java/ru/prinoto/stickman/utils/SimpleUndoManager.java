/*
 * Keeps a bounded stack of snapshots: commit appends to the tail and undo takes from the same
 * tail, so the newest snapshot comes back first. When the deque is over its cap, the oldest
 * snapshot is dropped from the head. The timed commit overload also throttles saves to one per
 * TIMEOUT milliseconds.
 */
package ru.prinoto.stickman.utils;

import java.util.Deque;
import java.util.LinkedList;

import javax.annotation.Nonnull;

public class SimpleUndoManager<T> {

    private static final String TAG = "SimpleUndoManager";

    protected Deque<T> mStates;
    private final static int MAX_COMMANDS = 36;

    public boolean hasSnapshots() {
        return !mStates.isEmpty();
    }

    public int size() {
        return mStates.size();
    }

    private final static long TIMEOUT = 1000;
    /**
     * Set at construction, so timed commits in the first second after creation are rejected.
     */
    private long mLastSavedTs = System.currentTimeMillis();

    public SimpleUndoManager() {
        mStates = new LinkedList<>();
    }

    private void redo() {

    }

    /**
     * Returns null when there is nothing to undo.
     */
    protected T undo() {
        return mStates.pollLast();
    }

    // commits only if more than TIMEOUT ms passed since the last timed commit
    protected boolean commit(@Nonnull T command, long ts) {
        // For example, with the last save at 5000, ts 6000 is rejected (difference 1000 is not
        // more than 1000) and ts 6001 is stored. The untimed commit does not move mLastSavedTs.
        if (ts - mLastSavedTs > TIMEOUT) {
            mLastSavedTs = ts;
            commit(command);
            return true;
        }
        return false;
    }

    protected void commit(@Nonnull T command) {
        // The check runs before adding and uses >, so the deque grows to 37 entries. After that,
        // each commit drops one entry and adds one, which keeps it at 37.
        if (mStates.size() > MAX_COMMANDS) {
            mStates.pollFirst();
        }
        mStates.add(command);
    }

    protected void clear() {
        mStates.clear();
    }
}
