package ru.prinoto.stickman.features.background;

import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.core.PictureMove;

public class BgUndoState {

    /**
     * Background of each frame, keyed by its index when the snapshot was taken.
     */
    Map<Integer, BgState> mBgStates = new HashMap<>();

    public static class BgState {
        String mBgString;
        PictureMove mMove;
    }
}
