package ru.prinoto.stickman.events;

/**
 * Posted by SceneManager on the main thread after an autosave finished.
 */
public class CommittedOperationEvent {

    public CommittedOperationEvent(String path) {
        this.path = path;
    }

    /**
     * Save path the scene was written to, as passed to SceneHelper.performSave.
     */
    public String path;
}
