/*
 * Builds the backup prompts. A backup either starts straight away or first checks that there is
 * anything to back up and shows an offer dialog. The dialog fills a custom layout with scene and
 * item counts. A Timer swaps that layout between two ConstraintSet states every 2 s, with an
 * animation, until the dialog is dismissed or the activity is destroyed. The dialog's buttons
 * depend on the initial-offer flag and on whether everything is unlocked. createBackup and
 * restoreBackup build explicit Intents carrying the same two boolean extras.
 */
package ru.prinoto.stickman.backup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import android.text.Html;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.google.drive.BaseDriveActivity;
import com.google.drive.CreateBackupActivity;
import com.google.drive.RestoreBackupActivity;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.analytics2.Analytics2;

import java.util.Timer;
import java.util.TimerTask;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.IntentConnections;

public class BackupUI {

    /**
     * When firstTime is true and nothing is collected, only a toast is shown; otherwise the
     * non-initial offer dialog opens. When firstTime is false, the backup activity starts with
     * both flags false.
     */
    public static void launchCreateBackup(Activity activity, boolean firstTime) {
        if (firstTime) {
            Backup.BackupInfo bi = new Backup.BackupInfo();
            Backup.collectBackupInfo(bi);
            if (bi.isEmpty()) {
                Toast.makeText(activity, R.string.nothing_to_backup, Toast.LENGTH_SHORT).show();
            } else {
                showBackupAd(activity, false, bi);
            }
        } else {
            activity.startActivity(createBackup(false, false));
        }
    }

    public static void showBackupAd(Activity activity, boolean initialOffer, Backup.BackupInfo info) {

        ConstraintLayout root = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.backup_ad1, null);
        TextView tv = root.findViewById(R.id.ad_backup_title);
        tv.setText(Html.fromHtml(activity.getString(initialOffer ? R.string.ad_backup_initial_offer : R.string.ad_backup_text)));

        TextView what = root.findViewById(R.id.ad_backup_what);
        // The format string receives the scene count first and the item count second.
        what.setText(Html.fromHtml(String.format(activity.getString(R.string.ad_backup_list), info.scenes, info.items)));

        // cs1 holds the constraints of the inflated layout and cs2 those of backup_ad2; the timer
        // alternates between them.
        ConstraintSet cs1 = new ConstraintSet(), cs2 = new ConstraintSet();
        cs2.clone(activity, R.layout.backup_ad2);
        cs1.clone(root);

        AutoTransition at = new AutoTransition();
        at.setInterpolator(new DecelerateInterpolator(10));
        at.setDuration(200);
        at.setOrdering(AutoTransition.ORDERING_TOGETHER);

        // periodically toggle between the two layouts
        Timer t = new Timer();
        // TimerTask runs on the Timer's own thread, so layout changes are posted with
        // runOnUiThread. The isDestroyed check stops the timer even if the dismiss listener never
        // runs. The first swap comes after 2000 ms, then every 2000 ms.
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (activity.isDestroyed()) {
                    t.cancel();
                    return;
                }
                activity.runOnUiThread(() -> {
                    TransitionManager.beginDelayedTransition(root, at);

                    // The current visibility of the list view decides which set comes next:
                    // visible applies cs2, anything else applies cs1.
                    if (what.getVisibility() == View.VISIBLE) {
                        cs2.applyTo(root);
                    } else {
                        cs1.applyTo(root);
                    }
                });
            }
        }, 2000, 2000);

        // The dismiss listener cancels the timer so the swaps stop once the dialog closes.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .customView(root, true)
                .canceledOnTouchOutside(false)
                .neutralColor(Color.parseColor("#00c5ff"))
                .positiveColor(Color.parseColor("#99c93c"))
                .backgroundColor(Color.parseColor("#434343"))
                .stackingBehavior(StackingBehavior.ADAPTIVE)
                .dismissListener(dialog -> t.cancel());

        // Initial offer with everything unlocked adds only a button that starts a backup with
        // flags (false, false). Initial offer without it adds only "learn more", which opens the
        // purchase screen. Otherwise, if not all is unlocked, the dialog gets a backup button with
        // flags (true, false) plus "learn more"; if all is unlocked, no button is added.
        boolean all = DbUtils.isUnlockedAll();
        if (initialOffer) {
            if (all) {
                builder.positiveText(activity.getString(R.string.ad_backup_make).toUpperCase());
                builder.onPositive((dlg, which) -> activity.startActivity(createBackup(false, false)));
            } else {
                builder.neutralText(activity.getString(R.string.ad_backup_learn_more).toUpperCase());
                builder.onNeutral((dlg, which) -> {
                    Analytics2.event("backupAd_learnMore");
                    activity.startActivity(IntentConnections.purchase(activity));
                });
            }
        } else {
            if (!all) {
                builder.positiveText(activity.getString(R.string.ad_backup_make).toUpperCase());
                builder.onPositive((dlg, which) -> activity.startActivity(createBackup(true, false)));

                builder.neutralText(activity.getString(R.string.ad_backup_learn_more).toUpperCase());
                builder.onNeutral((dlg, which) -> {
                    Analytics2.event("backupFree_learnMore", true);
                    activity.startActivity(IntentConnections.purchase(activity));
                });
            }
        }

        builder.show();
    }

    /**
     * singleLocal is stored as "single_local_only" and embeddedUse as "use_cloud". The application
     * instance serves as the class context, so the Intent can be built without an Activity.
     */
    public static Intent createBackup(boolean singleLocal, boolean embeddedUse) {
        Intent i = new Intent();
        i.setClass(StickmanApp.sInstance, CreateBackupActivity.class);
        i.putExtra("single_local_only", singleLocal);
        i.putExtra("use_cloud", embeddedUse);
        return i;
    }

    public static Intent restoreBackup(boolean singleLocal, boolean embeddedUse) {
        Intent i = new Intent();
        i.setClass(StickmanApp.sInstance, RestoreBackupActivity.class);
        i.putExtra("single_local_only", singleLocal);
        i.putExtra("use_cloud", embeddedUse);
        return i;
    }

    public static void revokeAccess(Activity activity) {
        BaseDriveActivity.revokeAccess(activity);
    }

}
