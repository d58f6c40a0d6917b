/*
 * View contract for the variable-speed preview, adding presenter binding, widget refresh and frame
 * highlighting.
 */
package ru.prinoto.stickman.features.preview;

public interface IVarSpeedView extends IPreviewView {
    void setPresenter(VarSpeedPresenter presenter);
    void updateWidgets();
    void highlightFrame(int index);
}
