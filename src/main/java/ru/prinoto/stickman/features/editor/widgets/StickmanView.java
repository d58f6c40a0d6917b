/*
 * Draws a scene through StickmanViewDrawer and routes touches to an SVPresenter. One-finger down,
 * move and up go to the presenter's touch handlers, and two-finger pinches go to a
 * ScaleGestureDetector whose callbacks drive the navigable presenter. When a pinch ends,
 * mStopMoving drops further moves until the next up or cancel, so a finger left on the screen does
 * not drag. setupPresenter must run before updateViewportProps, which uses the presenter without a
 * check. When a simple click listener is set, it takes every touch instead.
 */
package ru.prinoto.stickman.features.editor.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.lansatro.commons.utils.ScrProps;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.features.editor.MainEditor;
import ru.prinoto.stickman.features.editor.widgets.presenters.IStickmanView;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.features.editor.widgets.presenters.StickmanViewDrawer;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;

public class StickmanView extends ImageView implements IStickmanView {

    private static final String TAG = "stickmanView";
    public static final int REQUEST_EDIT_ITEM = 42;

    public StickmanViewDrawer mDrawer;
    public SVPresenter mStickmanPresenter;
    /**
     * Built in a field initializer, which is fine because getContext is already set once the
     * superclass constructor has run.
     */
    private ScaleGestureDetector mScaleGestureDetector = new ScaleGestureDetector(getContext(), new SceneScaleGestureListener());

    /**
     * Set when a pinch ends and cleared on up or cancel.
     */
    private boolean mStopMoving;

    @Nullable
    private View.OnClickListener mOnSimpleClickListener;

    public StickmanView(Context context) {
        super(context);

    }

    public StickmanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * EXACTLY returns the spec size, AT_MOST returns the smaller of the two sizes, and any other
     * mode returns the default. A default of 100 under AT_MOST 80 gives 80.
     */
    private int measureDimension(int defaultSize, int measureSpec) {

        int result = defaultSize;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(defaultSize, specSize);
        }
        return result;
    }

    private void onTouch(@Nonnull MotionEvent event) {
        boolean answer = false;

        // Two pointers feed only the scale detector, and only while scene movements are allowed.
        // IllegalArgumentException from the detector is logged rather than passed on.
        if (event.getPointerCount() == 2) {
            if (!mStickmanPresenter.navigablePresenter().mAllowSceneMovements) {
                return;
            }

            try {
                mScaleGestureDetector.onTouchEvent(event);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            return;
        }
        else if (event.getPointerCount() > 2) {
            return;
        }

        // Uses the first pointer's coordinates in view space.
        float[] xy = new float[] {event.getX(), event.getY()};
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mStickmanPresenter.onTouchDown(xy);
                answer = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // After a pinch, moves are dropped without a redraw until the finger lifts.
                if (mStopMoving) {
                    return;
                }
                // A redraw follows only when onTouchMove returns false.
                if (!mStickmanPresenter.onTouchMove(xy)) {
                    answer = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            // Cancel is treated like up, so an interrupted gesture still ends in the presenter and
            // resets the pinch flag.
            case MotionEvent.ACTION_UP:
                mStickmanPresenter.onTouchUp();
                mStopMoving = false;
                answer = true;
                break;
            default:
                answer = true;
                break;
        }

        if (answer) {
            redraw();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until setupPresenter creates a drawer nothing is drawn, and ImageView's own drawable is
        // never drawn because super.onDraw is not called.
        if (mDrawer != null) {
            mDrawer.draw(canvas);
        }
    }

    public void onFrameChanged(int frame, int color) {
        mStickmanPresenter.onFrameChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //Determine the required size of the view
        int desiredWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
        int desiredHeight = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(measureDimension(desiredWidth, widthMeasureSpec),
                measureDimension(desiredHeight, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In click mode every event is consumed, and only ACTION_DOWN fires the listener.
        if (mOnSimpleClickListener != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mOnSimpleClickListener.onClick(this);
            }
            return true;
        }

        // Without a presenter, or in preview mode, false is returned so the event goes to the
        // parent. Any Throwable from touch handling is logged so it cannot crash the view.
        if (mStickmanPresenter != null && !mStickmanPresenter.getDrawingConfig().mIsPreview) {
            try {
                onTouch(event);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Вернем true, тогда последующие касания не улетят в приложение
            return true;
        }

        return false;
    }

    @Override
    public void onUnitSelected(@Nullable Unit item) {
        // Posts the unit's name, or null when nothing is selected.
        EventBus.getDefault().post(new MainEditor.OnSelectUnitEvent(item == null ? null : item.getName()));
        redraw();
    }

    @Override
    public void redraw() {
        // Schedules onDraw, so several calls before the next frame draw once.
        super.invalidate();
    }

    public void setOnSimpleClickListener(OnClickListener l) {
        mOnSimpleClickListener = l;
    }

    /**
     * Replaces the presenter and builds a new drawer bound to it, so the two always match.
     */
    public void setupPresenter(@Nonnull SVPresenter stickmanPresenter) {
        mStickmanPresenter = stickmanPresenter;
        mDrawer = new StickmanViewDrawer(mStickmanPresenter);
        redraw();
    }

    public void updateViewportProps() {
        updateViewportProps(1f);
    }

    /**
     * Before layout the view size is 0, so the screen size is used instead.
     */
    public void updateViewportProps(float stageRatio) {
        updateViewportProps(
                getWidth() == 0 ? ScrProps.screenWidth : getWidth(),
                getHeight() == 0 ? ScrProps.screenHeight : getHeight(),
                stageRatio
        );
    }

    /**
     * With a view 1000 wide and 1280 high, ratio 1 and a scene 480 by 640, coeff is 1280/640 = 2.
     * The scene takes 960 by 1280, which fits, so coeff is kept.
     */
    public void updateViewportProps(int viewWidth, int viewHeight, float stageRatio) {
        Scene s = mStickmanPresenter.scene();

        if (s == null) {
            return;
        }

        // приоритет всегда по высоте. А дальше пробуем вписать по ширине, и, если что, уменьшаем
        float coeff = 1f * viewHeight / 640.f * stageRatio;

        // The scene is refitted when either scaled side exceeds the view.
        if (s.mSize.w * coeff > viewWidth || s.mSize.h * coeff > viewHeight) {
            // the default ratio is shrunk when the scene doesn't fit
            if (Float.compare(stageRatio, 1f) == 0) {
                stageRatio = 0.8f;
            }
            // The refit fits the scene's height and width both. Scene 800 high, view 1280 high and
            // wide enough, and ratio 0.8 give coeff 1.28.
            coeff = Math.min(1f * viewHeight / s.mSize.h, 1f * viewWidth / s.mSize.w) * stageRatio;
        }

        // Centring offsets: in the example dw = 1000 - 960 = 40, so ox = 20, and dh = 0, so oy =
        // 0.
        float dw = viewWidth - s.mSize.w * coeff;
        float dh = viewHeight - s.mSize.h * coeff;

        float ox = dw / 2;
        float oy = dh / 2;

        mStickmanPresenter.navigablePresenter().onScaleCalibrated(coeff, ox, oy);
    }

    private class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // getScaleFactor is the change since the previous scale event, not since the gesture
            // began.
            mStickmanPresenter.navigablePresenter().onScalingGestureInProgress(
                    detector.getScaleFactor(),
                    detector.getFocusX(),
                    detector.getFocusY()
            );
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on to deliver onScale events.
            mStickmanPresenter.navigablePresenter().onScalingGestureStarted(
                    detector.getFocusX(),
                    detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mStopMoving = true;
            mStickmanPresenter.navigablePresenter().onScalingGestureFinished();

        }
    }

}
