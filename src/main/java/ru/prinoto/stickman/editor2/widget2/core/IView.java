/*
 * Declares a single redraw() callback with no arguments.
 */
package ru.prinoto.stickman.editor2.widget2.core;

public interface IView {

    void redraw();

}
