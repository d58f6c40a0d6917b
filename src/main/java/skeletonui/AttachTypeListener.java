/*
 * When any of the three buttons becomes checked, the other two are unchecked. If this listener is
 * on them as well, each uncheck calls back with isChecked false and returns at once, so the
 * updates do not cascade.
 */
package skeletonui;

import android.widget.CompoundButton;
import android.widget.RadioButton;

/**
 * Keeps the three attach type buttons of the point dialog mutually exclusive.
 */
public class AttachTypeListener implements CompoundButton.OnCheckedChangeListener {

    private final RadioButton none;
    private final RadioButton master;
    private final RadioButton slave;

    public AttachTypeListener(RadioButton none, RadioButton master, RadioButton slave) {
        this.none = none;
        this.master = master;
        this.slave = slave;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            return;
        }
        for (RadioButton b : new RadioButton[]{none, master, slave}) {
            if (b != buttonView) {
                b.setChecked(false);
            }
        }
    }
}
