/*
 * Provides a vertical LinearLayout that inflates four skeleton drawing buttons. The vector, clear
 * and image buttons share DrawToolsClickListener, told apart by the codes 0, 1 and 2, and the
 * shift button uses a touch listener instead. runCommand passes a code to the owning activity's
 * onDrawToolCommand through the command listener. Until setCommandListener is called, every
 * command is silently dropped.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lansatro.animation2.R;

import skeletonui.DrawToolsClickListener;
import skeletonui.SkeletonActivityCommands;
import skeletonui.SkeletonCommandListener;

import appcore.AppContext;

public class SkeletonDrawTools extends LinearLayout {

    public static final int DRAW_TOOLS_DEFAULT = 0;
    public final Button shiftButton;
    public final Button vectorButton;
    public final Button clearButton;
    public final Button imageButton;
    public SkeletonCommandListener commandListener;

    /**
     * The layout is inflated with this view as its attached root, so the buttons are found as its
     * own children right after inflation.
     */
    public SkeletonDrawTools(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.skeleton_draw_tools, this, true);
        this.shiftButton = (Button) findViewById(R.id.skeleton_shift);
        this.vectorButton = (Button) findViewById(R.id.skeleton_vector);
        this.clearButton = (Button) findViewById(R.id.skeleton_clear);
        this.imageButton = (Button) findViewById(R.id.skeleton_image);
        this.shiftButton.setOnTouchListener((v, e) -> { if (e.getActionMasked() == MotionEvent.ACTION_DOWN) runCommand(3); else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) runCommand(4); return false; });
        this.vectorButton.setOnClickListener(new DrawToolsClickListener(this, 0));
        this.clearButton.setOnClickListener(new DrawToolsClickListener(this, 1));
        this.imageButton.setOnClickListener(new DrawToolsClickListener(this, 2));
    }

    public final void runCommand(int code) {
        SkeletonCommandListener listener = this.commandListener;
        // The listener is cast to SkeletonActivityCommands to reach its activity, so any other
        // listener implementation would fail here with a ClassCastException.
        if (listener != null) {
            ((SkeletonActivityCommands) listener).activity.onDrawToolCommand(code);
        }
    }

    /**
     * Applies the same enabled state to all four buttons through AppContext.setViewEnabled.
     */
    public void setAllToolsEnabled(boolean enabled) {
        AppContext.setViewEnabled(this.shiftButton, enabled);
        AppContext.setViewEnabled(this.vectorButton, enabled);
        AppContext.setViewEnabled(this.clearButton, enabled);
        AppContext.setViewEnabled(this.imageButton, enabled);
    }

    public void setBitmapsOnlyMode(boolean bitmapsOnly) {
    }

    public void setCommandListener(SkeletonCommandListener listener) {
        this.commandListener = listener;
    }
}
