package y;

/**
 * Gesture modes of a floating selection: 1 idle, 2 move, 3 scale, 4 rotate.
 */
public class CommandCodes {

    /**
     * The zero-based position of a mode after idle: move 1, scale 2, rotate 3.
     */
    public static int ordinal(int mode) {
        if (mode < 1 || mode > 4) {
            throw new IllegalArgumentException("mode " + mode);
        }
        return mode - 1;
    }
}
