package ru.prinoto.stickman.features.share.events;

import javax.annotation.Nullable;

/**
 * Posted by YoutubeProcessor from its executor thread when YouTube auth or the channel check fails.
 */
public class FailedAuthEvent {

    public FailedAuthEvent(Exception exception, @Nullable String token) {
        this.exception = exception;
        this.token = token;
    }

    /**
     * The failure.
     */
    public Exception exception;

    /**
     * Token received before the failure, to be invalidated; null if none was received.
     */
    @Nullable
    public String token;
}
