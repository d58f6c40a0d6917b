/*
 * Mutable box for one Bezier command, which CommandsPresenter replaces in place.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import ru.prinoto.stickman.editor2.commands.BezierCommand;

/**
 * Simple command holder
 */
public class BezierHolder {
    BezierCommand mCommand;
}
