/*
 * Holds one CommandStackUndoManager per state id, so undoing in one frame never touches another
 * frame's history. Stacks are created lazily with capacity 12 and timeout 1000, or rebuilt in bulk
 * by resetUndoStacks with capacity 12 and timeout 1200.
 */
package ru.prinoto.stickman.editor2.fingerpaint.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;

public class CompoundUndoManager {

    /**
     * State index -> Undo stack
     */
    private Map<Integer, CommandStackUndoManager> mUndoStacks = new HashMap<>();

    /**
     * The throttled path returns the inner manager's result with the current time in milliseconds,
     * while the plain commit always reports true.
     */
    boolean commit(@Nonnull CommandsQueue commands, int state, boolean throttled) {
        if (throttled) {
            return getUndoManager(state).commit(commands, System.currentTimeMillis());
        } else {
            getUndoManager(state).commit(commands);
            return true;
        }
    }

    CommandStackUndoManager getUndoManager(int state) {
        if (!mUndoStacks.containsKey(state))
            mUndoStacks.put(state, new CommandStackUndoManager.Builder().capacity(12).throttleTimeout(1000).build());

        return mUndoStacks.get(state);
    }

    /**
     * Looking up the stack creates it if absent, so the check itself adds an empty stack for an
     * unknown state.
     */
    boolean hasSnapshotsFor(int state) {
        CommandStackUndoManager umngr = getUndoManager(state);
        return umngr.hasSnapshots();
    }

    void resetUndoStacks(@Nonnull Collection<Integer> states) {
        CommandStackUndoManager.Builder builder = new CommandStackUndoManager.Builder();
        // Replaces the stacks only for the given ids and leaves stacks for other ids in place. The
        // builder is shared, but each build() returns a new manager.
        for (int st : states) {
            mUndoStacks.put(st, builder.throttleTimeout(1200).capacity(12).build());
        }
    }

    public CommandsQueue undo(int state) {
        return getUndoManager(state).undo();
    }

}
