/*
 * Dialog that picks a frame range with two number pickers and reports it to an IRangeCallback. The
 * owner must call setup with a non-null scene before the view is created, or the dialog dismisses
 * itself. setInitialRange can be called before or after the view exists: updateValues does nothing
 * without a view, and onViewCreated calls it at the end. The picker listeners keep the start at or
 * below the end.
 */
package ru.prinoto.stickman.widgets.rangeops;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lansatro.animation2.R;

import javax.annotation.Nullable;

import ru.prinoto.stickman.units.Scene;

public class NumericalRangeOpsFragment extends DialogFragment implements IRangeOps {

    private NumberPicker mPicker1;
    private NumberPicker mPicker2;
    private int mFramesNumber;
    private IRangeCallback mRangeCallback;
    private int mInitStart;
    private int mInitEnd;
    private Scene mScene;
    private String mCaption;

    /**
     * Pickers show 1-based frame numbers from 1 to the scene length, while the stored start and
     * end are 0-based indices. Example: indices 0 and 4 in a 10-frame scene show as 1 and 5 on a
     * 1..10 range.
     */
    private void updateValues() {
        if (getView() == null) {
            return;
        }
        mPicker1.setMinValue(1);
        mPicker1.setMaxValue(mFramesNumber);
        mPicker2.setMinValue(1);
        mPicker2.setMaxValue(mFramesNumber);

        mPicker1.setValue(mInitStart+1);
        mPicker2.setValue(mInitEnd+1);
    }

    @Override
    public void addCheckingCallback(IRangeChecker checker) {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog can only be closed with OK or Cancel, not by tapping outside it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.numerical_range_picker, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // intentionally saves no state
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // Puts the initial focus on the OK button instead of either picker.
            getView().findViewById(R.id.ok).requestFocus();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Fields are not restored after recreation and no state is saved, so a recreated instance
        // has a null scene and closes at once.
        if (mScene == null) {
            dismiss();
            return;
        }

        mPicker1 = (NumberPicker)view.findViewById(R.id.numberPicker1);
        mPicker2 = (NumberPicker)view.findViewById(R.id.numberPicker2);

        mPicker1.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Raising the start above the end pulls the end up with it. Example: with the end at
            // 3, moving the start to 5 sets the end to 5.
            if (picker.getValue() >  mPicker2.getValue()) {
                mPicker2.setValue(picker.getValue());
            }
        });

        mPicker2.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Lowering the end below the start pulls the start down with it.
            if (picker.getValue() <  mPicker1.getValue()) {
                mPicker1.setValue(picker.getValue());
            }
        });

        if (mCaption != null) {
            ((TextView)view.findViewById(R.id.range_caption)).setText(mCaption);
        }

        view.findViewById(R.id.ok).setOnClickListener((v) -> {
            if (mRangeCallback != null) {
                // The callback gets the 1-based picker values, not the 0-based indices passed to
                // setInitialRange. Its boolean result is not used, and the dialog closes either
                // way.
                mRangeCallback.onRangeSelected(mPicker1.getValue(), mPicker2.getValue());
            }
            dismiss();
        });

        view.findViewById(R.id.cancel).setOnClickListener((v) -> {
            dismiss();
        });

        updateValues();
    }

    public void setApplyCallback(IRangeCallback callback) {
        mRangeCallback = callback;
    }

    @Override
    public void setInitialRange(int startIndex, int endIndex, int sceneLength) {
        // Indices are 0-based and sceneLength is the number of frames. The indices should fall
        // within the scene so the pickers can show them.
        mInitStart = startIndex;
        mInitEnd = endIndex;
        mFramesNumber = sceneLength;

        updateValues();
    }

    public void setup(Scene scene, String caption) {
        mScene = scene;
        mCaption = caption;
    }

}
