package wizard;

import android.text.Editable;
import android.text.TextWatcher;

import ru.prinoto.stickman.features.packcreator.PackWizard;

/**
 * Typing in the pack wizard's basic fields recolours the steps; the name field (1) also turns red
 * while the name is not of the "lala.test" form.
 */
public class WizardTextWatcher implements TextWatcher {

    private final PackWizard mWizard;
    private final int mField;

    public WizardTextWatcher(PackWizard wizard, int field) {
        mWizard = wizard;
        mField = field;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mField == 1) {
            mWizard.nameEdit.setTextColor(mWizard.namePattern.matcher(s).matches() ? 0xffffffff : 0xffff0000);
        }
        mWizard.updateStepState();
    }
}
