/*
 * Panel of three image buttons that report press-and-hold to a KurwaPresenter. Pressing the scale,
 * transform or rotate button calls onOpButtonPressed with the matching hold option. Lifting or
 * cancelling the touch calls onOpButtonReleased. mPresenter is package-visible and not set here;
 * it must be assigned before the first touch, or the listener throws a NullPointerException.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lansatro.fingerpaint.R;

public class DragOpsPanel extends FrameLayout {

    private ImageView mScale;
    private ImageView mTransform;
    private ImageView mRotate;

    KurwaPresenter mPresenter;

    public DragOpsPanel(Context context) {
        super(context);
        init();
    }

    public DragOpsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The layout is inflated into this view, so the three ids looked up below must exist in
        // it.
        inflate(getContext(), R.layout.kurwa_drag_ops, this);

        mScale = findViewById(R.id.kurwa_scale);
        mTransform =  findViewById(R.id.kurwa_transform);
        mRotate =  findViewById(R.id.kurwa_rotate);

        // One listener serves all three buttons and picks the option by view id. DOWN starts a
        // hold and UP or CANCEL ends it; other actions are ignored.
        OnTouchListener listener = (v, event) -> {
            if (event.getAction() ==MotionEvent.ACTION_DOWN)  {
                if(v.getId() == R.id.kurwa_scale)  {
                    mPresenter.onOpButtonPressed(KurwaPresenter.HOLD_OPTION.SCALE);
                } else if (v.getId() ==R.id.kurwa_transform) {
                    mPresenter.onOpButtonPressed(KurwaPresenter.HOLD_OPTION.TRANSFORM);
                } else if (v.getId() ==R.id.kurwa_rotate) {
                    mPresenter.onOpButtonPressed(KurwaPresenter.HOLD_OPTION.ROTATE);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                mPresenter.onOpButtonReleased();
            }
            // Consuming every event keeps the button receiving the rest of the gesture, including
            // the UP or CANCEL that ends the hold.
            return true;
        };

        mScale.setOnTouchListener(listener);
        mTransform.setOnTouchListener(listener);
        mRotate.setOnTouchListener(listener);
    }

}
