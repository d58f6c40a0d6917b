/*
 * Undo stack of command queues, built on SimpleUndoManager. Each commit variant stores the result
 * of the queue's copy() rather than the caller's live queue. The Builder sets capacity and
 * throttle timeout on the inherited fields.
 */
package ru.prinoto.stickman.editor2.fingerpaint.model;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.utils.SimpleUndoManager;

public class CommandStackUndoManager extends SimpleUndoManager<CommandsQueue> {

    private static final String TAG = "CommandsUndoManager";

    @Override
    public void commit(@Nonnull CommandsQueue newCommands) {
        super.commit(newCommands.copy());
    }

    @Override
    public boolean throttledCommit(@Nonnull CommandsQueue newState) {
        return super.throttledCommit(newState.copy());
    }

    @Override
    public boolean commit(@Nonnull CommandsQueue newState, long delta) {
        return super.commit(newState.copy(), delta);
    }

    @Override
    public CommandsQueue undo() {
        return super.undo();
    }

    public boolean isEdited() {
        // Reports an edit only when more than one snapshot is held; a single snapshot counts as
        // unedited.
        return mStates.size() > 1;
    }

    /**
     * Builder pattern to simplify creation
     */
    public static class Builder {

        /**
         * Defaults used when the setters are not called: timeout 1000 and capacity 36.
         */
        private long timeout = 1000;
        private int capacity = 36;

        public CommandStackUndoManager build() {
            CommandStackUndoManager m = new CommandStackUndoManager();
            m.mCapacity = capacity;
            m.mThrottleTimeout = timeout;
            return m;
        }

        public Builder capacity(int capacity) {
            // Throws IllegalArgumentException for zero or negative values; throttleTimeout applies
            // the same rule.
            Preconditions.checkArgument(capacity > 0);
            this.capacity = capacity;
            return this;
        }

        public Builder throttleTimeout(long timeout) {
            Preconditions.checkArgument(timeout > 0);
            this.timeout = timeout;
            return this;
        }
    }
}
