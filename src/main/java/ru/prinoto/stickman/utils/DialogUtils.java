/*
 * Builds the app's MaterialDialog prompts, mostly white text on a medium grey background, and logs
 * analytics events when they show or a choice is made. oneShot keeps a per-tag flag in a private
 * preferences file so a given action runs only once until app data is cleared. The error and
 * privacy dialogs can end the calling activity when dismissed or cancelled.
 */
package ru.prinoto.stickman.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.analytics2.Analytics2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.StickmanApp;

public class DialogUtils {

    private static final String DIALOG_UTILS = "dialog_utils";

    public static void askIfUserWantsPacks(final Activity a) {
        // Logs that the question was shown; the positive and neutral buttons log yes and no.
        Analytics2.event("packs_want?");
        new MaterialDialog.Builder(a)
                .customView(R.layout.dialog_ask_packs, true)
                .backgroundColor(a.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(a.getResources().getColor(R.color.bright_green))
                .positiveText(R.string.i_want)
                .onPositive((dialog, which) -> Analytics2.event("packs_want_yes"))
                .negativeColor(a.getResources().getColor(R.color.red))
                .neutralText(R.string.no_thanks)
                .onNeutral((dialog, which) -> Analytics2.event("packs_want_no"))
                .show();

    }

    public static void honestSubsWarning(final Activity a) {
        // Shows a plain warning; the OK handler adds no action of its own.
        Analytics2.event("honest_subs_warning");
        new MaterialDialog.Builder(a)
                .content(R.string.honest_subs_msg)
                .title(R.string.warning)
                .backgroundColor(a.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(a.getResources().getColor(R.color.bright_green))
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> {
                })
                .show();
    }

    public static boolean oneShot(Context context, String tag, Runnable r) {
        SharedPreferences pref = context.getSharedPreferences(DIALOG_UTILS, Context.MODE_PRIVATE);
        // Only the key's presence matters, not its stored value.
        if (pref.contains(tag)) {
            // not the first time
            return false;
        }

        // The flag is written after r runs, so if r throws nothing is stored and the next call
        // runs it again; returns true only when r ran.
        r.run();
        pref.edit().putBoolean(tag, true).apply();
        return true;
    }

    public static void paidExportWarning(@Nonnull final Activity act) {
        Analytics2.event("paid_export_warning_shown");
        // Built, not shown, so its custom view's buttons and text can be wired before show.
        MaterialDialog dialog = new MaterialDialog.Builder(act)
                .customView(R.layout.paid_export_warning, false)
                .build();


        dialog.findViewById(R.id.paid_export_see)
                .setOnClickListener(v -> {
                    Analytics2.event("paid_export_warning_yes");
                    // Opens the purchase screen and closes the warning.
                    act.startActivity(IntentConnections.purchase(act));
                    dialog.dismiss();
                });

        dialog.findViewById(R.id.paid_export_no)
                .setOnClickListener(v -> dialog.dismiss());

        TextView text = (TextView) dialog.findViewById(R.id.paid_export_text);
        // The message string is treated as HTML, so its markup renders as styling.
        text.setText(Html.fromHtml(act.getString(R.string.paid_export_warning)));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Display simple error message in a dialog
     */
    public static void showGeneralErrorDialog(final Activity act, String msg,
                                              @Nullable String title,
                                              final Runnable afterDismiss,
                                              boolean isFinish) {

        // A null title falls back to the generic error string.
        String realTitle = title == null ? act.getString(R.string.error) : title;

        // A red OK button and a system error icon mark this as an error.
        new MaterialDialog.Builder(act)
                .title(realTitle)
                .content(msg)
                .iconRes(android.R.drawable.stat_notify_error)
                .canceledOnTouchOutside(false)
                .backgroundColor(act.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(act.getResources().getColor(R.color.red))
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> dialog.dismiss())
                .dismissListener(dialog -> {
                    // Runs on any dismissal, from the OK button or otherwise: first afterDismiss
                    // if given, then finishing the activity if isFinish.
                    if (afterDismiss != null) {
                        afterDismiss.run();
                    }
                    if (isFinish) {
                        act.finish();
                    }
                })
                .show();
    }

    public static void showPrivacyDialog(final Activity act) {
        // Cancelling, for example with back, finishes the activity and outside touches are
        // ignored, so the user must agree or leave.
        Spanned span = Html.fromHtml(act.getString(R.string.privacy_policy_summary));

        new MaterialDialog.Builder(act)
                .content(span)
                .iconRes(android.R.drawable.stat_notify_error)
                .backgroundColor(act.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(act.getResources().getColor(R.color.bright_green))
                .positiveText(R.string.i_agree)
                .onPositive((dialog, which) -> {

                    // Agreeing turns on both crash reporting and analytics before closing.
                    StickmanApp.sInstance.setCrashReporting(true);
                    StickmanApp.sInstance.setAnalytics(true);
                    dialog.dismiss();
                })
                .neutralColor(act.getResources().getColor(com.lansatro.commons.R.color.light_grey))
                .neutralText(R.string.privacy_policy)
                .onNeutral((dialog, which) -> {
                    // Opens the privacy policy page through a view intent.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse("https://goo.gl/evAuLs");
                    intent.setData(uri);

                    EnvUtils.startActivitySafely(act, intent);
                })
                .canceledOnTouchOutside(false)
                .cancelListener(dialog -> act.finish())
                .show();

    }

}
