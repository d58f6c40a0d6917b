package ru.prinoto.stickman.features.editor.widgets;

/**
 * Implemented by classes that are able to update their UI according to the application state.
 */
@FunctionalInterface
public interface IUpdatable {

    /**
     * FrameOpsFragment answers this by re-running updateUI.
     */
    void update();
}
