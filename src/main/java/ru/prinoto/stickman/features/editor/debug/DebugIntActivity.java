/*
 * Shows how one named unit moves from one frame to the next. It can include in-between frames
 * produced by an interpolator, and draws the result as overlaid shapes in DebugIntStripView.
 * Intent extras give the frame index, the unit name and the number of interframes.
 * createStripState checks these against the current session's timeline and collects the unit's
 * State from every processed frame into a StripState. refresh copies that result into the title,
 * the button label and the strip view; any exception logs its message and closes the activity.
 */
package ru.prinoto.stickman.features.editor.debug;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.lansatro.animation2.R;

import java.util.List;
import java.util.ArrayList;

import strip.StripState;

import ru.prinoto.stickman.generator.interpolator.ConstantLengthInterpolator;
import ru.prinoto.stickman.generator.interpolator.NullInterpolator;

import listeners.ButtonClickListener;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;

import appcore.AppContext;

public class DebugIntActivity extends BaseActivity {
    /**
     * Starts at 1, which createStripState treats as constant interpolation; only the value 2
     * selects nlerp.
     */
    public int interpolationMode = 1;
    public TextView titleView;
    public DebugIntStripView stripView;
    public Button interpolatorButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_int_activity);
        titleView = findViewById(R.id.debug_int_title);
        stripView = findViewById(R.id.debug_int_strip);
        interpolatorButton = findViewById(R.id.debug_int_interpolator_btn);

        interpolatorButton.setOnClickListener(new ButtonClickListener(this, 0));

        // The first build runs inside onCreate, so bad extras finish the activity before it is
        // ever shown.
        refresh();
    }

    public final void refresh() {
        try {
            final StripState stripState = createStripState(interpolationMode);
            final ArrayList<Unit> frames = stripState.states;
            // Frame numbers are shown 1-based: frameIndex 0 reads as frames 1 and 2.
            titleView.setText(getString(R.string.debug_int_title_template,
                    stripState.unitName,
                    stripState.frameIndex + 1,
                    stripState.nextFrameIndex + 1,
                    frames.size()));

            interpolatorButton.setText(getString(R.string.debug_int_interpolator_btn_template,
                    stripState.interpolatorName));
            stripView.stripWidth = stripState.width;
            stripView.stripHeight = stripState.height;
            // The list is cleared before refilling so the view holds only this build's states.
            // requestLayout and invalidate then make it remeasure and redraw.
            stripView.frames.clear();
            stripView.frames.addAll(frames);
            stripView.requestLayout();
            stripView.invalidate();
        } catch (Exception e) {
            AppContext.log(3, e.getMessage());
            finish();
        }
    }

    public final StripState createStripState(int interpolationMode) {
        Scene timeline = SceneManager.getInstance().getCurrentScene();
        // Missing extras default to -1. For the frame index that fails the range check; for
        // interframes it selects the branch without interpolation.
        int frameIndex = getIntent().getIntExtra("frame_index", -1);
        String unitName = getIntent().getStringExtra("unit_name");
        int interframes = getIntent().getIntExtra("interframes", -1);

        // Only frameIndex is range-checked here; the following frame is guarded only by the null
        // test below.
        if (frameIndex < 0 || frameIndex >= timeline.getFramesNumber()) {
            throw new IllegalStateException(getString(R.string.debug_int_error_bad_frame_index));
        }

        if (TextUtils.isEmpty(unitName)) {
            throw new IllegalStateException(getString(R.string.debug_int_error_select_item));
        }

        Frame frame = timeline.getFrameByIndex(frameIndex);
        Frame nextFrame = timeline.getFrameByIndex(frameIndex + 1);
        if (frame == null || nextFrame == null) {
            throw new IllegalStateException(getString(R.string.debug_int_error_bad_frame_index));
        }

        // Both end frames must contain the unit before any interpolation. The error message
        // reports the 1-based frame number.
        requireItem(frame, unitName, frameIndex);
        requireItem(nextFrame, unitName, frameIndex + 1);

        final List<Frame> processingFrames;
        final String interpolatorName;
        // With a positive interframes count, the interpolator's returned list is used as is, and
        // its length decides how many states are drawn.
        if (interframes > 0) {
            if (interpolationMode == 2) {
                final ConstantLengthInterpolator interpolator = new ConstantLengthInterpolator();
                processingFrames = interpolator.interpolate(frame, nextFrame, interframes, timeline);
                interpolatorName = getString(R.string.debug_int_interp_nlerp);
            } else {
                final NullInterpolator interpolator = new NullInterpolator();
                processingFrames = interpolator.interpolate(frame, nextFrame, interframes, timeline);
                interpolatorName = getString(R.string.debug_int_interp_constant);
            }
        } else {
            // Without interframes, only the two frames resolved against the timeline are used, so
            // the strip always has exactly two states.
            processingFrames = new ArrayList<>();
            Frame resolved = frame.clone(timeline);
            processingFrames.add(resolved);
            Frame resolved1 = nextFrame.clone(timeline);
            processingFrames.add(resolved1);
            interpolatorName = getString(R.string.debug_int_interp_constant);
        }

        final ArrayList<Unit> frames = new ArrayList<>(processingFrames.size());
        // Every processed frame must contain the unit. The error reports i, the 0-based position
        // in the processed list, not a timeline index.
        for (int i = 0; i < processingFrames.size(); i++) {
            Optional<Unit> state = processingFrames.get(i).findUnitByExactName(unitName);
            if (!state.isPresent()) {
                throw new IllegalStateException(getString(R.string.debug_int_error_missing_state, i, unitName));
            }
            frames.add(state.get());
        }
        // The strip size is the timeline's canvas size, which the view uses as the coordinate
        // space it scales to fit.
        return new StripState(timeline.mSize.w, timeline.mSize.h, frameIndex, frameIndex + 1, unitName, frames, interpolatorName);
    }

    /**
     * Throws with the 1-based frame number, so index 3 is reported as 4.
     */
    public final void requireItem(Frame frame, String unitName, int index) {
        if (!frame.findUnitByExactName(unitName).isPresent()) {
            throw new IllegalStateException(getString(R.string.debug_int_error_missing_item, unitName, index + 1));
        }
    }

}
