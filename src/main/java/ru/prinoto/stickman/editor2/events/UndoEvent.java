package ru.prinoto.stickman.editor2.events;

/**
 * Posted by the undo managers whenever their snapshot stack changes size.
 */
public class UndoEvent {

    public UndoEvent(int snapshotsNum) {
        this.snapshotsNum = snapshotsNum;
    }

    /**
     * Number of snapshots left; undo is enabled when it is above 0.
     */
    public int snapshotsNum;
}
