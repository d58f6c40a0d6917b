package kv;

/**
 * What the bone paper shows under the picture: nothing, the other parts of the item, or a
 * reference image.
 */
public enum OnionMode {
    NONE,
    PARTS,
    REFERENCE
}
