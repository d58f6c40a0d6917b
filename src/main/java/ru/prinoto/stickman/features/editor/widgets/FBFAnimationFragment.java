/*
 * Dialog that edits a unit's frame-by-frame animation, stored in the scene's mUnitAnimations under
 * the unit's name. setUnit must run before the view is created, because onViewCreated reads mScene
 * and mUnit. Edits go into a work copy. OK then stores a copy of it or removes the entry,
 * depending on the toggle, and sends a local ACTION_TOGGLE_ANIMATION broadcast. The range button
 * opens a VisualRangeOpsFragment whose apply callback posts a SelectedRangeEvent tagged "fbf".
 * This fragment receives that event while started, writes the range into the work copy and
 * refreshes its widgets.
 */
package ru.prinoto.stickman.features.editor.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lansatro.animation2.R;

import java.util.Locale;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.features.editor.EditorDialogs;
import ru.prinoto.stickman.units.FBFAnimation;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.rangeops.VisualRangeOpsFragment;

public class FBFAnimationFragment extends DialogFragment {

    private static final String FBF_TAG = "fbf";

    public static final String ACTION_TOGGLE_ANIMATION = "unit_animation";
    public static final String ACTION_ANIMATION_RANGE = "unit_animation_range";

    /**
     * The seek bar runs from 0 to 10. Through getPeriod, 0 means period 53 and 10 means period 3.
     */
    private static final int SPEED_SEEKER_MAX = 10;

    @BindView(R.id.automatic_animation_lay)
    public LinearLayout mLayout;
    @BindView(R.id.automatic_animation_loop)
    public CheckBox mLoop;
    @BindView(R.id.automatic_animation)
    public ToggleButton mAnimationToggle;
    @BindView(R.id.automatic_animation_range)
    public Button mSetupRange;
    @BindView(R.id.unit_animate_seeker)
    public SeekBar mSpeedSeeker;
    @BindView(R.id.ok)
    public Button mOk;
    @BindView(R.id.automatic_animation_label)
    public TextView mSpeedLabel;

    private Unit mUnit;
    private Scene mScene;

    // Working copy edited by the dialog; stored into the scene when OK is pressed.
    private FBFAnimation mWorkCopy;

    @Override
    public void onViewCreated(final View v, @Nullable Bundle savedInstanceState) {
        mLayout = (LinearLayout) v.findViewById(R.id.automatic_animation_lay);
        mLoop = (CheckBox) v.findViewById(R.id.automatic_animation_loop);
        mAnimationToggle = (ToggleButton) v.findViewById(R.id.automatic_animation);
        mSetupRange = (Button) v.findViewById(R.id.automatic_animation_range);
        mSpeedSeeker = (SeekBar) v.findViewById(R.id.unit_animate_seeker);
        mOk = (Button) v.findViewById(R.id.ok);
        mSpeedLabel = (TextView) v.findViewById(R.id.automatic_animation_label);

        // A null result means the unit has no animation yet.
        FBFAnimation a = mScene.mUnitAnimations.get(mUnit.getName());

        if (a == null) {
            // A new animation with period 3, which updateWidgets maps to seek position 10, and
            // with looping off. The toggle starts unchecked, so pressing OK without enabling it
            // stores nothing.
            mWorkCopy = new FBFAnimation(mUnit.getName(), 3, -1, -1, false);
            mAnimationToggle.setChecked(false);
            mLayout.setVisibility(View.GONE);
        } else {
            // Works on a copy, so leaving without OK leaves the stored animation unchanged.
            mWorkCopy = new FBFAnimation(a);

            mAnimationToggle.setChecked(true);
            mLayout.setVisibility(View.VISIBLE);
        }

        // Runs before the listeners are attached, so setting progress and loop here does not write
        // back into the work copy.
        updateWidgets();

        // The toggle only shows or hides the settings; whether it is enabled is read when OK is
        // pressed.
        mAnimationToggle.setOnCheckedChangeListener((b, checked) -> {
            mLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
        });
        mSpeedSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The label shows progress plus one, so it reads 1 to 11.
                mSpeedLabel.setText(getString(R.string.auto_anim_change_rate, i + 1));
                mWorkCopy.period = getPeriod(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // With fewer than two frames, the range button stays disabled.
        if (mScene.getFramesNumber() < 2) {
            mSetupRange.setEnabled(false);
        } else {
            mSetupRange.setOnClickListener(view -> {
                // The tag "fbf" serves both as the fragment tag and as the event's what field,
                // which onMessageEvent matches.
                frameAnimationRange(mScene, requireActivity(), mWorkCopy).show(getChildFragmentManager(), FBF_TAG);
            });
        }

        mLoop.setOnCheckedChangeListener((seekBar, isChecked) -> {
            mWorkCopy.loop = isChecked;
        });

        mOk.setOnClickListener(view -> {
            if (mAnimationToggle.isChecked()) {
                // Stores a second copy, so the map entry and mWorkCopy are never the same object.
                mScene.mUnitAnimations.put(mUnit.getName(), new FBFAnimation(mWorkCopy));
            } else {
                mScene.mUnitAnimations.remove(mUnit.getName());
            }

            // The broadcast goes out whether the animation was stored or removed.
            Intent i = new Intent(FBFAnimationFragment.ACTION_TOGGLE_ANIMATION);
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(i);
            dismiss();
        });
    }

    /**
     * Example: progress 0 gives 53, progress 4 gives 33 and progress 10 gives 3; each step changes
     * the period by 5.
     */
    private int getPeriod(int progress) {
        // maps seeker progress to the animation period; inverse of getSpeed
        return 53 - 5 * progress;
    }

    private int getSpeed(int period) {
        // Example: period 33 gives (33-3)/5 = 6, then 10-6 = 4, which is progress 4 again. Integer
        // division rounds other periods down, so period 35 also gives 4.
        return FBFAnimationFragment.SPEED_SEEKER_MAX - (period-3)/5;
    }

    private void updateWidgets() {
        mSpeedSeeker.setMax(FBFAnimationFragment.SPEED_SEEKER_MAX);
        int speed = getSpeed(mWorkCopy.period);
        mSpeedSeeker.setProgress(speed);
        // Matches the label format of onProgressChanged: speed plus one.
        String auto_anim_change_rate = String.format(Locale.getDefault(), getString(R.string.auto_anim_change_rate), speed + 1);
        mSpeedLabel.setText(auto_anim_change_rate);
        mLoop.setChecked(mWorkCopy.loop);

        // toIndices gives the start and end frame indices, which are shown 1-based on the button.
        int[] srr = mWorkCopy.toIndices(mScene);
        mSetupRange.setText(String.format(Locale.getDefault(), getString(R.string.setup_animation_range), srr[0] + 1, srr[1] + 1));
    }

    public void setUnit(Unit unit) {
        mScene = unit.getScene();
        mUnit = unit;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EditorDialogs.SelectedRangeEvent event) {
        // Range events carrying any other tag are ignored.
        if (FBF_TAG.equals(event.what)) {
            // Writes the chosen indices into the work copy through the scene, then refreshes the
            // widgets so the button shows the new range.
            mWorkCopy.setIdsFromIndices(mScene, event.startIndex, event.endIndex);
            updateWidgets();
        }
    }

    public static VisualRangeOpsFragment frameAnimationRange(final Scene scene, Context ctx, FBFAnimation animation) {
        final VisualRangeOpsFragment f = new VisualRangeOpsFragment();
        f.setup(scene, ctx.getString(R.string.range_unit_frames), FBF_TAG);
        // The callback does not touch the animation itself. It posts the range on the EventBus for
        // onMessageEvent, dismisses the picker and returns true.
        f.setApplyCallback((startIndex, endIndex) -> {
            EventBus.getDefault().post(new EditorDialogs.SelectedRangeEvent(FBFAnimationFragment.FBF_TAG, startIndex, endIndex));
            f.dismiss();

            return true;
        });
        int[] sr = animation.toIndices(scene);
        // The picker opens on the animation's current indices, bounded by the scene's frame count.
        f.setInitialRange(sr[0], sr[1], scene.getFramesNumber());

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.setTitle(getString(R.string.setup_fbf_anim));
        // A touch outside does not dismiss the dialog; closing it any other way than OK discards
        // the work copy.
        d.setCanceledOnTouchOutside(false);
        return d;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.unit_animations, null);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribed only between onStart and onStop, so range events posted while the fragment is
        // stopped are not received.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
