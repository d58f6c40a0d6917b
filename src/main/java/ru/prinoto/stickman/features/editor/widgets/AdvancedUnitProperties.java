/*
 * Builds two MaterialDialogs for a unit. showAdvancedDialog lets the user pick a number from 0 to
 * 9 and toggle kinematics. On Apply, it writes both values to units with this name across the
 * scene's selected range. showMaskDialog switches a masked unit between hiding below and hiding
 * above. The change is written to the scene's Masks as soon as a radio button is checked, and OK
 * only closes the dialog.
 */
package ru.prinoto.stickman.features.editor.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.inject.internal.Preconditions;
import com.shawnlin.numberpicker.NumberPicker;
import com.lansatro.animation2.R;

import ru.prinoto.stickman.units.Masks;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;

class AdvancedUnitProperties {

    static void showAdvancedDialog(Context context, Unit unit) {
        View adv = LayoutInflater.from(context).inflate(R.layout.dialog_unit_advanced, null);
        TextView description = (TextView) adv.findViewById(R.id.advanced_num_description);
        description.setText(String.format(context.getString(R.string.set_unit_number), unit.getNumber()));

        NumberPicker numberPicker = (NumberPicker)adv.findViewById(R.id.advanced_number_picker);
        // The picker offers the digits 0 to 9. values[i] is Integer.toString(i), so parsing the
        // chosen entry gives back the picker index.
        final String[] values = new String[10];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.toString(i);
        }
        numberPicker.setMinValue(0);
        numberPicker.setValue(unit.getNumber());
        numberPicker.setMaxValue(values.length - 1);

        final ToggleButton IKEnabled = (ToggleButton) adv.findViewById(R.id.advanced_ik_toggle);
        IKEnabled.setChecked(unit.mUseKinematics);
        // The scene is captured here, so the Apply callback works on the scene the unit belonged
        // to when the dialog opened.
        final Scene scene = unit.getScene();
        new MaterialDialog.Builder(context)
                .customView(adv, true)
                .backgroundColor(context.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(context.getResources().getColor(R.color.bright_green))
                .positiveText(R.string.apply)
                .onPositive((dialog, which) -> {
                    // The toggle is read when Apply is pressed, so the last state the user chose
                    // is used.
                    boolean enable = IKEnabled.isChecked();
                    // Changes go through selectedRange().apply keyed by unit name, so they reach
                    // units with this name in the selected range and not only the passed instance.
                    scene.selectedRange().apply(unit.getName(), u -> {
                        u.mUseKinematics = enable;
                    });
                    // Example: with the picker at 4, values[4] is "4" and num becomes 4.
                    int num = Integer.parseInt(values[numberPicker.getValue()]);
                    scene.selectedRange().apply(unit.getName(), u -> {
                        u.setNumber(num);
                    });
                }).show();
    }

    static void showMaskDialog(Context context, Unit unit) {
        Masks masks = unit.getScene().mMasks;
        // Only masked units may open this dialog. A unit whose mode is NO fails checkState with an
        // IllegalStateException.
        Preconditions.checkState(masks.getMode(unit) != Masks.MODE.NO);

        View adv = LayoutInflater.from(context).inflate(R.layout.dialog_unit_mask, null);
        RadioButton below = (RadioButton) adv.findViewById(R.id.advanced_mask_below);
        RadioButton above = (RadioButton) adv.findViewById(R.id.advanced_mask_above);

        // Any mode other than HIDE_BELOW pre-checks the above button.
        if (masks.getMode(unit) == Masks.MODE.HIDE_BELOW) {
            below.setChecked(true);
        } else {
            above.setChecked(true);
        }

        // The initial check above happens before these listeners are attached, so opening the
        // dialog does not rewrite the mode. Only the newly checked button writes, and there is no
        // cancel path.
        below.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                masks.setMode(unit, Masks.MODE.HIDE_BELOW);
            }
        });
        above.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                masks.setMode(unit, Masks.MODE.HIDE_ABOVE);
            }
        });

        new MaterialDialog.Builder(context)
                .customView(adv, true)
                .backgroundColor(context.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(context.getResources().getColor(R.color.bright_green))
                .positiveText(android.R.string.ok)
                .show();
    }
}
