/*
 * A full-area overlay that draws and routes touches for the palette of one OverlayTarget, its
 * owner. The owner assigns itself and makes the overlay visible when opening, and calls release
 * when closing. onDraw and onTouchEvent do nothing while no owner is open. Both compute the
 * owner's window offset relative to this view, passing it to drawOverlay or using it to translate
 * touches into the owner's space.
 */
package ru.prinoto.stickman.editor2.bonepaper.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ru.OverlayTarget;

public class BonePaperTrackOverlay extends View {

    public View owner;
    public boolean touching;

    public BonePaperTrackOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(false);
        // The overlay stays hidden until an owner opens its palette.
        setVisibility(GONE);
    }

    public final void release(OverlayTarget requester) {
        // Only the current owner can clear ownership and hide the overlay.
        if (owner != requester) {
            return;
        }
        owner = null;
        touching = false;
        setVisibility(GONE);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        View view = owner;
        // owner is typed as View but is always cast to OverlayTarget, so whatever is assigned must
        // implement it.
        if (view == null || !((OverlayTarget) view).isOpen()) return;
        int[] ownerLoc = new int[2]; int[] ownLoc = new int[2];
        ((OverlayTarget) view).getView().getLocationInWindow(ownerLoc); getLocationInWindow(ownLoc);
        ((OverlayTarget) view).drawOverlay(canvas, ownerLoc[0] - ownLoc[0], ownerLoc[1] - ownLoc[1]);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        View view = owner;
        if (view == null || !((OverlayTarget) view).isOpen()) {
            touching = false;
            return false;
        }
        int action = event.getActionMasked();
        int[] ownerLoc = new int[2];
        int[] ownLoc = new int[2];
        ((OverlayTarget) view).getView().getLocationInWindow(ownerLoc);
        getLocationInWindow(ownLoc);
        // translate into the owner's coordinate space
        float dx = ownerLoc[0] - ownLoc[0];
        float dy = ownerLoc[1] - ownLoc[1];
        float x = event.getX() - dx;
        float y = event.getY() - dy;
        if (action == MotionEvent.ACTION_DOWN) {
            // Capture is decided on down: the rest of the gesture is forwarded only if the down
            // lands inside hitTest. Other events return false, leaving them to views beneath.
            touching = ((OverlayTarget) view).hitTest(x, y);
        }
        if (!touching) {
            return false;
        }
        // A copy is shifted so the original event's coordinates stay unchanged, and the copy is
        // recycled after forwarding.
        MotionEvent forwarded = MotionEvent.obtain(event);
        forwarded.offsetLocation(-dx, -dy);
        ((OverlayTarget) view).forwardTouch(forwarded);
        forwarded.recycle();
        // The end of a gesture clears the capture, so the next down is tested again.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
        }
        return true;
    }
}
