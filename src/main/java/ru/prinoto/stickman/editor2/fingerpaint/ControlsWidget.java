/*
 * Builds the paint editor's tool bar from an inflated layout and forwards each button tap to
 * mFingerpaint after updating how the buttons look. The shape and utility tools share a
 * collapsible tool string. A long press shows all of them. Choosing one hides the rest and moves
 * it to the end of the row with a triangle marker. A touch on the widget while the string is open
 * collapses it back to the marked tool. mFingerpaint must be assigned before init or any tap,
 * because the handlers call it directly.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.fingerpaint.R;

public class ControlsWidget extends RelativeLayout implements View.OnLongClickListener, View.OnClickListener {

    private ImageButton mEraser;
    private ImageButton mDoCreate ;
    private ImageButton mUndo ;
    private ImageButton mMove;

    private ToolStringButton mCircle ;
    private ToolStringButton mSquare ;
    private ToolStringButton mBrush ;
    private ToolStringButton mFill ;
    private ToolStringButton mLine;
    private ToolStringButton mBg;
    private ToolStringButton mCut;
    private ToolStringButton mEraseAll;
    private ToolStringButton mCPicker;
    private ToolStringButton mTempEditor;

    private LinearLayout mToolsString;

    private Paint mBgPaint;
    /**
     * When true, rearrangeToolsString leaves mBg out of the row and onLongClick does not show it.
     * The flag is read at each of those calls, so a change takes effect on the next one.
     */
    public boolean mHideBgBtn = true;

    /**
     * Receives every tool action; nothing here assigns it, so the owner must set it before init or
     * any tap.
     */
    public FingerPaint mFingerpaint;

    public ControlsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.fingerpaint_controls, this);

        setupViews();

        mBgPaint = new Paint();
        mBgPaint.setColor(Color.DKGRAY);

        // ViewGroups skip their own draw pass by default; clearing the flag lets this layout draw
        // itself.
        setWillNotDraw(false);
    }

    private void hideAllExcept(View v) {
        // The list holds only the nine tool-string buttons, so mBrush, mEraser, mMove and mUndo
        // keep their visibility. Nothing is made visible here, so the kept view stays in whatever
        // state it had.
        View[] all = new View[]{mFill, mSquare, mCircle, mCut, mBg, mEraseAll, mCPicker, mLine, mTempEditor};
        for (View view : all) {
            if (view != v) {
                view.setVisibility(GONE);
            }
        }
    }

    private void rearrangeToolsString(FingerPaint.DRAW_MODE selected) {
        // The row is rebuilt from scratch in a fixed order before the selected tool is moved and
        // marked.
        mToolsString.removeAllViews();

        if (!mHideBgBtn) {
            mToolsString.addView(mBg);
        }
        mToolsString.addView(mTempEditor);
        mToolsString.addView(mCPicker);
        mToolsString.addView(mEraseAll);
        mToolsString.addView(mCut);
        mToolsString.addView(mLine);
        mToolsString.addView(mCircle);
        mToolsString.addView(mSquare);
        mToolsString.addView(mFill);
        // Only these six buttons lose their marker; the flags of mBrush, mCut, mEraseAll and mBg
        // are left as they are.
        mFill.mShowTriangle = false;
        mSquare.mShowTriangle = false;
        mCircle.mShowTriangle = false;
        mLine.mShowTriangle = false;
        mCPicker.mShowTriangle = false;
        mTempEditor.mShowTriangle = false;

        // Removing a button and adding it again puts it last in the row. FILL changes nothing
        // about the order, because mFill is already last. TEMP_EDITOR has no case, so for it the
        // row keeps the default order and none of the cleared buttons carries the triangle.
        switch (selected) {
            case CIRCLE:
                mToolsString.removeView(mCircle);
                mToolsString.addView(mCircle);
                mCircle.mShowTriangle = true;
                break;
            case FILL:
                mToolsString.removeView(mFill);
                mToolsString.addView(mFill);
                mFill.mShowTriangle = true;
                break;
            case SQUARE:
                mToolsString.removeView(mSquare);
                mToolsString.addView(mSquare);
                mSquare.mShowTriangle = true;
                break;
            case LINE:
                mToolsString.removeView(mLine);
                mToolsString.addView(mLine);
                mLine.mShowTriangle = true;
                break;
            case CPICKER:
                mToolsString.removeView(mCPicker);
                mToolsString.addView(mCPicker);
                mCPicker.mShowTriangle = true;
                break;
        }
    }

    private void setupViews() {
        mBrush = (ToolStringButton)findViewById(R.id.raster_brush);
        mBrush.setOnClickListener(this);
        // A long press on the brush opens a dialog for the brush offset instead of expanding the
        // tool string.
        mBrush.setOnLongClickListener((v) -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.brush_offset, null);
            SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.precise_brush_progress);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
            int lastPos = sp.getInt("last_brush_offset", 0);
            // The stored offset runs from 0 to FingerDrawView.MAX_BRUSH_OFFSET and is scaled to
            // the seek bar's range. For example, with a maximum offset of 40 and a bar maximum of
            // 100, a stored 10 gives progress 25. The float cast keeps the ratio from truncating
            // to 0.
            float actualProgress = ((float)lastPos / FingerDrawView.MAX_BRUSH_OFFSET) * seekBar.getMax();
            seekBar.setProgress((int) actualProgress);

            builder.setView(dialogView);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // This is the inverse mapping, and the int cast truncates. With the numbers above,
                // progress 26 gives 10.4, so 10 is stored.
                int actualOffset = (int)(((float)seekBar.getProgress() / seekBar.getMax()) * FingerDrawView.MAX_BRUSH_OFFSET);
                // The value is persisted so the next dialog starts from it, and it is then applied
                // to the canvas.
                sp.edit().putInt("last_brush_offset", actualOffset).apply();
                mFingerpaint.setBrushOffset(actualOffset);
            });

            AlertDialog alert = builder.create();
            alert.show();

            return true;
        });

        mFill = (ToolStringButton)findViewById(R.id.raster_fill);
        mFill.setOnClickListener(this);
        mFill.setOnLongClickListener(this);

        mCircle = (ToolStringButton)findViewById(R.id.raster_circle);
        mCircle.setOnClickListener(this);
        mCircle.setOnLongClickListener(this);

        mLine = (ToolStringButton)findViewById(R.id.raster_line);
        mLine.setOnClickListener(this);
        mLine.setOnLongClickListener(this);

        mCPicker = (ToolStringButton)findViewById(R.id.raster_cpicker);
        mCPicker.setOnClickListener(this);
        mCPicker.setOnLongClickListener(this);

        mTempEditor = (ToolStringButton)findViewById(R.id.raster_temp_editor);
        mTempEditor.setOnClickListener(this);
        mTempEditor.setOnLongClickListener(this);

        // mCut, mBg and mEraseAll get no long-click listener, so long-pressing them does not
        // expand the tool string.
        mCut = (ToolStringButton)findViewById(R.id.raster_cut);
        mCut.setOnClickListener(this);

        mSquare = (ToolStringButton)findViewById(R.id.raster_square);
        mSquare.setOnClickListener(this);
        mSquare.setOnLongClickListener(this);

        mEraser = (ImageButton)findViewById(R.id.raster_erase);
        mEraser.setOnClickListener(this);

        mBg = (ToolStringButton)findViewById(R.id.raster_bg);
        mBg.setOnClickListener(this);

        mEraseAll = (ToolStringButton)findViewById(R.id.raster_erase_all);
        mEraseAll.setOnClickListener(this);


        mMove = (ImageButton)findViewById(R.id.raster_move);
        mMove.setOnClickListener(this);


        mUndo = (ImageButton)findViewById(R.id.raster_undo);
        mUndo.setOnClickListener(this);

        mDoCreate = (ImageButton)findViewById(R.id.do_create_item);
        mDoCreate.setOnClickListener(this);


        mToolsString = (LinearLayout)findViewById(R.id.tools_string);
    }

    /**
     * Selection is inverted here: setSelected(true) marks a button as not current, and each
     * set*Mode method passes false to the chosen one. mCut, mBg and mEraseAll are not
     * reset here.
     */
    private void unselectAllButtons() {
        mBrush.setSelected(true);
        mEraser.setSelected(true);
        mFill.setSelected(true);
        mSquare.setSelected(true);
        mCircle.setSelected(true);
        mMove.setSelected(true);
        mLine.setSelected(true);
        mCPicker.setSelected(true);
        mTempEditor.setSelected(true);
    }

    /**
     * Collapses the string to the tool carrying the triangle by calling its set*Mode, which hides
     * the others. If no flag is set, as after choosing the temp editor followed by a long press,
     * nothing is hidden and the string stays open.
     */
    public void close() {
        if (mFill.mShowTriangle) {
            setFillMode();
        } else if (mCircle.mShowTriangle){
            setCircleMode();
        } else if (mSquare.mShowTriangle) {
            setSquareMode();
        } else if (mLine.mShowTriangle) {
            setLineMode();
        } else if (mCPicker.mShowTriangle) {
            setColorPickerMode();
        }
    }

    public void init() {
        // mFill starts marked so that a later close falls back to fill. performClick goes through
        // onClick, which selects the brush and calls mFingerpaint.onClickBrush.
        mFill.mShowTriangle = true;
        mBrush.mShowTriangle = true;
        mBrush.performClick();
        rearrangeToolsString(FingerPaint.DRAW_MODE.FILL);
    }

    public boolean isOpen() {
        // Both buttons are visible only when the string is expanded: each set*Mode that hides
        // views leaves at most one of the two showing.
        return mCircle.getVisibility() == View.VISIBLE && mSquare.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        // Bg and cut first collapse the string to fill and then select the brush. The result is
        // that fill stays the visible, marked tool while the brush is the selected button.
        if (v.getId() == R.id.raster_bg) {
            setFillMode();
            setBrushMode();
            rearrangeToolsString(FingerPaint.DRAW_MODE.FILL);
            mFingerpaint.onClickBg();
        } else if (v.getId() == R.id.raster_fill) {
            setFillMode();
            rearrangeToolsString(FingerPaint.DRAW_MODE.FILL);
            mFingerpaint.onClickFill();
        } else if (v.getId() == R.id.raster_brush) {
            setBrushMode();
            mFingerpaint.onClickBrush();
        } else if (v.getId() == R.id.raster_erase) {
            setEraseMode();
            mFingerpaint.onClickErase();
        } else if (v.getId() == R.id.raster_undo) {
            mFingerpaint.onClickUndo();
        } else if (v.getId() == R.id.do_create_item) {
            mFingerpaint.onClickApply();
        } else if (v.getId() == R.id.raster_circle) {
            rearrangeToolsString(FingerPaint.DRAW_MODE.CIRCLE);
            setCircleMode();
            mFingerpaint.onClickCircle();
        } else if (v.getId() == R.id.raster_square) {
            rearrangeToolsString(FingerPaint.DRAW_MODE.SQUARE);
            setSquareMode();
            mFingerpaint.onClickSquare();
        } else if (v.getId() == R.id.raster_line) {
            rearrangeToolsString(FingerPaint.DRAW_MODE.LINE);
            setLineMode();
            mFingerpaint.onClickLine();
        } else if (v.getId() == R.id.raster_move) {
            setMoveMode();
            mFingerpaint.onClickMove();
        } else if (v.getId() == R.id.raster_cut) {
            setFillMode();
            setBrushMode();
            rearrangeToolsString(FingerPaint.DRAW_MODE.FILL);
            mFingerpaint.onClickCut(false);
        } else if (v.getId() == R.id.raster_erase_all) {
            // Erase all only moves the marker to fill. It leaves visibility and button selection
            // as they were.
            rearrangeToolsString(FingerPaint.DRAW_MODE.FILL);
            mFingerpaint.onClickEraseAll();
        } else if (v.getId() == R.id.raster_cpicker) {
            rearrangeToolsString(FingerPaint.DRAW_MODE.CPICKER);
            setColorPickerMode();
            mFingerpaint.onClickColorPicker();
        } else if (v.getId() == R.id.raster_temp_editor) {
            setTempEditorMode();
            // Rearranging with TEMP_EDITOR clears every marker, so a later close has no tool to
            // return to.
            rearrangeToolsString(FingerPaint.DRAW_MODE.TEMP_EDITOR);
            mFingerpaint.onClickTempEditor();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        PrefUtils.cancel("fingerpaint.tools");
        mFill.setVisibility(VISIBLE);
        mCircle.setVisibility(VISIBLE);
        mLine.setVisibility(VISIBLE);
        mSquare.setVisibility(VISIBLE);

        mCut.setVisibility(VISIBLE);
        mCPicker.setVisibility(VISIBLE);
        mEraseAll.setVisibility(VISIBLE);
        mTempEditor.setVisibility(VISIBLE);

        // mBg is shown only when it is allowed in the row, matching rearrangeToolsString.
        if (!mHideBgBtn) {
            mBg.setVisibility(VISIBLE);
        }
        return true;
    }

    // a touch while the tools string is expanded only collapses it
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isOpen()) {
            close();
            return true;
        }
        // While the string is collapsed the event is not consumed, so it can reach the views
        // behind.
        return false;
    }

    /**
     * Brush, eraser and move change only the selection and leave the tool string's visibility
     * untouched.
     */
    public void setBrushMode() {
        unselectAllButtons();
        mBrush.setSelected(false);
    }
    
    public void setCircleMode() {
        unselectAllButtons();
        hideAllExcept(mCircle);
        mCircle.setSelected(false);
    }

    public void setColorPickerMode() {
        unselectAllButtons();
        hideAllExcept(mCPicker);
        mCPicker.setSelected(false);
    }
    
    public void setEraseMode() {
        unselectAllButtons();
        mEraser.setSelected(false);
    }
    
    public void setFillMode() {
        unselectAllButtons();

        hideAllExcept(mFill);

        mFill.setSelected(false);
    }
    
    public void setLineMode() {
        unselectAllButtons();
        hideAllExcept(mLine);
        mLine.setSelected(false);
    }
    
    public void setMoveMode() {
        unselectAllButtons();
        mMove.setSelected(false);
    }

    public void setSquareMode() {
        unselectAllButtons();

        hideAllExcept(mSquare);

        mSquare.setSelected(false);
    }

    public void setTempEditorMode() {
        unselectAllButtons();
        mTempEditor.setSelected(false);
        hideAllExcept(mTempEditor);
    }

    /**
     * An image button that paints a triangle bitmap near its lower-left corner while mShowTriangle
     * is set. The flag is a plain field, so setting it does not by itself redraw the button.
     */
    public static class ToolStringButton extends ImageButton {

        public boolean mShowTriangle = false;
        private Bitmap mTriangle;

        public ToolStringButton(Context context, AttributeSet set) {
            super(context, set);
            // The bitmap is decoded once per button, at construction.
            mTriangle = BitmapFactory.decodeResource(context.getResources(), R.drawable.triangle);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (!mShowTriangle) {
                return;
            }

            // The margin is 8 pixels from the left and bottom edges. For example, a 100-pixel-high
            // button with a 20-pixel triangle gives top = 100 - 20 - 8 = 72.
            float margin = 8;
            float left = margin;
            float top = getHeight() - mTriangle.getHeight() - margin;
            canvas.drawBitmap(mTriangle, left, top, null);
        }
    }
}
