/*
 * Shows two MaterialDialog prompts. One asks the user to confirm closing the current Activity and
 * can be turned off with a remembered checkbox. The other asks for a file name and checks it live
 * with a caller-supplied checker before passing it to a callback.
 */
package com.lansatro.commons.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lansatro.commons.R;

public class CommonDialog {

    public interface IInputChecker {
        /**
         * Returns an error message for the given text, or null or empty when the text is
         * acceptable.
         */
        String check(String newString);
    }

    /**
     * Returns true when the dialog was shown and false when the user had already asked not to be
     * asked again. The context must be an Activity, because the exit button casts it and finishes
     * it.
     */
    public static boolean askClosingConfirmation2(final Context context, final String pref) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean ask = !sp.getBoolean(pref, false);

        if (ask) {
            new MaterialDialog.Builder(context)
                    .iconRes(android.R.drawable.stat_sys_warning)
                    .title(R.string.closing)
                    .positiveText(R.string.exit)
                    .onPositive((dialog, which) -> {
                        ((Activity)context).finish();
                    })
                    .positiveColor(context.getResources().getColor(R.color.red))
                    .negativeText(R.string.continue_exit)
                    .onNegative((dialog, which) -> {
                        dialog.dismiss();
                    })
                    .negativeColor(context.getResources().getColor(R.color.bright_blue))
                    .checkBoxPromptRes(R.string.never_ask, false, (buttonView, isChecked) -> {
                        // The choice is saved as soon as the box is toggled, so it stays saved
                        // even if the user then taps continue.
                        sp.edit().putBoolean(pref, isChecked).apply();
                    })
                    .show();
        }

        return ask;
    }


    /**
     * defaultText fills the field at first. The checker's message is shown in the content view and
     * blocks OK while it is non-empty.
     */
    public static void askForInput2(final Context context, String title, String defaultText,
                                    final IInputChecker inputChecker, final Predicate<String> fileNameConsumer) {
        new MaterialDialog.Builder(context)
                .title(title)
                .content("")
                .inputType(InputType.TYPE_CLASS_TEXT)
                .alwaysCallInputCallback()
                .input(null, defaultText, false, (dialog, input) -> {
                    String error = inputChecker.check(input.toString());

                    TextView contentView = dialog.getContentView();

                    if (TextUtils.isEmpty(error)) {
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        // INVISIBLE rather than GONE keeps the error line's space, so the dialog
                        // does not change height while typing.
                        contentView.setVisibility(View.INVISIBLE);
                    } else {
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        contentView.setVisibility(View.VISIBLE);
                        contentView.setText(error);
                    }

                })
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> {
                    String fname = dialog.getInputEditText().getEditableText().toString();
                    // A second check, independent of inputChecker: a name that passes the checker
                    // but fails isGoodFileName shows a toast and never reaches the callback.
                    if (!FileUtils.isGoodFileName(fname)) {
                        Toast.makeText(context, context.getText(R.string.ill_filename), Toast.LENGTH_LONG).show();
                    } else {
                        fileNameConsumer.apply(fname);
                        hideKeyboard(dialog.getInputEditText());
                    }
                })
                .show();
    }


    private static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the input field's window token, so it must be called while that field is still
        // attached.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public interface Predicate<T> {
        /**
         * Despite its name, this only receives the value and returns nothing.
         */
        void apply(T input);
    }
}
