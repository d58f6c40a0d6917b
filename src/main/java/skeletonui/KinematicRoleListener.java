package skeletonui;

import android.widget.RadioGroup;

/**
 * Runs the point dialog's state update when another kinematic role is picked.
 */
public class KinematicRoleListener implements RadioGroup.OnCheckedChangeListener {

    private final Runnable update;

    public KinematicRoleListener(Runnable update) {
        this.update = update;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        update.run();
    }
}
