/*
 * Shows a modal dialog for one skeleton point's settings (fixed, faceable, attach type and
 * kinematic stop), filled in from the EditPoint and written back only when Apply is pressed. A
 * Help button opens a popup over the dialog. Back closes that popup first, and dismissing the
 * dialog closes it too and then runs onDismiss.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lansatro.fingerpaint.R;

import ru.prinoto.stickman.editor2.skeleton.model.EditPoint;

public class EditPointDialog {

    public static void show(Context ctx, EditPoint ep, final Runnable onDismiss) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.edit_point_dialog_new, null);

        final RadioButton attNone = (RadioButton) view.findViewById(R.id.point_settings_attach_type_none);
        final RadioButton attMaster = (RadioButton) view.findViewById(R.id.point_settings_attach_type_master);
        final RadioButton attSlave = (RadioButton) view.findViewById(R.id.point_settings_attach_type_slave);
        final CheckBox fixedCheckBox = (CheckBox) view.findViewById(R.id.point_settings_is_fixed);
        final CheckBox faceableCheckbox = (CheckBox) view.findViewById(R.id.point_settings_faceable);
        final CheckBox kinematicStopCheckbox = (CheckBox) view.findViewById(R.id.point_settings_stop_kinematics);
        // The kinematic role and stretchable rows are hidden in this dialog.
        view.findViewById(R.id.point_settings_kinematic_role).setVisibility(View.GONE);
        view.findViewById(R.id.point_settings_stretchable).setVisibility(View.GONE);

        // The base point cannot be fixed or made faceable, and its label says so. Only the base
        // point may become a slave, and for it the kinematic stop is shown checked and locked.
        fixedCheckBox.setEnabled(!ep.isBase());
        fixedCheckBox.setText(ep.isBase() ? R.string.point_fixed_disabled : R.string.point_fixed);
        fixedCheckBox.setChecked(ep.mFixed);
        faceableCheckbox.setEnabled(!ep.isBase());
        // Faceable is shown as checked only when the point's semantic name is "head".
        faceableCheckbox.setChecked("head".equals(ep.mSemanticName));

        attSlave.setEnabled(ep.isBase());
        attSlave.setText(ep.isBase() ? R.string.att_sett_slave : R.string.att_sett_slave_disabled);
        kinematicStopCheckbox.setChecked(ep.isBase() || ep.mKinematicStop);
        kinematicStopCheckbox.setEnabled(!ep.isBase());

        // mAttachable 1 selects master, 2 selects slave and any other value selects none.
        if (ep.mAttachable == 1) {
            attMaster.setChecked(true);
        } else if (ep.mAttachable == 2) {
            attSlave.setChecked(true);
        } else {
            attNone.setChecked(true);
        }

        // keeps the three radio buttons mutually exclusive
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // All three buttons are cleared and the one just checked is checked again.
                // Unchecking the others reports false and is ignored. CompoundButton does not
                // notify a button again from inside its own listener, so re-checking buttonView
                // does not recurse.
                if (isChecked) {
                    attNone.setChecked(false);
                    attMaster.setChecked(false);
                    attSlave.setChecked(false);

                    int id = buttonView.getId();
                    if (id == R.id.point_settings_attach_type_none) {
                        attNone.setChecked(true);
                    } else if (id == R.id.point_settings_attach_type_master) {
                        attMaster.setChecked(true);
                    } else if (id == R.id.point_settings_attach_type_slave) {
                        attSlave.setChecked(true);
                    }
                }
            }
        };

        attNone.setOnCheckedChangeListener(listener);
        attMaster.setOnCheckedChangeListener(listener);
        attSlave.setOnCheckedChangeListener(listener);

        View helpView = LayoutInflater.from(ctx).inflate(R.layout.points_help, null);
        final PopupWindow helpWindow = new PopupWindow(helpView);
        // The help popup wraps its width and fills the height. Touches outside it do not close it.
        helpWindow.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
        helpWindow.setOutsideTouchable(false);

        // autoDismiss is off, so pressing Help leaves the dialog open and Apply has to dismiss it
        // explicitly. Touching outside does not cancel it either.
        final MaterialDialog d = new MaterialDialog.Builder(ctx)
                .customView(view, true)
                .backgroundColor(ctx.getResources().getColor(R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(ctx.getResources().getColor(R.color.bright_green))
                .positiveText(R.string.apply)
                .onPositive((dialog, which) -> {
                    ep.setFixed(fixedCheckBox.isChecked());
                    // Faceable is set through the point's own unit rather than on the point
                    // itself.
                    ep.getOwnUnit().setFaceable(ep, faceableCheckbox.isChecked());

                    // None stores 0 and master stores 1 on ep. The slave value 2 is stored on the
                    // unit's base point rather than on ep, and the slave button is enabled only
                    // when ep is the base point.
                    if (attNone.isChecked()) {
                        ep.mAttachable = 0;
                    } else if (attMaster.isChecked()) {
                        ep.mAttachable = 1;
                    } else {
                        ep.getOwnUnit().getBasePoint().mAttachable = 2;
                    }
                    // For the base point the box was forced checked and disabled, so Apply always
                    // stores true there.
                    ep.mKinematicStop = kinematicStopCheckbox.isChecked();

                    dialog.dismiss();

                })
                .dismissListener(dialog -> {
                    // The popup is closed so it cannot outlive the dialog, and then the caller's
                    // callback runs if one was given.
                    if (helpWindow.isShowing()) helpWindow.dismiss();
                    if (onDismiss != null) onDismiss.run();
                    dialog.dismiss();
                })
                .neutralColor(ctx.getResources().getColor(R.color.light_grey))
                .neutralText(R.string.help)
                .onNeutral((dialog, which) -> helpWindow.showAtLocation(view, Gravity.CENTER, 0, 0))
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .show();

        d.setOnKeyListener((dialog, keyCode, event) -> {
            // With the help popup open, back closes only the popup and consumes the event.
            // Otherwise back is handled as usual.
            if (keyCode == KeyEvent.KEYCODE_BACK && helpWindow.isShowing()) {
                helpWindow.dismiss();
                return true;
            }
            return false;
        });
    }

}
