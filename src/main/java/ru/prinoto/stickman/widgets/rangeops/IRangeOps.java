/*
 * Contract for dialogs that let the user choose a frame range.
 */
package ru.prinoto.stickman.widgets.rangeops;

public interface IRangeOps {
    void setApplyCallback(IRangeCallback callback);
    void setInitialRange(int start, int end, int sceneLength);
    void addCheckingCallback(IRangeChecker checker);
}
