/*
 * Ordered list of drawing commands. It passes move, rotate and scale to each command in insertion
 * order and can be cloned deeply through each command's copy.
 */
package ru.prinoto.stickman.editor2.fingerpaint.commands;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CommandsQueue {

    public LinkedList<ICommand> mList;

    /**
     * With no arguments this yields an empty queue, which is what empty() relies on.
     */
    public CommandsQueue(ICommand... cs) {
        mList = new LinkedList<ICommand>();
        mList.addAll(Arrays.asList(cs));
    }

    public static CommandsQueue empty() {
        return new CommandsQueue();
    }

    public void eraseCommands() {
        mList.clear();
    }

    public int size() {
        return mList.size();
    }

    public void add(ICommand c) {
        mList.add(c);
    }

    public void moveCommands(float dx, float dy) {
        for (ICommand c : mList) {
            c.offset(dx, dy);
        }
    }

    public void rotateCommands(float deltaDeg, float[] pivot) {
        for (ICommand c : mList) {
            c.rotate(deltaDeg, pivot);
        }
    }

    public void scaleCommands(float deltaScale, float[] pivot) {
        for (ICommand c : mList) {
            c.scale(deltaScale, pivot);
        }
    }

    /**
     * The deep copy fails as soon as any command's copy throws, as AbstractBitmapCommand's does.
     */
    public CommandsQueue copy() {
        CommandsQueue c = new CommandsQueue();
        for (int i = 0; i < mList.size(); i++) {
            ICommand cmd = mList.get(i);
            c.mList.add(cmd.copy());
        }
        return c;
    }

    /**
     * Returns the internal list itself, so changes made through it alter the queue.
     */
    public List<ICommand> list() {
        return mList;
    }
}
