package dialogs;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * A dialog builder whose title, cancel text and button actions may also be set as fields; they
 * are applied when the dialog is built.
 */
public class AlertBuilder extends MaterialDialog.Builder {

    public CharSequence titleText;
    public CharSequence negativeText;
    public MaterialDialog.SingleButtonCallback onPositive;
    public MaterialDialog.SingleButtonCallback onNegative;

    public AlertBuilder(Context context) {
        super(context);
    }

    @Override
    public MaterialDialog build() {
        if (titleText != null) {
            title(titleText);
        }
        if (negativeText != null) {
            negativeText(negativeText);
        }
        if (onPositive != null) {
            onPositive(onPositive);
        }
        if (onNegative != null) {
            onNegative(onNegative);
        }
        return super.build();
    }
}
