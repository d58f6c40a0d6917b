package nu;

/**
 * Told when the canvas has written a stroke into the document.
 */
public interface CommitListener {
}
