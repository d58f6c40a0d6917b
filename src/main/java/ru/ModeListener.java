package ru;

import tools.DrawTool;

/**
 * Hears a mode control: the mode it points at and its palette opening or closing. Both do
 * nothing unless overridden.
 */
public interface ModeListener {

    default void onModeChanged(DrawTool mode) {
    }

    default void onPaletteOpenChanged(boolean open) {
    }
}
