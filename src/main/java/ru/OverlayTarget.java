package ru;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * A control whose palette opens over the whole screen in a track overlay: the overlay draws the
 * palette and hands it the touches that land on it, in the control's own coordinates.
 */
public interface OverlayTarget {

    boolean isOpen();

    View getView();

    /**
     * Draws the open palette; dx, dy place the control's origin in the overlay.
     */
    void drawOverlay(Canvas canvas, float dx, float dy);

    boolean hitTest(float x, float y);

    boolean forwardTouch(MotionEvent event);

    /**
     * Drops any gesture in progress and closes the palette.
     */
    void reset();
}
