/*
 * Undo history held oldest first in a deque: commit pushes unconditionally, throttledCommit pushes
 * only if enough time has passed since the last accepted throttled push, and undo pops the newest
 * state.
 */
package ru.prinoto.stickman.editor2.utils;

import java.util.Deque;
import java.util.LinkedList;

import javax.annotation.Nonnull;

public class SimpleUndoManager<T> {

  protected static final int MAX_COMMANDS = 36;
  protected static final long TIMEOUT = 1000;

  protected Deque<T> mStates;

  protected int mCapacity = MAX_COMMANDS;
  protected long mThrottleTimeout = TIMEOUT;

  private static final String TAG = "SimpleUndoManager";

  private long mLastSavedTs;

  public SimpleUndoManager() {
    mStates = new LinkedList<>();
    mLastSavedTs = System.currentTimeMillis();
  }

  public void clear() {
    mStates.clear();
  }

  public void commit(@Nonnull T s) {
    // Trimming happens only when size already exceeds mCapacity, so up to mCapacity + 1 states are
    // kept, 37 with the default.
    if (mStates.size() > mCapacity) {
      mStates.pollFirst();
    }
    mStates.add(s);
  }

  protected boolean commit(@Nonnull T s, long ts) {
    // Only accepted throttled commits move mLastSavedTs; e.g. with the last at 1000 ms, a push at
    // 1800 is dropped and one at 2001 is kept. A throttled push within a second of construction is
    // dropped too.
    if (ts - mLastSavedTs > mThrottleTimeout) {
      commit(s);
      mLastSavedTs = ts;
      return true;
    }
    return false;
  }

  public boolean hasSnapshots() {
    return !mStates.isEmpty();
  }

  public int size() {
    return mStates.size();
  }


  protected boolean throttledCommit(@Nonnull T s) {
    return commit(s, System.currentTimeMillis());
  }

  public T undo() {
    // Returns null when there is nothing to undo.
    return mStates.pollLast();
  }

  private void redo() {
  }
}
