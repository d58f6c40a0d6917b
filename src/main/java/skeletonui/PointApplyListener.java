/*
 * Copies the point dialog's checkboxes and radio buttons into an EditPoint when the dialog button
 * is pressed, then closes the dialog. The controls are handed in at construction and read only at
 * click time, so the point gets the values shown when the button is tapped.
 */
package skeletonui;

import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import ru.prinoto.stickman.editor2.skeleton.model.EditPoint;

/**
 * The point dialog's Apply: writes the dialog's controls into the point and closes the dialog.
 */
public class PointApplyListener implements MaterialDialog.SingleButtonCallback {

    private final EditPoint point;
    private final RadioButton kinematicStart;
    private final RadioButton kinematicStop;
    private final CheckBox fixed;
    private final CheckBox faceable;
    private final RadioButton attachNone;
    private final RadioButton attachMaster;
    private final CheckBox stretchable;

    public PointApplyListener(EditPoint point, RadioButton kinematicStart, RadioButton kinematicStop,
                              CheckBox fixed, CheckBox faceable, RadioButton attachNone,
                              RadioButton attachMaster, CheckBox stretchable) {
        this.point = point;
        this.kinematicStart = kinematicStart;
        this.kinematicStop = kinematicStop;
        this.fixed = fixed;
        this.faceable = faceable;
        this.attachNone = attachNone;
        this.attachMaster = attachMaster;
        this.stretchable = stretchable;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        // Fixed goes through the point's setter and faceable goes through the point's own unit,
        // while the remaining flags are written straight into the point's public fields.
        point.setFixed(fixed.isChecked());
        point.getOwnUnit().setFaceable(point, faceable.isChecked());
        // The attach group is read as three choices: none, master, or otherwise slave, so a group
        // with no button checked also gives slave.
        if (attachNone.isChecked()) {
            point.mAttachable = EditPoint.NON_ATTACHABLE;
        } else if (attachMaster.isChecked()) {
            point.mAttachable = EditPoint.ATTACHABLE_MASTER;
        } else {
            point.mAttachable = EditPoint.ATTACHABLE_SLAVE;
        }
        point.mKinematicStart = kinematicStart.isChecked();
        point.mKinematicStop = kinematicStop.isChecked();
        point.mStretchable = stretchable.isChecked();
        dialog.dismiss();
    }
}
