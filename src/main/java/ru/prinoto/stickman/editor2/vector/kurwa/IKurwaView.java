/*
 * View callbacks that let a presenter refresh widgets and repaint.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

public interface IKurwaView {
    void updateWidgets();
    void redraw();
}
