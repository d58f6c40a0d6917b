package nu;

/**
 * Told when the canvas zoom changes.
 */
public interface ZoomListener {
}
