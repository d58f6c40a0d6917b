package ru.prinoto.stickman.editor2.commands;

import ru.prinoto.stickman.editor2.utils.SimpleUndoManager;
import ru.prinoto.stickman.editor2.vector.CommandStack;

/**
 * Undo history of the vector editor: each commit stores a deep copy of the whole command stack.
 */
public class UndoRedoManager extends SimpleUndoManager<CommandStack> {

    public static final UndoRedoManager sInstance = new UndoRedoManager();

    private UndoRedoManager() {
    }

    @Override
    public void commit(CommandStack stack) {
        super.commit(stack.copy());
    }

    /**
     * Returns the newest snapshot, or an empty stack when there is none.
     */
    @Override
    public CommandStack undo() {
        CommandStack res = super.undo();
        return res == null ? new CommandStack() : res;
    }
}
