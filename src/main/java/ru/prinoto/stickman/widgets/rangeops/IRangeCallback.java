package ru.prinoto.stickman.widgets.rangeops;

/**
 * Receives a selected range of scene frames
 */
public interface IRangeCallback {

    /**
     * NumericalRangeOpsFragment passes 1-based picker values here and ignores the result.
     */
    boolean onRangeSelected(int start, int end);

}
