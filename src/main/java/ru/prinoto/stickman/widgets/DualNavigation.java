/*
 * Lets the user pick frames of a Scene in one of two ways: a frame seek bar with forward and back
 * buttons, or a vertical range bar whose two pins mark a selected span. Double-tapping either bar
 * calls switchNavType. It shows one bar and hides the other, keeps scene.selectedRange() in step,
 * and, when a tag is set, saves the choice in shared preferences so initNavType can restore it.
 * The range bar lists frames in reverse order, so pin and frame indices are converted with the
 * same mirror formula in both directions. Callers wire the bars with setupFramesBar and
 * setupRangeBar, then call update after the scene changes.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lansatro.animation2.R;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.FramesSelectionRange;
import ru.prinoto.stickman.units.Scene;

import verticalrangebar.Bar;
import verticalrangebar.VerticalRangeBar;

public class DualNavigation extends FrameLayout {

    public enum NAV_TYPE {
        FRAMES,
        RANGE
    }


    public interface OnFrameSelected {
        void onSelected(boolean byUser, int index);
    }

    public interface OnRangeSelected {
        void onSelected(int start, int end);
    }

    private LinearLayout mSeekBarCont;

    public VerticalRangeBar mRangeBar;
    public SeekFramesBar mSeekBar;

    public ImageButton mNextFrame;
    private ImageButton mPrevFrame;
    /**
     * Null until switchNavType first runs; update treats null like RANGE because it only tests for
     * FRAMES.
     */
    private NAV_TYPE mType;

    public int DEFAULT_PIN_COLOR;

    /**
     * Key under which the nav type ordinal is saved in the dualNav preferences; a null or empty
     * tag turns off both saving and restoring.
     */
    public String mTag;

    public DualNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.dual_navigator, this);

        mRangeBar = (VerticalRangeBar) findViewById(R.id.vert_range_bar);
        mSeekBarCont = (LinearLayout) findViewById(R.id.seekbar_margin);
        mSeekBar = (SeekFramesBar) findViewById(R.id.frame_seekbar);
        mNextFrame = (ImageButton) findViewById(R.id.btn_fwd);
        mPrevFrame = (ImageButton) findViewById(R.id.btn_back);

        DEFAULT_PIN_COLOR = getResources().getColor(R.color.bright_blue);
    }

    /**
     * The range bar needs at least four frames; with fewer, switchNavType falls back to FRAMES and
     * updateRange disables the bar.
     */
    public static boolean enoughFramesForRange(Scene scene) {
        return scene.getFramesNumber() > 3;
    }

    /**
     * Mirrors a frame index onto the reversed range bar, passed through scene.bound: with 10
     * frames, frame 2 maps to pin 10 - 2 - 1 = 7.
     */
    private static int frameToPin(Scene scene, int index) {
        return scene.bound((scene.getFramesNumber() - index) - 1);
    }

    /**
     * Uses the same mirror formula as frameToPin, so it is its own inverse: with 10 frames, pin 7
     * maps back to frame 2.
     */
    public static int pinToFrame(Scene scene, int index) {
        return scene.bound((scene.getFramesNumber() - index) - 1);
    }

    public NAV_TYPE getNavType() {
        return mType;
    }

    public void initNavType(Scene scene, @Nullable String tag) {
        mTag = tag;
        // An empty tag always starts in FRAMES; otherwise the stored ordinal is read, defaulting
        // to 0, which is FRAMES.
        NAV_TYPE type = TextUtils.isEmpty(mTag) ? NAV_TYPE.FRAMES : NAV_TYPE.values()[prefs().getInt(mTag, 0)];
        switchNavType(scene, type);
    }

    public void setupFramesBar(Scene scene, OnFrameSelected frameSelected, Runnable forward, Runnable backward) {
        mSeekBar.setScene(scene);
        mSeekBar.requestLayout();
        // The listener's seek flag is passed on as byUser.
        mSeekBar.setOnSeekListener((source, index, seek) -> frameSelected.onSelected(seek, index));
        mSeekBar.mOnDoubleTapCallback = () -> {
            switchNavType(scene, NAV_TYPE.RANGE);
        };
        // Long presses jump by a chunk or by a page, depending on the mShowChunks setting, instead
        // of by single frames.
        mNextFrame.setOnLongClickListener(v -> {
            if (StickmanApp.getSettings().mShowChunks) {
                mSeekBar.nextChunk();
            } else {
                mSeekBar.nextPage();
            }
            return true;
        });
        mPrevFrame.setOnLongClickListener(v -> {
            if (StickmanApp.getSettings().mShowChunks) {
                mSeekBar.prevChunk();
            } else {
                mSeekBar.prevPage();
            }
            return true;
        });

        mNextFrame.setOnClickListener(v -> {
            // The caller's step runs first, so update(scene) then redraws whichever bar is showing
            // with the new current frame.
            forward.run();
            update(scene);
        });

        mPrevFrame.setOnClickListener(v -> {
            backward.run();
            update(scene);
        });

    }

    public void setupRangeBar(Scene scene,
                              OnRangeSelected rangeSelected,
                              OnFrameSelected frameSelected,
                              Bar.IBgStyle bgStyle) {

        // Pins and ticks are placed before the change listener is attached.
        updateRange(scene);
        mRangeBar.setBgStyle(bgStyle);

        // Labels show 1-based frame numbers: with 10 frames, pin "0" becomes frame 9 and reads
        // "10".
        mRangeBar.setFormatter(index -> Integer.toString(pinToFrame(scene, Integer.parseInt(index)) + 1));
        mRangeBar.setOnRangeBarChangeListener(new VerticalRangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(VerticalRangeBar rangeBar,
                                              int leftPinIndex,
                                              int rightPinIndex,
                                              String leftPinValue, String rightPinValue) {
                // The pin that differs from the last event is taken as the moved one, checking the
                // right pin first, and its frame becomes current. If neither pin moved, no frame
                // is selected, but the range is still reported. Both last-pin fields start at 0
                // before the first event.
                int selectedFrame = -1;
                if (mLastTouchedRightPin != rightPinIndex) {
                    selectedFrame = pinToFrame(scene, rightPinIndex);
                } else if (mLastTouchedLeftPin != leftPinIndex) {
                    selectedFrame = pinToFrame(scene, leftPinIndex);
                }

                if (selectedFrame != -1) {
                    scene.setCurrentIndex(selectedFrame);
                    frameSelected.onSelected(true, selectedFrame);
                }
                mLastTouchedLeftPin = leftPinIndex;
                mLastTouchedRightPin = rightPinIndex;
                // Pins are reversed, so the right pin gives the lower frame and is passed as
                // start.
                rangeSelected.onSelected(pinToFrame(scene, rightPinIndex),
                        pinToFrame(scene, leftPinIndex));

            }

            @Override
            public void onTouchStarted(VerticalRangeBar rangeBar) {

            }

            @Override
            public void onTouchEnded(VerticalRangeBar rangeBar) {

            }
        });

        mRangeBar.mOnDoubleTapRunnable = () -> {
            switchNavType(scene, NAV_TYPE.FRAMES);
        };

    }

    /**
     * A private preference file shared by every DualNavigation; tags keep their entries apart.
     */
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("dualNav", Context.MODE_PRIVATE);
    }

    private int mLastTouchedLeftPin;
    private int mLastTouchedRightPin;


    private void updateSeekBar() {
        mSeekBar.updateFrames();
        mSeekBar.refresh();
    }

    /**
     * We always have a range selection. If it's empty, pick up 12 frames
     * next to the current frame index.
     */
    private void updateRange(@Nonnull Scene scene) {
        // Ticks span pins 0 to frame count minus one; with too few frames the bar is disabled and
        // keeps its old pins.
        mRangeBar.setTickStart(0);
        if (!enoughFramesForRange(scene)) {
            mRangeBar.setRangeBarEnabled(false);
            return;
        } else {
            mRangeBar.setRangeBarEnabled(true);
        }

        mRangeBar.setTickEnd(scene.getFramesNumber() - 1);

        final int selSize = 12;
        int curIn = scene.getCurrentIndex();

        FramesSelectionRange selection = scene.selectedRange();
        int rStart;
        int rEnd;

        // With no selection, a span starting or ending at the current frame is built and written
        // back to the scene: with 20 frames and current frame 15 not at the end, the range is
        // 15..19 because the end is capped at the last frame.
        if (selection.isEmpty()) {
            // we pick a selection of selSize frames to match the current frame index
            if (scene.isEnd()) {
                rEnd = scene.getFramesNumber() - 1;
                rStart = Math.max(0, rEnd - selSize);
            } else {
                rStart = scene.getCurrentIndex();
                rEnd = Math.min(curIn + selSize, scene.getFramesNumber() - 1);
            }
            scene.selectedRange().set(rStart, rEnd);
        } else {
            rStart = selection.start;
            rEnd = selection.end;
        }

        // Mirroring the range ends into pins swaps their order, so min and max restore left and
        // right: frames 15..19 of 20 become pins 0 and 4.
        int pinStart = frameToPin(scene, rEnd);
        int pinEnd = frameToPin(scene, rStart);

        mRangeBar.setRangePinsByIndices(
                Math.min(pinStart, pinEnd),
                Math.max(pinStart, pinEnd));
        mRangeBar.invalidate();
    }

    public void switchNavType(Scene scene, NAV_TYPE type) {
        // Too few frames forces FRAMES whatever was asked, and that forced value is what gets
        // saved.
        if (!enoughFramesForRange(scene)) {
            type = NAV_TYPE.FRAMES;
        }

        if (!TextUtils.isEmpty(mTag)) {
            prefs().edit().putInt(mTag, type.ordinal()).apply();
        }


        if (type == NAV_TYPE.FRAMES) {
            mRangeBar.setEnabled(false);
            mRangeBar.setVisibility(View.GONE);
            // Leaving range mode clears the scene's selection, so the next switch to RANGE
            // rebuilds one around the current frame.
            scene.selectedRange().clear();
            mSeekBarCont.setVisibility(View.VISIBLE);
            mSeekBar.refresh();
            mSeekBar.setEnabled(true);
        } else {
            mSeekBar.setEnabled(false);
            mSeekBarCont.setVisibility(View.GONE);
            // updateRange may create the selection; reading the pins back and storing them keeps
            // the scene's range equal to what the bar shows.
            updateRange(scene);
            int leftPin = mRangeBar.getLeftIndex();
            int rightPin = mRangeBar.getRightIndex();
            scene.selectedRange().set(pinToFrame(scene, rightPin), pinToFrame(scene, leftPin));
            mRangeBar.setVisibility(View.VISIBLE);
            mRangeBar.setEnabled(true);
            mRangeBar.invalidate();
        }

        // mType changes only after the views have been switched.
        mType = type;
    }

    /**
     * Refreshes only the bar that belongs to the current mode.
     */
    public void update(@Nonnull Scene scene) {
        if (mType == NAV_TYPE.FRAMES) {
            updateSeekBar();
        } else {
            updateRange(scene);
        }
    }

}
