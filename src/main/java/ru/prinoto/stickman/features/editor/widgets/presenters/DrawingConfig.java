/*
 * Public drawing switches that each SVPresenter creates and exposes through getDrawingConfig,
 * covering previews, camera, bound frames, handlers, debug points, background, clipping and onion
 * display. Only mDrawBound, mDrawBoundFrame and mUseHandlers start on; every other flag starts
 * off.
 */
package ru.prinoto.stickman.features.editor.widgets.presenters;

public class DrawingConfig {

    /**
     * drawing inside unit icons etc
     */
    public boolean mIsPreview = false;
    public boolean mIsItemPreview = false;

    public boolean mApplyCamera = false;
    public boolean mDrawBound = true;
    public boolean mDrawBoundFrame = true;
    public boolean mBoldBoundFrame = false;
    public boolean mUseHandlers = true;
    public boolean mPointsDebug = false;
    public boolean mNoBackground = false;
    public boolean mTransparentPane = false;
    public boolean mClipMovieArea = false;
    public boolean mRestrictDrawAreaByCamera = false;
    public boolean mNoOnion = false;

}
