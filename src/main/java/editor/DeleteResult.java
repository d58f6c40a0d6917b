package editor;

/**
 * Whether a removal can go on, and which order position goes; a negative index stands for the
 * active object.
 */
public class DeleteResult {
    public final boolean success;
    public final int index;

    public DeleteResult(boolean success, int index) {
        this.success = success;
        this.index = index;
    }
}
