package pu;

/**
 * The screen a bone paper's helpers work for.
 */
public interface PaperHost {
}
