package ru.prinoto.stickman.editor2.events;

/**
 * Posted by State and SideShapeTools after the edited commands or background change.
 */
public class ModelUpdated {

    public ModelUpdated(boolean commandsChanged) {
        this.commandsChanged = commandsChanged;
    }

    /**
     * True when the set of commands changed; every current poster passes true.
     */
    public boolean commandsChanged;
}
