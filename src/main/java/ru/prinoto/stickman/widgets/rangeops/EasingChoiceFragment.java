/*
 * Dialog for picking an easing curve from a strength slider and two "in"/"out" checkboxes. Every
 * control change goes through updateUI, which reads the controls with fromUI and shows the result
 * in the caption. fromUI maps slider progress to a row of a 3x3 table and the checkbox pair to a
 * column. Tapping apply passes the current choice to the callback set by setCallback, then
 * dismisses the dialog.
 */
package ru.prinoto.stickman.widgets.rangeops;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.inject.internal.Preconditions;
import com.lansatro.animation2.R;

import javax.annotation.Nullable;

import ru.prinoto.stickman.generator.interpolator.Easing;
import ru.prinoto.stickman.generator.interpolator.Easing.EASING;

public class EasingChoiceFragment extends DialogFragment {

    @BindView(R.id.easing_caption)
    TextView mCaption;

    @BindView(R.id.easing_power)
    SeekBar mPower;

    @BindView(R.id.easing_check_in)
    CheckBox mIn;

    @BindView(R.id.easing_check_out)
    CheckBox mOut;

    @BindView(R.id.easing_ok)
    ImageButton mApply;

    /**
     * Rows are strengths (cubic, quint, super) and columns are in, out, in-out; the constructor
     * fills every cell.
     */
    private Easing.EASING[][] mTable = new Easing.EASING[3][3];

    public interface ICallback {
        void onEasingChosen(Easing.EASING type);
    }

    public EasingChoiceFragment() {
        mTable[0][0] = EASING.CUBIC_IN;
        mTable[0][1] = EASING.CUBIC_OUT;
        mTable[0][2] = EASING.CUBIC_IN_OUT;

        mTable[1][0] = EASING.QUINT_IN;
        mTable[1][1] = EASING.QUINT_OUT;
        mTable[1][2] = EASING.QUINT_IN_OUT;

        mTable[2][0] = EASING.SUPER_IN;
        mTable[2][1] = EASING.SUPER_OUT;
        mTable[2][2] = EASING.SUPER_IN_OUT;
    }

    private ICallback mCallback;

    /**
     * Progress 0 means no easing whatever the boxes show. Progress 1 to 3 selects rows 0 to 2, so
     * the slider must not go above 3. Example: progress 2 with only "out" checked gives
     * mTable[1][1], QUINT_OUT.
     */
    private EASING fromUI() {
        if (mPower.getProgress() == 0) {
            return EASING.NO;
        }

        // Holds because the checkbox listeners never let both boxes end up unchecked.
        Preconditions.checkState(mOut.isChecked() || mIn.isChecked());

        int type = 0;
        if (mOut.isChecked() && mIn.isChecked()) {
            type = 2;
        } else if (mIn.isChecked() && !mOut.isChecked()) {
            type = 0;
        } else if (mOut.isChecked() && !mIn.isChecked()) {
            type = 1;
        }

        return mTable[mPower.getProgress()-1][type];
    }

    /**
     * Maps each table entry to its strength word by row. Any other value, including NO, falls
     * through to "NO".
     */
    private String humanName(EASING type) {
        switch (type) {
            case CUBIC_IN:
            case CUBIC_OUT:
            case CUBIC_IN_OUT:
                return "WEAK";
            case QUINT_IN:
            case QUINT_OUT:
            case QUINT_IN_OUT:
                return "NORMAL";
            case SUPER_IN:
            case SUPER_OUT:
            case SUPER_IN_OUT:
                return "STRONG";
        }
        return "NO";
    }

    private void updateUI() {
        // With no power the direction boxes have no effect, so they are disabled but keep their
        // checked state for when power returns.
        mIn.setEnabled(mPower.getProgress() != 0);
        mOut.setEnabled(mPower.getProgress() != 0);
        EASING type = fromUI();
        // The caption shows the strength word plus the enum's ordinal, for example "Easing power:
        // NORMAL " followed by QUINT_OUT's ordinal.
        mCaption.setText("Easing power: " + humanName(type) + " " + type.ordinal());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.easing_picker, null);

        // Fills the @BindView fields through the generated binding. The unbinder it returns is not
        // kept.
        ButterKnife.bind(this, v);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPower.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateUI();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        mIn.setOnCheckedChangeListener((compoundButton, b) -> {
            // Unchecking the last checked box re-checks it. That call fires this listener again
            // with b true, so at least one direction stays selected.
            if (!b && !mOut.isChecked()) {
                mIn.setChecked(true);
            }
            updateUI();
        });

        mOut.setOnCheckedChangeListener((compoundButton, b) -> {
            if (!b && !mIn.isChecked()) {
                mOut.setChecked(true);
            }
            updateUI();
        });

        mApply.setOnClickListener((v) -> {
            if (mCallback != null) {
                mCallback.onEasingChosen(fromUI());
            }
            dismiss();
        });

        // Sets the initial checkbox enabling and caption from the layout's starting values before
        // any user input.
        updateUI();
    }

    public void setCallback(ICallback callback) {
        mCallback = callback;
    }
}
