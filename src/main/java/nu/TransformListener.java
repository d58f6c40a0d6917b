package nu;

/**
 * Told when the canvas's transform overlay is finished with a double tap.
 */
public interface TransformListener {
}
