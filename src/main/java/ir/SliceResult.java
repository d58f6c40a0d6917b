package ir;

import java.util.List;

/**
 * The order positions of the pieces a slice made, and how many curves it cut.
 */
public class SliceResult {
    public final boolean success;
    public final List<Integer> pieces;
    public final int slicedCount;

    public SliceResult(List<Integer> pieces, int slicedCount) {
        this.success = slicedCount > 0;
        this.pieces = pieces;
        this.slicedCount = slicedCount;
    }
}
