package ru.prinoto.stickman.features.landing.events;

/**
 * User clicked on share icon
 */
public class ShareSceneEvent {

    /**
     * Carries no data; subscribers react to the event type alone.
     */
    public ShareSceneEvent() {
    }

}
