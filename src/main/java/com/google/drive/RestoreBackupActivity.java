/*
 * Restores app backups from one of three sources: a fixed local zip, a Drive backup chosen from a
 * list, or a file picker this screen hands off to. onCreate picks the local-zip mode from
 * EXTRA_SINGLE_LOCAL_BACKUP; otherwise it shows the list layout, and onStart signs in to Drive
 * when EXTRA_USE_CLOUD is set. When the client is ready, queryFiles finds the folder titled
 * DC2_BACKUP and fills ResultsAdapter with its backup files; a tap asks to restore and a long
 * press asks to delete. A cloud restore copies the Drive file to a temp file on a background
 * thread, then hands it to restoreLocalBackup, whose success or error dialog finishes the
 * activity.
 */
package com.google.drive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.analytics2.Analytics2;
import com.lansatro.newvp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.backup.Backup;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.utils.DialogUtils;
import ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity;

public class RestoreBackupActivity extends BaseDriveActivity {

    private static final String TAG = "stickman.backup";


    /**
     * Holds the DC2_BACKUP folder's own metadata first, followed by the files inside it, so row 0
     * is the folder.
     */
    private ResultsAdapter mResultsAdapter;
    private ListView mListView;
    private View mEmptyView;

    /**
     * Boolean extra; when true, onStart calls signIn, which leads to the Drive listing.
     */
    public static final String EXTRA_USE_CLOUD = "use_cloud";
    /**
     * Boolean extra; when true, onCreate restores StickmanApp.EXTERNAL_UTIL/BACKUP.zip directly,
     * sets no layout, and skips the Drive sign-in.
     */
    public static final String EXTRA_SINGLE_LOCAL_BACKUP = "single_local_only";


    /**
     * Red warning dialog; it cannot be dismissed by touching outside, and only its positive button
     * deletes the file.
     */
    private void askForDeleteConfirmation(String title, final DriveFile df) {
        new MaterialDialog.Builder(this)
                .title(com.lansatro.animation2.R.string.delete)
                .content(String.format(getString(com.lansatro.animation2.R.string.restore_backup_delete), title))
                .iconRes(android.R.drawable.stat_sys_warning)
                .canceledOnTouchOutside(false)
                .backgroundColor(getResources().getColor(R.color.red))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(Color.WHITE)
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> deleteBackup(df))
                .show();
    }

    private void askForRestoreConfirmation(String title, final DriveFile df) {
        new MaterialDialog.Builder(this)
                .content(String.format(getString(com.lansatro.animation2.R.string.restore_backup_confirm), title))
                .canceledOnTouchOutside(false)
                .backgroundColor(getResources().getColor(R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(getResources().getColor(R.color.bright_blue))
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> downloadBackup(df))
                .show();
    }

    /**
     * The delete task is not awaited; recreate() rebuilds the activity with the same intent, so
     * onStart runs the cloud flow again and the list is rebuilt.
     */
    private void deleteBackup(DriveFile df) {
        Log.e(TAG, "deleting backup");
        getDriveResourceClient().delete(df);
        recreate();
    }

    private void downloadBackup(DriveFile df) {
        Log.e(TAG, "selected backup. dl..");
        // Hides the list while the download and restore run, so no second backup can be picked.
        toggleDriveList(false);
        // A new single-thread executor keeps the blocking stream copy off the main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Task<File> getDcb = getDriveResourceClient().openFile(df, DriveFile.MODE_READ_ONLY)
                .continueWith(executor, task -> {
                    DriveContents dc = task.getResult();

                    // clean up zip temp folder in case some trash is left behind
                    Backup.deleteTempFile();
                    // The temp file is recreated after the delete, so each download starts from an
                    // empty file.
                    File tempFile = Backup.ensureTempFile();
                    try {
                        FileOutputStream fos = new FileOutputStream(tempFile);
                        try {
                            // Copies the whole Drive stream into the temp file; the inner finally
                            // closes the output even if the copy throws.
                            IOUtils.copy(dc.getInputStream(), fos);
                        } finally {
                            fos.close();
                        }
                    } finally {
                        // Releases the read-only contents whether or not the copy succeeded.
                        getDriveResourceClient().discardContents(dc);
                    }

                    return tempFile;
                });
        // Bound to this activity's lifecycle; the error dialog is created with finishOnDismiss
        // set, so closing it ends the screen.
        getDcb.addOnFailureListener(this, e -> {
            e.printStackTrace();
            showGeneralErrorDialog(RestoreBackupActivity.this, getString(com.lansatro.animation2.R.string.error_unknown), null, true);
            Analytics2.event("backup_restore_cloud_fail");
        });

        // If the download failed, getResult throws here, so restoreLocalBackup is never called and
        // only the download error dialog appears.
        Task<Backup.BackupInfo> doRestore = getDcb.continueWithTask(task -> {
            return restoreLocalBackup(RestoreBackupActivity.this, task.getResult(), true);
        });
    }

    /**
     * Lists the backups in the backup folder.
     */
    private Task<MetadataBuffer> listFilesInFolder(DriveFolder DCF) {
        // Keeps children with the backup MIME type and drops any item titled DC2_BACKUP, the
        // folder's own name.
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/vnd.lansatro.backup"))
                .addFilter(Filters.not(Filters.eq(SearchableField.TITLE, "DC2_BACKUP")))
                .build();

        return getDriveResourceClient().queryChildren(DCF, query);
    }

    /**
     * Looks up the backup folder on Drive and lists the backups in it.
     */
    private void queryFiles() {
        // Matches folders titled DC2_BACKUP anywhere in the Drive the client can see.
        Query query = new Query.Builder()
                .addFilter(Filters.eq(
                        SearchableField.MIME_TYPE, DriveFolder.MIME_TYPE))
                .addFilter(Filters.eq(SearchableField.TITLE, "DC2_BACKUP"))
                .build();
        Task<MetadataBuffer> queryTask = getDriveResourceClient().query(query)
                .continueWithTask(task -> {
                    // The folder metadata goes into the adapter as well; ResultsAdapter draws
                    // folders as blank views, and the click listeners ignore them.
                    mResultsAdapter.append(task.getResult());
                    if (mResultsAdapter.getCount() > 0) {
                        Log.e(TAG, "Backup folder exists");
                        // When several folders match, only the first one's children are listed.
                        DriveId did = mResultsAdapter.getItem(0).getDriveId();
                        return listFilesInFolder(did.asDriveFolder());
                    } else {
                        Log.e(TAG, "Backup folder not found");
                        // A null result is how the success listener below learns that no folder
                        // exists and shows the empty view.
                        return Tasks.forResult(null);
                    }
                })
                .addOnSuccessListener(this, metadata -> {
                    if (metadata != null) {
                        mResultsAdapter.append(metadata);
                        for (Metadata m : metadata) {
                            Log.e("??", m.getDriveId().getResourceId() + " !");
                        }
                        // An existing folder always switches to the list, even when it holds no
                        // backup files.
                        mEmptyView.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyView.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.GONE);
                    }
                })
                .addOnFailureListener(this, e -> {
                    Toast.makeText(RestoreBackupActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Error retrieving files", e);
                    // Any query failure closes the screen after the toast.
                    finish();
                });
    }

    /**
     * Static so other activities can restore a local file too; isCloudBackup only chooses which
     * analytics event and counter are recorded.
     */
    public static Task<Backup.BackupInfo> restoreLocalBackup(final Activity activity, @NonNull File backupFile,
                                                      boolean isCloudBackup) {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Task<Backup.BackupInfo> doRestore = Tasks.call(executor, () -> {
            // Runs on the background executor: the backup is restored, then blockingGet waits
            // there for the custom pack reload to finish before returning.
            Backup.BackupInfo bi = Backup.restoreFromBackup(backupFile);
            Manifest.getInstance().requestReloadCustomPack().blockingGet();
            Intent intent = new Intent("action_saved");
            // Broadcasts "action_saved" app-wide after the reload has finished.
            LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(intent);
            return bi;
        });
        // Both listeners are scoped to the given activity, and both dialogs finish it when
        // dismissed.
        doRestore.addOnFailureListener(activity, e -> {
            e.printStackTrace();
            showGeneralErrorDialog(activity, activity.getString(com.lansatro.animation2.R.string.error_unknown), null, true);

            Analytics2.event(isCloudBackup ? "backup_restore_cloud_fail" : "backup_restore_local_fail");

        })
        .addOnSuccessListener(activity, bi -> {
            // The dialog shows the backup file's name, so a cloud restore shows the temp file's
            // name.
            showSuccessDialog(activity, backupFile.getName());
            if (isCloudBackup) {
                Analytics2.userData().addCloudBackupRestored();
                Analytics2.event("backup_restore_cloud_success", true);
            } else {
                Analytics2.userData().addLocalBackupRestored();
                Analytics2.event("backup_restore_local_success", true);
            }

        });
        return doRestore;
    }

    private static void showGeneralErrorDialog(Activity activity, String msg, @Nullable String title,
                                               boolean finishOnDismiss) {
        // Passes activity.finish() as the callback, together with the finishOnDismiss flag.
        DialogUtils.showGeneralErrorDialog(activity, msg, title, () -> activity.finish(), finishOnDismiss);
    }

    private static void showSuccessDialog(Activity activity, String backupName) {
        String msg;
        msg = backupName;
        // A file named exactly "temp_backup" is left out of the message, so the format string gets
        // an empty name.
        if ("temp_backup".equals(msg)) {
            msg = "";
        }

        msg = String.format(activity.getString(com.lansatro.animation2.R.string.backup_dialog_msg_restored), msg);

        new MaterialDialog.Builder(activity)
                .title(com.lansatro.animation2.R.string.success)
                .content(msg)
                .canceledOnTouchOutside(false)
                .backgroundColor(activity.getResources().getColor(R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(activity.getResources().getColor(R.color.bright_blue))
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> {
                    // Dismissing here triggers the dismiss listener below, so the OK button also
                    // finishes the activity.
                    dialog.dismiss();
                })
                .dismissListener(dialog -> activity.finish())
                .show();
    }

    /**
     * Shows or hides the label and the container of the Drive list together.
     */
    private void toggleDriveList(boolean show) {
        findViewById(com.lansatro.animation2.R.id.retrieve_backups_label).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(com.lansatro.animation2.R.id.retrieve_backups_cont).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean singleLocalZipBackupOnly = getIntent().getBooleanExtra(EXTRA_SINGLE_LOCAL_BACKUP, false);

        if (singleLocalZipBackupOnly) {
            File single = new File(StickmanApp.EXTERNAL_UTIL, "BACKUP.zip");
            if (!single.exists()) {
                // The message shows the fixed path "AnimatingTouch/util/BACKUP.zip" rather than
                // the full path of the file that was checked.
                String err = String.format(getString(com.lansatro.animation2.R.string.file_not_found),
                        "AnimatingTouch/util/" + single.getName());
                Log.e(TAG, err);
                showGeneralErrorDialog(this, err, null, true);
            } else {
                // The returned task is not kept; its dialogs end the activity when they close.
                restoreLocalBackup(RestoreBackupActivity.this, single, false);
            }
        } else {
            setContentView(com.lansatro.animation2.R.layout.list_of_backups);
            ((Button) findViewById(com.lansatro.animation2.R.id.find_backups_on_sd_card)).setOnClickListener(v -> {
                Intent intent = new Intent();
                intent.setClass(StickmanApp.sInstance, ExFilePickerActivity.class);
                intent.putExtra("file_type", "zip");
                intent.putExtra("extensions", new String[]{".zip", ".backup"});
                startActivity(intent);
                finish();
            });
        }
    }



    @Override
    protected void onDriveClientReady() {

        // Starts the Drive query and then sets up the views and listeners; the query's listeners
        // use the adapter and views set up below.
        queryFiles();
        toggleDriveList(true);
        mResultsAdapter = new ResultsAdapter(this);
        mListView = (ListView) findViewById(com.lansatro.animation2.R.id.retrieve_backups_list);
        mEmptyView = findViewById(com.lansatro.animation2.R.id.retrieve_backups_empty);
        mListView.setAdapter(mResultsAdapter);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            Metadata m = (Metadata) parent.getAdapter().getItem(position);
            // Taps on the folder row (row 0) do nothing; only files lead to a restore prompt.
            if (!m.isFolder()) {
                askForRestoreConfirmation(m.getTitle(), m.getDriveId().asDriveFile());
            }
        });
        mListView.setOnItemLongClickListener((parent, view, position, id) -> {
            Metadata m = (Metadata) parent.getAdapter().getItem(position);
            if (!m.isFolder()) {
                askForDeleteConfirmation(m.getTitle(), m.getDriveId().asDriveFile());
            }
            // Returning true consumes the long press, so no click event also fires for it.
            return true;
        });

        // An optional extra holding a Drive resource id; the row whose file has that id is tinted
        // green.
        String highLight = getIntent().getStringExtra("highlight");
        mResultsAdapter.mHightlight = highLight;
    }

    @Override
    protected void onSignInError() {
        toggleDriveList(false);
        // Records a sign-in failure and hides the list.
        Analytics2.event("backup_create_cloud_fail_SIGNIN");
    }

    @Override
    protected void onStart() {
        super.onStart();
        boolean singleLocalZipOnly = getIntent().getBooleanExtra(EXTRA_SINGLE_LOCAL_BACKUP, false);

        // In local-zip mode there is no Drive list, so sign-in is skipped even if EXTRA_USE_CLOUD
        // is set.
        if (!singleLocalZipOnly) {
            if (getIntent().getBooleanExtra(EXTRA_USE_CLOUD, false)) {
                signIn();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mResultsAdapter != null) {
            // Clears the metadata buffers held by the adapter when the screen stops; the null
            // check covers the cases where Drive never became ready.
            mResultsAdapter.clear();
        }
    }

    @Override
    protected void onUserCancel() {
        toggleDriveList(false);
        // Records a cancelled sign-in and hides the list.
        Analytics2.event("backup_create_cloud_fail_CANCEL");
    }
}
