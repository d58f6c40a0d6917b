package ru.prinoto.stickman.events;

/**
 * Posted by SceneManager on the main thread when an autosave failed.
 */
public class FailedOperationEvent {

    public FailedOperationEvent(String message) {
        this.message = message;
    }

    /**
     * Human-readable description of the failure.
     */
    public String message;
}
