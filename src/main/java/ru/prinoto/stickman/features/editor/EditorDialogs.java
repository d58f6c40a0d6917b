/*
 * Builds the editor's scene-properties dialog and several preconfigured range-selection fragments.
 * The properties dialog fills a size spinner, a speed spinner and a checkbox from the current
 * Scene. When OK is pressed it reads them back and passes the values to an
 * OnPropertiesChangedCallback; it does not edit the scene itself. Each range factory creates a
 * VisualRangeOpsFragment, calls setup with the scene, a caption and a tag string, attaches an
 * apply callback and sets an initial range with the scene's frame count as the limit.
 * simpleClipRange reports its result as an EventBus SelectedRangeEvent, while the others forward
 * it to a caller-supplied IRangeCallback; callers display the returned fragments.
 */
package ru.prinoto.stickman.features.editor;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.units.FramesSelectionRange;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.units.SceneSizes;
import ru.prinoto.stickman.units.clip.SimpleClip;
import ru.prinoto.stickman.units.scene.SceneConfig.Speed;
import ru.prinoto.stickman.widgets.rangeops.IRangeCallback;
import ru.prinoto.stickman.widgets.rangeops.VisualRangeOpsFragment;

public class EditorDialogs {

    /**
     * The second argument receives the selected Speed's mInterframesNumber, not a value computed
     * from frames per second.
     */
    interface OnPropertiesChangedCallback {
        void onChanged(SceneSize size, int fps, boolean interpolated);
    }

    /**
     * The callback runs only from the positive-button handler, so closing the dialog any other way
     * reports nothing.
     */
    static void showScenePropsDialog(@Nonnull final Scene scene, @Nonnull final Context ctx,
                                     OnPropertiesChangedCallback callback) {

        final MaterialDialog.Builder builder = new MaterialDialog.Builder(ctx);
        // On phones the dialog has no title.
        if (EnvUtils.isTablet()) {
            builder.title(R.string.edit_scene);
        }
        final View dialogLayout = LayoutInflater.from(ctx).inflate(R.layout.scene_props_dialog, null);

        // scene size
        final int[] mSizes = new int[] { 9, 7, 6, 5, 8, 10};
        // The adapter overrides getCount and getItem to read mSizes directly, so its own list
        // stays empty and the order of mSizes is the spinner order; each entry is a SceneSize id.
        final Spinner sizeSpinner = (Spinner) dialogLayout.findViewById(R.id.scene_props_size);
        final ArrayAdapter<Integer> sizeAdapter = new ArrayAdapter<Integer>(ctx, android.R.layout.simple_spinner_item) {

            // The collapsed spinner shows a fixed heading on the first line and the size's name on
            // the second, reusing convertView when one is supplied.
            private View initView(int position, View convertView) {
                if(convertView == null)
                    convertView = View.inflate(getContext(), android.R.layout.simple_list_item_2, null);

                final SceneSize item = SceneSizes.findById(getItem(position));

                TextView title = (TextView) convertView.findViewById(android.R.id.text1);
                title.setText(ctx.getResources().getString(R.string.scene_size));
                TextView descr =  (TextView) convertView.findViewById(android.R.id.text2);
                descr.setText(item.mName);

                return convertView;
            }

            @Override
            public int getCount() {
                return mSizes.length;
            }

            // Drop-down rows show name and pixel size, e.g. a size with mName "Wide", w 1280 and h
            // 720 becomes "Wide (1280 x 720)".
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                final int id = getItem(position);
                final SceneSize item = SceneSizes.findById(id);

                View v = super.getDropDownView(position, convertView, parent);
                final String label = String.format(Locale.getDefault(), "%s (%d x %d)", item.mName, item.w, item.h);
                ((TextView) v.findViewById(android.R.id.text1)).setText(label);

                return v;
            }

            @Override
            public Integer getItem(int position) {
                return mSizes[position];
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return initView(position, convertView);
            }
        };
        sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizeSpinner.setAdapter(sizeAdapter);
        // Index 0 is preselected without animation, so a scene whose size id is not in mSizes
        // opens on id 9.
        sizeSpinner.setSelection(0, false);
        // The bound 6 must equal mSizes.length; ids are distinct, so at most one iteration moves
        // the selection.
        for (int i=0;i<6;i++) {
            if (mSizes[i] == scene.mSize.id) {
                sizeSpinner.setSelection(i);
            }
        }

        // speed
        final Spinner speedSpinner = (Spinner) dialogLayout.findViewById(R.id.scene_props_speed);
        final ArrayAdapter<Speed> speedAdapter = new ArrayAdapter<Speed>(ctx, android.R.layout.simple_spinner_item) {

            // Same two-line collapsed view as the size spinner, with the speed's localized name
            // from speedName.
            private View initView(int position, View convertView) {
                if(convertView == null)
                    convertView = View.inflate(getContext(), android.R.layout.simple_list_item_2, null);

                final Speed s  = getItem(position);
                
                TextView title = (TextView) convertView.findViewById(android.R.id.text1);
                title.setText(ctx.getResources().getString(R.string.scene_sp));
                TextView descr =  (TextView) convertView.findViewById(android.R.id.text2);
                descr.setText(speedName(ctx, s));

                return convertView;
            }


            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                final Speed s = getItem(position);

                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v.findViewById(android.R.id.text1)).setText(speedName(ctx, s));

                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return initView(position, convertView);
            }
        };
        speedAdapter.addAll(Speed.values());
        speedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        speedSpinner.setAdapter(speedAdapter);
        speedSpinner.setSelection(scene.mConfig.mSpeed.mIndex);

        // interpolation
        final CheckBox interpolationCheckBox = (CheckBox) dialogLayout.findViewById(R.id.scene_props_no_interpolation);
        // The checkbox is seeded from mNoInterpolation, and its checked state is later passed on
        // unchanged as the third callback argument.
        interpolationCheckBox.setChecked(scene.mNoInterpolation);

        // The true flag makes MaterialDialog wrap the custom layout in a scroll view.
        builder.customView(dialogLayout, true);
        builder.positiveText(android.R.string.ok);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(@Nonnull MaterialDialog dialog, @Nonnull DialogAction which) {

                // getSelectedItem goes through the overridden getItem, yielding an id from mSizes
                // that is mapped back to a SceneSize.
                SceneSize size = SceneSizes.findById((Integer)sizeSpinner.getSelectedItem());
                boolean interpolated = interpolationCheckBox.isChecked();
                int period = ((Speed)speedSpinner.getSelectedItem()).mInterframesNumber;

                callback.onChanged(size, period, interpolated);

            }
        });

        builder.show();

    }



    /**
     * Posted on the default EventBus when a clip range is applied; what echoes the tag given to
     * simpleClipRange so subscribers can tell requests apart.
     */
    public static class SelectedRangeEvent {
        public String what;
        public int startIndex;
        public int endIndex;

        public SelectedRangeEvent(String what, int startIndex, int endIndex) {
            this.what = what;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }
    }

    public static VisualRangeOpsFragment simpleClipRange(final Scene scene, final String unitId, final String what) {
        // The unit's own name is used in the fragment's caption.
        final String caption = Scene.extractOwnName(unitId);

        VisualRangeOpsFragment opsFragment = new VisualRangeOpsFragment();
        opsFragment.setup(scene,
                String.format(Locale.getDefault(), "Make a clip for %s", caption),
                what);
        opsFragment.setApplyCallback((start, end) -> {
            EventBus.getDefault().post(new SelectedRangeEvent(what, start, end));
            return true;
        });
        // The range is checked with SimpleClip.canCutClipFrom against the unit, after converting
        // start and end to a FramesSelectionRange.
        opsFragment.addCheckingCallback((start, end) -> SimpleClip.canCutClipFrom(unitId,
                FramesSelectionRange.fromRange(scene, start, end)));
        // Starts at the current frame and spans 12 frames, with the end passed through
        // scene.bound; e.g. at frame 5 the end is bound(17).
        opsFragment.setInitialRange(scene.getCurrentIndex(), scene.bound(scene.getCurrentIndex() + 12), scene.getFramesNumber());

        return opsFragment;
    }

    public static VisualRangeOpsFragment tweenUnit(final Scene scene,
                                                   final IRangeCallback callback,
                                                   final String caption) {
        VisualRangeOpsFragment opsFragment = new VisualRangeOpsFragment();
        opsFragment.setup(scene, caption, "tween");
        opsFragment.setApplyCallback(callback);
        // Uses the scene's selected range when it is not empty; otherwise the range is the current
        // frame plus 10, and here the end is not passed through scene.bound.
        final int start = scene.selectedRange().isEmpty() ? scene.getCurrentIndex() : scene.selectedRange().start;
        final int end = scene.selectedRange().isEmpty() ? scene.getCurrentIndex() + 10 : scene.selectedRange().end;
        opsFragment.setInitialRange(start, end, scene.getFramesNumber());

        return opsFragment;
    }

    /**
     * mIndex must be 0 to 6; any other value makes names.get return null, which throws when
     * unboxed for getString. The map is rebuilt on every call.
     */
    private static String speedName(@Nonnull Context context, @Nonnull Speed s) {
        Map<Integer, Integer> names = new HashMap<Integer, Integer>() {{
            put(0, R.string.slow);
            put(1, R.string.normal);
            put(2, R.string.fast);
            put(3, R.string.very_fast);
            put(4, R.string.extra_fast);
            put(5, R.string.frame_by_frame);
            put(6, R.string.slow_motion);
        }};

        return context.getString(names.get(s.mIndex));
    }

    public static VisualRangeOpsFragment simpleBatchDialog(final Scene scene,
                                                           FragmentActivity activity,
                                                           int stringId,
                                                           @Nonnull final IRangeCallback callback,
                                                           @Nullable final Pair<Integer, Integer> defaultRange) {
        VisualRangeOpsFragment part = new VisualRangeOpsFragment();
        part.setup(scene,
                activity.getString(stringId),
                "simpleBatch");
        // Wraps the caller's callback: its return value is ignored, the fragment dismisses itself,
        // and true is always returned.
        part.setApplyCallback(new IRangeCallback() {
            @Override
            public boolean onRangeSelected(int start, int end) {
                callback.onRangeSelected(start, end);
                part.dismiss();
                return true;
            }
        });
        // Without a default range, start and end both equal the frame count, e.g. 40 frames gives
        // (40, 40) within 40.
        part.setInitialRange(
                defaultRange == null ? scene.getFramesNumber() : defaultRange.first,
                defaultRange == null ? scene.getFramesNumber() : defaultRange.second ,
                scene.getFramesNumber());
        return part;
    }

    public static VisualRangeOpsFragment partialPlay(Scene scene, FragmentActivity activity,
                                                     @Nonnull final IRangeCallback callback) {

        // Playback starts with no preset range.
        return simpleBatchDialog(scene, activity, R.string.range_part, callback,
                null);

    }

    public static VisualRangeOpsFragment partialSave(Scene scene, FragmentActivity activity,
                                                     @Nonnull IRangeCallback callback, int start, int end) {
        // Saving starts with the caller's start and end preselected.
        return simpleBatchDialog(scene, activity, R.string.range_save, callback, new Pair<>(start, end));
    }


}
