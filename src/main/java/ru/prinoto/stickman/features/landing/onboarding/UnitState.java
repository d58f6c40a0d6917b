package ru.prinoto.stickman.features.landing.onboarding;

/**
 * Where the pick screen's sword was when the preview came up: the point it hung on (-1 and null
 * when free) and its base point.
 */
public class UnitState {

    public final int attachedId;
    public final String attachedTo;
    public final float x;
    public final float y;

    public UnitState(int attachedId, String attachedTo, float x, float y) {
        this.attachedId = attachedId;
        this.attachedTo = attachedTo;
        this.x = x;
        this.y = y;
    }
}
