package playback;

/**
 * Told about the animation overlay's controls.
 */
public interface SpeedCallback {

    /**
     * A new time between animation frames.
     */
    void onSpeedChanged(long intervalMs);

    /**
     * The stop button was pressed.
     */
    void onStop();
}
