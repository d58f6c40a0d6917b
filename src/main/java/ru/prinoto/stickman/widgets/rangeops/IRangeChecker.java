/*
 * Decides whether the frame range from start to end is acceptable.
 */
package ru.prinoto.stickman.widgets.rangeops;

public interface IRangeChecker {
    boolean check(int start, int end);
}
