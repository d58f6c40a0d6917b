package ru.prinoto.stickman.features.share.events;

/**
 * Posted by YoutubeProcessor from its executor thread once a YouTube auth token was received.
 */
public class SuccessfulAuthEvent {

    public SuccessfulAuthEvent(String token) {
        this.token = token;
    }

    /**
     * The received auth token.
     */
    public String token;
}
