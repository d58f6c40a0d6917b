package ru.prinoto.stickman;

import android.os.Bundle;

import ru.prinoto.stickman.units.Scene;

/**
 * A host that can show the frame range dialog for a scene.
 */
public interface IRangeDialog {

    void showRangeDialog(Scene scene, Bundle args);

}
