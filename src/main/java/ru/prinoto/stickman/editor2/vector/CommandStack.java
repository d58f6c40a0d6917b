package ru.prinoto.stickman.editor2.vector;

import java.util.LinkedList;

import ru.prinoto.stickman.editor2.commands.BaseCommand;

/**
 * Ordered list of vector commands; the first one is drawn first, so the last one is on top.
 */
public class CommandStack extends LinkedList<BaseCommand> {

    public CommandStack() {
    }

    /**
     * Deep copy: every command is copied through its own copy(), ids are kept.
     */
    public CommandStack copy() {
        CommandStack res = new CommandStack();
        for (BaseCommand bc : this) {
            res.add(bc.copy());
        }
        return res;
    }
}
