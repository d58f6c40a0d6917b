package actions;

import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import ru.prinoto.stickman.features.packcreator.PackWizard;

/**
 * OK of a pack wizard dialog with a text field: 11 puts the item into the typed directory (an
 * empty one takes it out of any), 2 builds the pack protected by the typed key; the third value
 * is the item name (11) or whether to share (2).
 */
public class ItemAssignAction implements MaterialDialog.SingleButtonCallback {

    private final PackWizard mWizard;
    private final EditText mInput;
    private final Object mValue;
    private final int mKind;

    public ItemAssignAction(Object wizard, Object input, Object value, int kind) {
        mWizard = (PackWizard) wizard;
        mInput = (EditText) input;
        mValue = value;
        mKind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        String text = mInput.getText().toString();
        if (mKind == 11) {
            if (TextUtils.isEmpty(text.trim())) {
                mWizard.itemSets.remove(mValue);
            } else {
                mWizard.itemSets.put(mValue, text.trim());
            }
            mWizard.updateStepState();
        } else if (mKind == 2) {
            if (!TextUtils.isEmpty(text)) {
                mWizard.savePack(text.trim(), (Boolean) mValue);
                dialog.dismiss();
            }
        }
    }
}
