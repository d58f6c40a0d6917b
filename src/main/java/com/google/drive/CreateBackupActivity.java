/*
 * Builds a backup archive on a background thread as soon as the screen opens, then either confirms
 * the local file or, when cloud upload is requested, signs in to Drive and uploads the archive.
 * For an upload, the flow runs onCreate, then createLocalBackupTask, then signIn, then
 * onDriveClientReady, then cloudBackup. cloudBackup finds or creates a root folder titled
 * FOLDER_NAME and writes the archive into it as a new file. mLocalBackup is the shared state: the
 * local task sets it before signIn runs, and the upload and sign-in failure callbacks read it. The
 * MaterialDialog screens finish the activity when they are dismissed, and a change listener on the
 * uploaded file posts the notification and records analytics.
 */
package com.google.drive;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.widget.DataBufferAdapter;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.inject.internal.Preconditions;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.analytics2.Analytics2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.prinoto.stickman.backup.Backup;
import ru.prinoto.stickman.backup.Backup.BackupInfo;
import ru.prinoto.stickman.backup.Backup.NothingToBackupException;
import ru.prinoto.stickman.backup.Backup.TooFrequentException;
import ru.prinoto.stickman.utils.Crash;
import ru.prinoto.stickman.utils.DialogUtils;

public class CreateBackupActivity extends BaseDriveActivity  {


    /**
     * Result adapter.
     */
    private DataBufferAdapter<Metadata> mResultsAdapter;

    /**
     * Title of the Drive folder that is searched for, and created in the root folder when none is
     * found.
     */
    public static final String FOLDER_NAME = "DC2_BACKUP";
    public static final String EXTRA_USE_CLOUD = "use_cloud";
    public static final String EXTRA_SINGLE_LOCAL_BACKUP = "single_local_only";
    private static final String TAG = "stickman.backup";
    /**
     * MIME type set on each uploaded backup file.
     */
    public static final String BACKUP_MIME = "application/vnd.lansatro.backup";
    /**
     * Fixed archive name used when a single local backup is requested, so every such run passes
     * the same name to Backup.archiveBackup.
     */
    static final String SINGLE_LOCAL_BACKUP_FNAME = "BACKUP.zip";

    /**
     * Result of the local archive step: first holds its info, including the name shown in dialogs
     * and used as the Drive title, and second is the file read for upload.
     */
    private Pair<BackupInfo, File> mLocalBackup;
    private ProgressBar mProgress;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.empty_progress);

        mProgress = (ProgressBar) findViewById(R.id.progress);

        boolean toCloud = getIntent().getBooleanExtra(EXTRA_USE_CLOUD, false);
        boolean singleBackup = getIntent().getBooleanExtra(EXTRA_SINGLE_LOCAL_BACKUP, false);
        // A null name makes createLocalBackupTask generate one through makeFilename.
        final Task<Pair<BackupInfo, File>> localBackupTask = createLocalBackupTask(singleBackup ? SINGLE_LOCAL_BACKUP_FNAME : null);
        // Listeners registered with the activity are activity-scoped, so they are tied to this
        // screen's lifecycle.
        localBackupTask.addOnSuccessListener(this, result -> {
            mLocalBackup = result;
            // A single local backup wins over the cloud flag. With toCloud true and singleBackup
            // false, sign-in starts; with both true, only the local dialog is shown.
            if (!singleBackup && toCloud) {
                signIn();
            } else {
                showLocalSuccessDialog(result.first.name);
            }
        }).addOnFailureListener(this, e -> {
            final String msg;
            // Expected backup refusals get short messages, while any other failure is printed,
            // reported through Crash and shown as the generic error string.
            if (e instanceof TooFrequentException) {
                msg = "File is still waiting to be uploaded";
            } else if (e instanceof NothingToBackupException) {
                msg = "Nothing to backup";
            } else {
                e.printStackTrace();
                Crash.report(e);
                msg = getString(R.string.error_unknown);
            }
            showGeneralErrorDialog(msg);
        });

    }

    private void showLocalSuccessDialog(String outputFile) {
        mProgress.setVisibility(View.GONE);
        // The format receives the archive name and a fixed display folder.
        String path = String.format(getString(R.string.backup_dialog_msg_local), outputFile, "AnimatingTouch/util");
        // Outside taps cannot close the dialog, and any dismissal, including pressing OK, finishes
        // the activity.
        new MaterialDialog.Builder(this)
                .title(R.string.backup_dialog_title_local)
                .content(path)
                .canceledOnTouchOutside(false)
                .backgroundColor(getResources().getColor(com.lansatro.newvp.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(getResources().getColor(com.lansatro.newvp.R.color.bright_blue))
                .positiveText(android.R.string.ok)
                .onPositive(((dialog, which) -> dialog.dismiss()))
                .dismissListener(dialog -> finish())
                .show();
    }

    @Override
    protected void onDriveClientReady() {
        // A fresh adapter is created each time the client becomes ready, so the folder query's
        // results are counted from zero.
        mResultsAdapter = new ResultsAdapter(this);
        cloudBackup();
    }

    @Override
    protected void onSignInError() {
        // The local archive already exists at this point, so its name is still reported along with
        // the failure reason.
        showCloudDialog(mLocalBackup.first.name, false, "Sign in failed");
        Analytics2.event("backup_create_cloud_fail_SIGNIN");
    }

    @Override
    protected void onUserCancel() {
        showCloudDialog(mLocalBackup.first.name, false, "Sign in failed");
        Analytics2.event("backup_create_cloud_fail_CANCEL");
    }

    /**
     * Check if backup dir exists, create one if needed
     */
    @NonNull
    private Task<DriveFolder> createDirIfNeededTask() {
        Log.d(TAG, "createDirIfNeededTask");
        // Matches only folders whose title equals FOLDER_NAME.
        Query isFolderAndBackup = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, DriveFolder.MIME_TYPE))
                .addFilter(Filters.eq(SearchableField.TITLE, FOLDER_NAME))
                .build();

        return getDriveResourceClient().query(isFolderAndBackup).continueWithTask(task -> {
            // Query results are appended to the adapter, and getCount then reflects them.
            mResultsAdapter.append(task.getResult());
            for (int i = 0; i< mResultsAdapter.getCount(); i++) {
                Log.e(TAG, "+"+mResultsAdapter.getItem(i).getTitle());
            }
            // When several matching folders exist, the first result is used; for example, with two
            // matches, item 0 becomes the upload target.
            if (mResultsAdapter.getCount() > 0) {
                Log.e(TAG, "Backup folder exists already");
                final DriveFolder folder = mResultsAdapter.getItem(0).getDriveId().asDriveFolder();
                // Wraps the existing folder in a task so both branches return Task<DriveFolder> to
                // the continuation.
                return Tasks.<DriveFolder>call(() -> folder);
            } else {
                Log.e(TAG, "Backup folder not found. Creating one..");
                return doCreateDriveFolderTask();
            }
        });
    }

    /**
     * Creates the backup folder in the Drive root folder
     */
    @NonNull
    private Task<DriveFolder> doCreateDriveFolderTask() {
        Log.d(TAG, "doCreateDriveFolderTask");
        // Looks up the root folder first, then creates a folder there with FOLDER_NAME as its
        // title and the folder MIME type.
        return getDriveResourceClient()
                .getRootFolder()
                .continueWithTask(task -> {
                    DriveFolder parentFolder = task.getResult();

                    // Create the initial metadata - MIME type and title.
                    MetadataChangeSet changeSet =
                            new MetadataChangeSet.Builder()
                                    .setTitle(FOLDER_NAME)
                                    .setMimeType(DriveFolder.MIME_TYPE)
                                    .build();
                    // Create a folder in the root folder
                    return getDriveResourceClient().createFolder(parentFolder, changeSet);
                })
                .addOnSuccessListener(this, driveFolder -> Log.e(TAG, "create dir task was successful"))
                .addOnFailureListener(this, e -> {
                    // The failure is only logged here; the returned task still fails, which fails
                    // the whenAll step in cloudBackup.
                    Log.e(TAG, "create dir task failed");
                    e.printStackTrace();
                });
    }

    public static final String DISPLAY_PATH = "AnimatingTouch/util/";

    private Task<Pair<BackupInfo, File>> createLocalBackupTask(String fname) {
        Log.d(TAG, "createLocalBackupTask");
        // A new single-thread executor is used for each call. shutdown right after submission
        // still lets the submitted job run, and then the thread ends.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Task<Pair<BackupInfo, File>> task = Tasks.call(executor, () -> {
            final String outFileName;
            boolean isUserName;
            // An empty or null name leads to a generated file name with isUserName true. A given
            // name, such as SINGLE_LOCAL_BACKUP_FNAME, is used as is with isUserName false.
            if (TextUtils.isEmpty(fname)) {
                outFileName = makeFilename();
                isUserName = true;
            } else {
                outFileName = fname;
                isUserName = false;
            }


            Log.d(TAG, "Creating local file: " + outFileName);
            Pair<BackupInfo, File> backupResult = Backup.archiveBackup(outFileName, isUserName);
            Log.d(TAG, "" + outFileName + " been created. " + backupResult.first.toString());

            // Analytics are recorded only after archiveBackup returns; any exception it throws
            // skips them and fails the task instead.
            Analytics2.userData().addLocalBackupCreated();
            Analytics2.event("backup_create_local_success", true);

            return backupResult;
        });
        executor.shutdown();
        return task;
    }


    private void cloudBackup() {
        // The folder lookup and the empty-contents creation are started together and joined below.
        final Task<DriveFolder> createDirTask = createDirIfNeededTask();
        final Task<DriveContents> createContentsTask = getDriveResourceClient().createContents();

        // The continuation runs even if either task failed. In that case getResult on the failed
        // task throws, and the error reaches the failure listener below.
        Tasks.whenAll(createContentsTask, createDirTask).continueWithTask(task -> {
            // mLocalBackup is set by the local task's success listener before signIn, which is
            // what leads to this point.
            Preconditions.checkArgument(mLocalBackup != null);
            Log.e(TAG, "Sending " + mLocalBackup.first.name + " to Drive");
            DriveFolder parent = createDirTask.getResult();
            DriveContents contents = createContentsTask.getResult();
            OutputStream outputStream = contents.getOutputStream();

            // Copies the whole archive file into the new Drive contents; try-with-resources closes
            // the input stream.
            try (InputStream originStream = new FileInputStream(mLocalBackup.second)) {
                IOUtils.copy(originStream, outputStream);
            }

            MetadataChangeSet changeSet =
                    new MetadataChangeSet.Builder()
                            .setTitle(mLocalBackup.first.name)
                            .setMimeType(BACKUP_MIME)
                            .build();

            // The Drive file takes the archive's name as its title and BACKUP_MIME as its type.
            return getDriveResourceClient().createFile(parent, changeSet, contents);
        }).addOnSuccessListener(this, file -> {
            Log.e(TAG, "SUCCESS");
            // The notification and cloud-success analytics come from the change listener, not from
            // this success callback.
            setupOnUploadListener(file);

            showCloudDialog(mLocalBackup.first.name, true, null);
        }).addOnFailureListener(this, e -> {
            final String msg;
            // Known backup exceptions get specific messages, and anything else is printed and
            // counted as a cloud failure event.
            if (e instanceof NothingToBackupException) {
                msg = "Nothing to backup";
            } else if (e instanceof TooFrequentException) {
                msg = "Please try once again in a minute";
            } else {
                msg = "Some error happened..";
                Analytics2.event("backup_create_cloud_fail");
                e.printStackTrace();
            }
            Log.e(TAG, msg);
            showGeneralErrorDialog(msg);
        });
    }

    private void setupOnUploadListener(DriveFile file) {
        // Runs for each change event delivered for the uploaded file, and every run posts the
        // notification and records analytics again.
        getDriveResourceClient().addChangeListener(file, change -> {
            Log.e(TAG, "GDrive sync at " + System.currentTimeMillis() + " - " + file.getDriveId().encodeToString());
            Backup.showBackupNotification(file.getDriveId().getResourceId());

            Analytics2.userData().addCloudBackupCreated();
            Analytics2.event("backup_create_cloud_success", true);
        });
    }

    /**
     * Hides the progress bar and passes a runnable to DialogUtils that finishes the activity.
     */
    private void showGeneralErrorDialog(String errorDetails) {
        mProgress.setVisibility(View.GONE);
        final Runnable justFinish = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };

        DialogUtils.showGeneralErrorDialog(this, errorDetails, null, justFinish, true);

    }

    private void showCloudDialog(String backupFileName, boolean isSuccess, String reasonMsg) {
        mProgress.setVisibility(View.GONE);
        final int title = isSuccess ? R.string.backup_dialog_title_uploading_success :
                R.string.backup_dialog_title_uploading_fail;
        // The text always starts with the local file message and a newline. Success adds the
        // uploading message, and failure adds reasonMsg only when it is non-empty; for example, a
        // failure with "Sign in failed" shows the local message followed by that line.
        String path = String.format(getString(R.string.backup_dialog_msg_local), backupFileName, "AnimatingTouch/util") + "\n";
        if (isSuccess) {
            path += getString(R.string.backup_dialog_msg_uploading);
        } else {
            if (!TextUtils.isEmpty(reasonMsg)) {
                path += reasonMsg;
            }
        }
        new MaterialDialog.Builder(this)
                .title(title)
                .content(path)
                .iconRes(isSuccess ? R.drawable.drive_icon_big : android.R.drawable.stat_notify_error)
                .canceledOnTouchOutside(false)
                .backgroundColor(getResources().getColor(com.lansatro.newvp.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(getResources().getColor(isSuccess ? com.lansatro.newvp.R.color.bright_blue : com.lansatro.newvp.R.color.red))
                .positiveText(android.R.string.ok)
                .onPositive(((dialog, which) -> dialog.dismiss()))
                .dismissListener(dialog -> finish())
                .show();
    }

    /**
     * Builds the name as minutes-since-epoch modulo 10000, then the date in parentheses, then
     * ".backup". For example, 600,000 ms gives 10 minutes, so the name is "10(" + date +
     * ").backup"; 600,060,000 ms gives 10001 minutes, which wraps to 1.
     */
    private String makeFilename() {
        final Context ctx = this;
        GregorianCalendar cal = new GregorianCalendar();
        long epoch = cal.getTimeInMillis();

        String dateTime = DateUtils.formatDateTime(ctx, epoch, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        // Spaces in the localized date become underscores and commas are removed, so the date
        // piece contains neither.
        dateTime = dateTime.replace(" ", "_").replace(",", "");

        long millis = System.currentTimeMillis();
        // Dividing by 60000 turns milliseconds into whole minutes, and % 10000 keeps the prefix to
        // at most four digits.
        long tm = (millis / 60000) % 10000;
        return String.format(Locale.getDefault(), "%1$d(%2$s)%3$s", tm, dateTime, ".backup");
    }
}
