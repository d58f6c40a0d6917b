/*
 * A LinearLayout that fires its click listener the moment a finger goes down, not when it is
 * lifted.
 */
package ru.prinoto.stickman.billing_v3.subs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class ClickableLayout extends LinearLayout {
    public OnClickListener clickListener;

    public ClickableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // With no listener, or for any action but ACTION_DOWN, normal touch handling runs.
        if (clickListener == null
                || ev.getAction() != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(ev);
        }

        clickListener.onClick(this);
        return true;
    }

    /**
     * The listener lives only in this field, so the superclass click path never sees it and each
     * tap fires once, on the down event.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        this.clickListener = l;
    }
}
