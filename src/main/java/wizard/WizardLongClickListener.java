package wizard;

import android.view.View;

import ru.prinoto.stickman.features.packcreator.PackWizard;

/**
 * A long press on the pack wizard's share (0) or install (1) button asks for a key first, and the
 * pack is built protected by it.
 */
public class WizardLongClickListener implements View.OnLongClickListener {

    private final PackWizard mWizard;
    private final int mButton;

    public WizardLongClickListener(PackWizard wizard, int button) {
        mWizard = wizard;
        mButton = button;
    }

    @Override
    public boolean onLongClick(View v) {
        mWizard.showPasswordDialog(mButton == 0);
        return true;
    }
}
