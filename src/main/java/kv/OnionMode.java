package kv;

/**
 * What is shown faintly under the picture being edited: nothing, the other parts, or the
 * reference image.
 */
public enum OnionMode {
    NONE,
    PARTS,
    REFERENCE
}
