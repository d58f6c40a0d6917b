package ru.prinoto.stickman.features.editor.widgets.itemchooser.itemsadapter;

import ru.prinoto.stickman.units.manifest.Dir;

/**
 * List entry drawn with view type 1; a click opens the dir.
 */
class ElemDir extends ListElement {

    final Dir mDir;

    ElemDir(Dir dir) {
        mDir = dir;
        mWeight = 1;
    }
}
