/*
 * Builds and shows a dialog over the given activity with white title and text on a grey
 * background, the large Drive icon and one OK button. Tapping outside does not close it, so the OK
 * button, whose callback dismisses the dialog, is the way it is meant to close.
 */
package ru.prinoto.stickman.widgets;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lansatro.animation2.R;

public class Dialogs {

    public static void showBackupWaitDialog(Activity act) {
        new MaterialDialog.Builder(act)
            .title(R.string.backup_dialog_title_uploading_success)
            .content(R.string.backup_dialog_msg_local)
            .iconRes(R.drawable.drive_icon_big)
            .canceledOnTouchOutside(false)
            .backgroundColor(act.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
            .titleColor(Color.WHITE)
            .contentColor(Color.WHITE)
            .positiveColor(act.getResources().getColor(R.color.bright_blue))
            .positiveText(android.R.string.ok)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                    materialDialog.dismiss();
                }
            })
            .show();
    }

}
