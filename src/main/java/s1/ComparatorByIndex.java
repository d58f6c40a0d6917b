package s1;

import java.util.Comparator;

import editor.ObjectRef;

/**
 * Orders slice targets by order position; with mode 11 the last position comes first, so pieces
 * put in for one target leave the positions of the targets still to come unchanged.
 */
public class ComparatorByIndex implements Comparator<Object> {
    private final int mMode;

    public ComparatorByIndex(int mode) {
        mMode = mode;
    }

    @Override
    public int compare(Object a, Object b) {
        int diff = Integer.compare(((ObjectRef) a).objectIndex, ((ObjectRef) b).objectIndex);
        return mMode == 11 ? -diff : diff;
    }
}
