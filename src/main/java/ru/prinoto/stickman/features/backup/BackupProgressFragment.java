/*
 * Runs local backup creation and restore behind confirmation dialogs and shows live progress
 * counts in a text view. askForMakeConfirmation picks the next BACKUP_n.backup name, and once the
 * user confirms, makeBackup archives through LocalBackup while an observer tallies scenes, items
 * and backgrounds. askForRestoreConfirmation leads to restoreLocalBackup, which receives running
 * totals from the restore task. Both paths end in a success dialog whose dismissal finishes the
 * activity, and their subscriptions share one CompositeDisposable cleared in onStop. When the view
 * is created, a legacy zip backup is also copied into the backup directory.
 */
package ru.prinoto.stickman.features.backup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bugsnag.android.Bugsnag;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.analytics2.Analytics2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.utils.DialogUtils;

public class BackupProgressFragment extends Fragment {

    public static final String TAG = "backupProgressFrag";

    /**
     * Fixed name for the relocated legacy backup; if this file exists, relocation is skipped.
     */
    private static final String OLD_BACKUP_COPY = "BACKUP_0.backup";
    /**
     * Bound in onViewCreated; the backup and restore callbacks write to it and assume the view
     * exists.
     */
    private TextView mProgressInfo;

    /**
     * Cleared in onStop, which disposes any running backup or restore so its callbacks stop
     * touching the view.
     */
    private CompositeDisposable mCompositeDisp = new CompositeDisposable();

    /**
     * Starts the make flow, using the external storage root as the directory to scan and save
     * into.
     */
    private void onMakeBackupClicked(View v) {
        File dir = Environment.getExternalStorageDirectory();
        askForMakeConfirmation(requireActivity(), dir);
    }

    /**
     * Each archived file arrives at the observer. onNext updates the counts and the progress text.
     * onComplete shows either a nothing-to-backup toast or the success dialog, and in both cases
     * posts OnBackupCreatedEvent. Failures thrown synchronously by doArchiveBackup are handled by
     * the catch blocks below.
     */
    private void makeBackup(final File destArch) {
        final LocalBackup.BackupInfo info = new LocalBackup.BackupInfo();
        info.name = destArch.getName();
        DisposableObserver<File> pr = new DisposableObserver<File>() {
            @Override
            public void onNext(File t) {
                Log.d(TAG, "Archiving " + t.getName());
                // count archived files by extension
                if (t.getName().endsWith(".atb")) {
                    info.bgs += 1;
                } else if (t.getName().endsWith(".ati")) {
                    info.items += 1;
                } else if (t.getName().endsWith(".ats")) {
                    info.scenes += 1;
                }
                mProgressInfo.setText(readableBackupInfo(info));

            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(requireActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                Bugsnag.notify(e);
                Log.d(TAG, "making backup", e);
                mProgressInfo.setVisibility(View.GONE);
            }

            @Override
            public void onComplete() {

                // An archive with no counted files is reported as nothing to back up, yet the
                // completion event is still posted.
                if (info.isEmpty()) {
                    Toast.makeText(requireActivity(), R.string.nothing_to_backup, Toast.LENGTH_LONG).show();
                } else {
                    info.name = destArch.getName();
                    showSuccessDialog(requireActivity(), info, OPERATION.MAKE);
                    Log.d(TAG, "success " + info.toString());
                }
                mProgressInfo.setVisibility(View.GONE);
                // notify to refresh the list
                EventBus.getDefault().post(new OnBackupCreatedEvent());
            }
        };
        try {
            mProgressInfo.setText("");
            mProgressInfo.setVisibility(View.VISIBLE);
            // Registered before the archiving starts, so onStop can dispose the observer while
            // work is still running.
            mCompositeDisp.add(pr);
            LocalBackup.doArchiveBackup(destArch, true, pr);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(requireActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            Bugsnag.notify(e);
            mProgressInfo.setVisibility(View.GONE);
        } catch (LocalBackup.TooFrequentException e) {
            e.printStackTrace();
            Toast.makeText(requireActivity(), "File system is busy. Wait a minute", Toast.LENGTH_LONG).show();
            mProgressInfo.setVisibility(View.GONE);
        }
    }

    private enum OPERATION {
        MAKE(), RESTORE()
    }

    /**
     * Fills the localized template with the counts in the order scenes, items, bgs, which is how
     * the resource's placeholders are filled.
     */
    private static String readableBackupInfo(LocalBackup.BackupInfo mInfo) {
        return String.format(
                Locale.getDefault(),
                StickmanApp.sInstance.getString(R.string.backup_info_readable),
                mInfo.scenes, mInfo.items, mInfo.bgs);
    }

    /**
     * On a one-off background thread, copies the first zip listed in the util directory to
     * BACKUP_0.backup in the backup directory, unless that copy already exists. A null listing,
     * such as for a missing directory, counts as nothing to move.
     */
    private void relocateOldBackupIfNeeded() {
        /* relocate old backup from utils dir, if necessary */
        File[] listFiles = new File(StickmanApp.EXTERNAL_UTIL).listFiles((dir, name) -> name.endsWith(".zip"));
        if (listFiles == null || listFiles.length == 0) {
            return;
        }

        File copyTo = new File(StickmanApp.BACKUP_SAVED_DIR, OLD_BACKUP_COPY);
        if (copyTo.exists()) {
            return;
        }
        // destination does not exist
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // On success it posts OnBackupCreatedEvent so a backup list can show the moved file;
        // failures are only logged.
        executor.submit(() -> {
            try {
                FileUtils.copyFile(listFiles[0], copyTo, false);
                EventBus.getDefault().post(new OnBackupCreatedEvent());
                Log.d(TAG, "Relocated old backup");
            } catch (IOException e) {
                Log.e(TAG, "backup", e);
                e.printStackTrace();
            }
        });
        // shutdown lets the submitted copy finish and then releases the executor's thread.
        executor.shutdown();
    }

    /**
     * Restores from the given file on io and feeds progress back on the main thread. Each emission
     * is a running BackupInfo that is both displayed and copied into info, so onComplete sees the
     * last totals.
     */
    private void restoreLocalBackup(File backup) {
        final LocalBackup.BackupInfo info = new LocalBackup.BackupInfo();
        // Captured once so the callbacks below use this reference instead of calling
        // requireActivity, which throws after the fragment detaches.
        FragmentActivity activity = requireActivity();
        Consumer<LocalBackup.BackupInfo> infoProcessor = new Consumer<LocalBackup.BackupInfo>() {
            @Override
            public void accept(LocalBackup.BackupInfo mInfo) throws Exception {
                Log.d(TAG, "accept: " + mInfo.toString());
                mProgressInfo.setText(readableBackupInfo(mInfo));
                info.set(mInfo);
            }
        };

        Consumer<Throwable> errProcessor = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable err) throws Exception {
                Log.e(TAG, "backup error ", err);
                // The error dialog's action finishes the activity.
                DialogUtils.showGeneralErrorDialog(activity, activity.getString(R.string.error_unknown), null, activity::finish, true);
                Analytics2.event("backup_restore_local_fail");
                Bugsnag.notify(err);
                mProgressInfo.setVisibility(View.GONE);
            }
        };

        Action onCompleteProcessor = new Action() {
            @Override
            public void run() throws Exception {
                // On success, the name is taken from the backup file, a local "action_saved"
                // broadcast is sent, and the manifest is asked to reload.
                if (info.isEmpty()) {
                    Toast.makeText(activity, R.string.nothing_to_restore, Toast.LENGTH_LONG).show();
                } else {
                    info.name = backup.getName();
                    showSuccessDialog(activity, info, OPERATION.RESTORE);
                    Analytics2.event("backup_restore_local_success", true);
                    // notify client about restore
                    Intent intent = new Intent("action_saved");
                    LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(intent);
                    Manifest.getInstance().requestReload();
                }
                mProgressInfo.setVisibility(View.GONE);
            }
        };

        mProgressInfo.setVisibility(View.VISIBLE);
        mProgressInfo.setText("");
        Disposable disp = LocalBackup.restoreBackupTask(backup)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(infoProcessor, errProcessor, onCompleteProcessor);
        mCompositeDisp.add(disp);
    }

    /**
     * The message is the made or restored template with the archive name, then a newline and the
     * counts. Dismissing the dialog in any way finishes the activity.
     */
    private void showSuccessDialog(Activity activity, LocalBackup.BackupInfo info,
                                          OPERATION check) {
        String msgBase;
        if (check == OPERATION.MAKE) {
            msgBase = String.format(activity.getString(R.string.backup_dialog_msg_made), info.name);
        } else {
            msgBase = String.format(activity.getString(R.string.backup_dialog_msg_restored), info.name);
        }

        msgBase += "\n";

        msgBase += readableBackupInfo(info);

        new MaterialDialog.Builder(activity).title(R.string.success)
                .content(msgBase)
                .canceledOnTouchOutside(false)
                .backgroundColor(activity.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(activity.getResources().getColor(R.color.bright_blue))
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> dialog.dismiss())
                .dismissListener(dialog -> activity.finish())
                .show();
    }

    /**
     * Scans saveDir for names matching BACKUP_<n>.backup, keeps the largest n in max (which starts
     * at 1), and proposes n + 1. For example, files BACKUP_3 and BACKUP_7 give BACKUP_8.backup,
     * and a directory with no matches gives BACKUP_2.backup. The filter matters only for its side
     * effect on max; the listing it returns is discarded.
     */
    public void askForMakeConfirmation(Activity ctx, File saveDir) {
        Pattern r = Pattern.compile("BACKUP_([0-9]+).backup");
        // find max backup version to create a name for a new backup
        AtomicInteger max = new AtomicInteger(1);
        saveDir.list((dir, name) -> {
            Matcher matcher = r.matcher(name);
            if (matcher.find()) {
                int v = Integer.parseInt(matcher.group(1));
                if (v > max.get()) {
                    max.set(v);
                }
            }

            return matcher.find();
        });

        String dest = String.format(Locale.getDefault(),"BACKUP_%d.backup", max.incrementAndGet());
        File destArch = new File(saveDir, dest);

        String msg = String.format(Locale.getDefault(), ctx.getString(R.string.backup_confirm_save), dest);
        // Confirming starts makeBackup, and cancelling the dialog finishes the activity.
        new MaterialDialog.Builder(ctx).title(R.string.backup).content(msg)
                .backgroundColor(ctx.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .contentColor(Color.WHITE)
                .positiveColor(ctx.getResources().getColor(R.color.bright_green))
                .positiveText(android.R.string.yes)
                .onPositive((dialog, which) -> makeBackup(destArch))
                .show().setOnCancelListener(dialog -> ctx.finish());
    }

    /**
     * Confirming calls restoreLocalBackup, and cancelling leaves the activity open, since no
     * cancel listener is set.
     */
    public void askForRestoreConfirmation(Activity ctx, File restoreTarget) {
        String msg = String.format(Locale.getDefault(), ctx.getString(R.string.backup_confirm_restore), restoreTarget.getName());
        new MaterialDialog.Builder(ctx).title(R.string.backup).content(msg)
                .backgroundColor(ctx.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .contentColor(Color.WHITE)
                .positiveColor(ctx.getResources().getColor(R.color.bright_green))
                .positiveText(android.R.string.yes)
                .onPositive((dialog, which) -> restoreLocalBackup(restoreTarget))
                .show();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so no layout params from a container are applied to the root.
        return inflater.inflate(R.layout.backup_fragment, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the screen halts updates from an in-progress backup or restore.
        mCompositeDisp.clear();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Must run before any backup action, because makeBackup and restoreLocalBackup write to
        // mProgressInfo.
        mProgressInfo = (TextView) view.findViewById(R.id.backup_progress);

        Button bckDebug = (Button) view.findViewById(R.id.backup_debug);
        bckDebug.setVisibility(View.GONE);
        // Relocation is attempted every time the view is created and returns early once
        // BACKUP_0.backup exists.
        relocateOldBackupIfNeeded();
    }
}
