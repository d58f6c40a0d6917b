/*
 * Holds one snapshot: the camera move of each frame, keyed by frame index.
 */
package ru.prinoto.stickman.features.camera;

import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.core.PictureMove;

public class CameraUndoState {

    Map<Integer, PictureMove> mCamStates = new HashMap<>();

}
