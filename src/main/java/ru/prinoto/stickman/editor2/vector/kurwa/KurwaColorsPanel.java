/*
 * Shows opacity and stroke-width seek bars for the curve being edited, visible only while the
 * presenter's tool state is FILL or STROKE. Moving a bar builds an OnCurvePropsChanged from the
 * presenter's curve, changes the width or the alpha of the fill or stroke colour, and posts the
 * event for the hosting activity to apply. updateWidgets goes the other way: it reads the selected
 * curve back into the bars and posts its pure colour as a PaletteEvent. The panel listens on
 * EventBus while attached, where it also opens the colour picker on request.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lansatro.fingerpaint.R;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.events.PaletteEvent;
import ru.prinoto.stickman.editor2.holocolorpicker.PaletteFragment;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.kurwa.events.OnCurvePropsChanged;

public class KurwaColorsPanel extends FrameLayout {

    private SeekBar mSeekOpacity;
    private SeekBar mSeekWidth;

    /**
     * Assigned by the hosting activity after inflation. The listener and updateWidgets dereference
     * it, so it must be set before the panel is attached or touched.
     */
    KurwaPresenter mPresenter;

    public KurwaColorsPanel(Context context) {
        super(context);
        initView();
    }

    public KurwaColorsPanel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Starts from the curve's current values, so fields the bar does not change are posted as they
     * are.
     */
    private OnCurvePropsChanged from(@Nonnull BezierCurve bezierCurve) {
        OnCurvePropsChanged p = new OnCurvePropsChanged();
        p.strokeWidth = bezierCurve.mStrokeWidth;
        p.fillColor = bezierCurve.mFillColor;
        p.strokeColor = bezierCurve.mStrokeColor;
        return p;
    }

    private void initView() {
        inflate(getContext(), R.layout.kurwa_color_panel, this);
        mSeekOpacity = findViewById(R.id.seek_opacity);
        mSeekWidth = (SeekBar)findViewById(R.id.seek_stroke_width);

        for (SeekBar seekBar : Arrays.asList(mSeekOpacity, mSeekWidth )) {
            seekBar.setOnSeekBarChangeListener(mSeekBarListener);
        }
    }

    private BezierCommand selected() {
        return ToolsManager.selectedBC();
    }

    private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

            // Values come from the presenter's curve but change only when ToolsManager reports a
            // selected BezierCommand. Without one, the event is still posted with the unchanged
            // values.
            OnCurvePropsChanged v = from(mPresenter.getCurve());
            if (selected() != null) {
                if (seekBar.getId() == R.id.seek_stroke_width) {
                    // progress maps to a stroke width of 0..50
                    v.strokeWidth = progress * 50f / mSeekWidth.getMax();
                } else if (seekBar.getId() == R.id.seek_opacity) {
                    if (mPresenter.mToolsState == KurwaPresenter.ACTIVE_BOX.FILL) {
                        // progress is used directly as the alpha, and ColorUtils.setAlphaComponent
                        // accepts only 0..255, so the opacity bar's range must stay within that.
                        v.fillColor = ColorUtils.setAlphaComponent(v.fillColor, progress);
                    } else {
                        v.strokeColor = ColorUtils.setAlphaComponent(v.strokeColor, progress);
                    }
                }
            }

            EventBus.getDefault().post(v);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Called once per drag, before any of that drag's progress changes are posted.
            mPresenter.onCommitUndo();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar.getId() == R.id.seek_stroke_width) {
                // Stores the released width in the static BezierTool.DEFAULT_STROKE_WIDTH, using
                // the same mapping as onProgressChanged.
                BezierTool.DEFAULT_STROKE_WIDTH = seekBar.getProgress() * 50f / mSeekWidth.getMax();
            } else if (seekBar.getId() == R.id.seek_opacity) {
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration lasts only while the panel is in a window. updateWidgets runs immediately
        // to sync the bars with the presenter.
        EventBus.getDefault().register(this);
        updateWidgets();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shows the color picker dialog unless it is already shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PaletteFragment.ShowColorPickerEvent e) {
        // Requires the panel to be inflated with a FragmentActivity context; any other context
        // makes this cast throw ClassCastException.
        FragmentActivity fa=(FragmentActivity) getContext();
        PickerFragment df = new PickerFragment();
        FragmentManager fm = fa.getSupportFragmentManager();
        if (fm.findFragmentByTag("color_picker") == null) {
            df.show(fa.getSupportFragmentManager(), "color_picker");
        }
    }

    public void updateWidgets() {
        if (!(mPresenter.mToolsState == KurwaPresenter.ACTIVE_BOX.FILL ||
                mPresenter.mToolsState == KurwaPresenter.ACTIVE_BOX.STROKE)) {
            setVisibility(GONE);
            return;
        } else {
            setVisibility(VISIBLE);
        }

        // Opacity shows for both FILL and STROKE, but width only for STROKE.
        mSeekWidth.setVisibility(mPresenter.mToolsState == KurwaPresenter.ACTIVE_BOX.STROKE ?
                VISIBLE :
                GONE);

        if (selected() != null) {
            BezierCurve curve = selected().mCurve;

            float width = curve.mStrokeWidth;
            int maxWidth = mSeekWidth.getMax();

            // Inverts the 0..50 mapping, rounded and capped at the bar maximum. With a maximum of
            // 100, width 12.5 gives 25, and width 80 gives 160, which is capped to 100.
            int seekBarWidth = Math.min(maxWidth, Math.round(maxWidth * width / 50f));
            // setProgress reports a changed value to mSeekBarListener with fromUser false. That
            // listener posts OnCurvePropsChanged regardless of fromUser, so syncing can post the
            // values it has just read.
            mSeekWidth.setProgress(seekBarWidth);

            mSeekOpacity.setProgress(mPresenter.mToolsState == KurwaPresenter.ACTIVE_BOX.FILL ?
                    curve.getFillOpacity() : curve.getStrokeOpacity());

            // apply colors
            PaletteEvent event = new PaletteEvent(mPresenter.mToolsState == KurwaPresenter.ACTIVE_BOX.FILL ?
                    curve.getFillPureColor() : curve.getStrokePureColor());
            EventBus.getDefault().post(event);
        }
    }

}
