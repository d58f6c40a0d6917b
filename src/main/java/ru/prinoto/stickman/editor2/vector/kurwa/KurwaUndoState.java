package ru.prinoto.stickman.editor2.vector.kurwa;

/**
 * Marker for one snapshot in the curve editor's undo history.
 */
interface KurwaUndoState {
}
