/*
 * Base for editor tools driven by touches on a canvas. Subclasses supply drawing, down/move/up
 * handling, double taps and undo commits. This class keeps the selected BezierCommand, drag state,
 * last position and angle, and the paints for controls and a darkening overlay. clear drops the
 * selection and reports null to the listener, while resetState returns drag tracking to its
 * starting values. Several hooks have empty or null-returning defaults for subclasses to override.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;

public abstract class BaseTool {
    public BezierCommand mCommand = null;
    public boolean mShowBBs = true;
    public boolean mDrawShape = true;
    public boolean mDrawControls = true;
    protected Paint mControlsPaint = new Paint();
    protected Paint mDarkenPaint = new Paint();
    /**
     * -Double.MIN_VALUE is the negative double nearest zero, not the lowest double; resetState
     * writes the same value back.
     */
    public double mLastAngle = -Double.MIN_VALUE;
    /**
     * Float.MIN_VALUE is the smallest positive float, about 1.4e-45, not the lowest float;
     * resetState restores it for both coordinates.
     */
    protected float mLastX = Float.MIN_VALUE;
    protected float mLastY = Float.MIN_VALUE;
    public PointHandler mDraggingHandler;
    public boolean mDraggingShape = false;
    public OnSelectionChanged mListener;

    public interface OnSelectionChanged {
        public void onSelected(BaseCommand s);
    }

    public BaseTool() {
        mControlsPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mControlsPaint.setColor(Color.parseColor("#33b5e5"));
        mControlsPaint.setAntiAlias(true);

        mDarkenPaint.setColor(Color.parseColor("#44111111"));
    }

    public void clear() {
        mCommand = null;
        // The listener is optional; when set it hears null, meaning nothing is selected.
        if (mListener != null) {
            mListener.onSelected(null);
        }
    }

    public void resetState() {
        // Restores the field-initializer values; mCommand and the listener are left as they are.
        mLastAngle = -Double.MIN_VALUE;
        mDraggingHandler = null;
        mDraggingShape = false;
        mLastX = Float.MIN_VALUE;
        mLastY = Float.MIN_VALUE;
    }

    public void resetInternalState() {}

    public void commitNewCommand() {}

    /**
     * The default gives no command, as getType gives no tool type; subclasses override both.
     */
    public BaseCommand createNewCommand() { return null;}

    public abstract void draw(Canvas canvas);

    public ToolsManager.TOOL getType() {
        return null;
    }

    public abstract TouchDownResult handleDown(PointF mTransformed);

    public abstract void onDoubleTap(PointF point);

    public abstract boolean handleMove(PointF mTransformed);

    public abstract boolean handleUp(PointF mTransformed);

    public abstract boolean commitUndo();

    public void startEditCommand(BaseCommand currentCommand) {}

    public void stopEditCommand() {}

    public void setBBVisible(boolean visible) {
        mShowBBs = visible;
    }

    public boolean containsExact(float x, float y) {
        return false;
    }

    /**
     * Returned from handleDown to say whether the tool took the touch; consumed() builds the true
     * case and package-private empty() the false case.
     */
    public static class TouchDownResult {

        public boolean consumed;

        public TouchDownResult(boolean consumed) {
            this.consumed = consumed;
        }

        public static TouchDownResult consumed() {
            return new TouchDownResult(true);
        }

        static TouchDownResult empty() {
            return new TouchDownResult(false);
        }
    }
}
