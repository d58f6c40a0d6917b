/*
 * Downloads one file from Firebase Storage into the app's local save directory when started with
 * ACTION_DOWNLOAD and a storage path, and reports progress and the outcome as in-app local
 * broadcasts. onCreate takes the storage root, onStartCommand passes the path to downloadFromPath,
 * and that method calls taskStarted, streams the bytes to disk, then calls taskCompleted from its
 * success or failure listener. Receivers register with getIntentFilter to get the progress,
 * completed and error actions.
 */
package ru.prinoto.stickman.remotedb;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.expansion.downloader.Helpers;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StreamDownloadTask;
import com.lansatro.commons.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FirebaseDlService extends MyBaseTaskService {

    private static final String TAG = "Storage#DownloadService";

    /**
     * Actions
     */
    public static final String ACTION_DOWNLOAD = "action_download";
    /**
     * Completion actions chosen by broadcastDownloadFinished; both carry the local path and the
     * byte count extras.
     */
    public static final String DOWNLOAD_COMPLETED = "download_completed";
    public static final String DOWNLOAD_ERROR = "download_error";

    /**
     * Progress action; its extra is a percentage string such as "42%".
     */
    public static final String DOWNLOAD_PROGRESS = "firebase.downloading";
    public static final String DOWNLOAD_PROGRESS_EXTRA = "firebase.downloading.extra";

    /**
     * Extras
     */
    public static final String EXTRA_DOWNLOAD_PATH = "extra_download_path";
    /**
     * Holds the total byte count on success, or -1 on failure.
     */
    public static final String EXTRA_BYTES_DOWNLOADED = "extra_bytes_downloaded";

    /**
     * Storage root set in onCreate; every download path is resolved as a child of it.
     */
    private StorageReference mStorageRef;

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before onStartCommand, so the reference is ready before any download
        // begins.
        mStorageRef = FirebaseStorage.getInstance().getReference();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand:" + intent + ":" + startId);
        // Intents with any other action start nothing but still get the redeliver return value.
        if (ACTION_DOWNLOAD.equals(intent.getAction())) {
            String downloadPath = intent.getStringExtra(EXTRA_DOWNLOAD_PATH);

            // Download from the downloadPath
            downloadFromPath(downloadPath);
        }

        // If the process is killed, the system restarts the service and redelivers this intent, so
        // the download runs again from the beginning.
        return START_REDELIVER_INTENT;
    }

    private void downloadFromPath(final String filePath) {
        Log.d(TAG, "downloadFromPath:" + filePath);

        // Mark task started
        taskStarted();

        // Every "obbs/" is removed, not only a leading one; for example "obbs/main.obb" becomes
        // "main.obb".
        final String fileName = filePath.replace("obbs/", "");

        File dirs = new File((Helpers.getSaveFilePath(this)));
        // Creates the save directory before the file is opened; the result is ignored because the
        // directory may already exist.
        dirs.mkdirs();

        final File outputFile = new File(Helpers.generateSaveFileName(getApplicationContext(), fileName));

        mStorageRef.child(filePath)
                .getStream(new StreamDownloadTask.StreamProcessor() {
            @Override
            public void doInBackground(StreamDownloadTask.TaskSnapshot snapshot, InputStream stream) throws IOException {

                // Total size of the object, used as the divisor for the percentage.
                long totalBytes = snapshot.getTotalByteCount();

                byte[] buffer = new byte[1024];
                int read;
                long tmp = 0;

                // Returns false when the file already exists; the isFile check below covers both
                // cases.
                outputFile.createNewFile();

                if (!outputFile.isFile()) {
                    Toast.makeText(FirebaseDlService.this, "File error", Toast.LENGTH_LONG).show();
                    return;
                }

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(outputFile);

                    while ((read = stream.read(buffer)) != -1) {
                        tmp += read;

                        fos.write(buffer, 0, read);

                        // One broadcast goes out for each chunk of up to 1024 bytes; for example,
                        // 512 of 2048 bytes gives (int)(0.25 * 100) = "25%".
                        Intent intent = new Intent(DOWNLOAD_PROGRESS);
                        intent.putExtra(DOWNLOAD_PROGRESS_EXTRA,
                                ((int) ((float) tmp / (float) (totalBytes) * 100)) + "%"
                        );
                        LocalBroadcastManager.getInstance(FirebaseDlService.this).sendBroadcast(intent);
                    }
                } finally {
                    // The file stream is closed even if a write throws; the exception still leaves
                    // this method.
                    IOUtils.closeQuietly(fos);
                }

                stream.close();
            }
        }).addOnSuccessListener(new OnSuccessListener<StreamDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(StreamDownloadTask.TaskSnapshot taskSnapshot) {
                // Runs after the stream processor returns, so the file is fully written when
                // success is broadcast.
                Log.d(TAG, "download:SUCCESS");

                // Send success broadcast with number of bytes downloaded
                broadcastDownloadFinished(outputFile.getAbsolutePath(), taskSnapshot.getTotalByteCount());

                // Mark task completed
                taskCompleted();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.w(TAG, "download:FAILURE", exception);

                // Send failure broadcast
                broadcastDownloadFinished(outputFile.getAbsolutePath(), -1);

                // Mark task completed
                taskCompleted();
            }
        });
    }

    /**
     * Broadcast finished download (success or failure).
     * @return true if any receiver matched this broadcast.
     */
    private boolean broadcastDownloadFinished(String downloadPath, long bytesDownloaded) {
        // -1 is the only failure marker, so a zero-byte download still counts as success.
        boolean success = bytesDownloaded != -1;
        String action = success ? DOWNLOAD_COMPLETED : DOWNLOAD_ERROR;

        Intent broadcast = new Intent(action)
                .putExtra(EXTRA_DOWNLOAD_PATH, downloadPath)
                .putExtra(EXTRA_BYTES_DOWNLOADED, bytesDownloaded);
        return LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
    }

    /**
     * Hides the progress notification for a finished download.
     */
    private void showDownloadFinishedNotification(String downloadPath, int bytesDownloaded) {
        // Hide the progress notification
        dismissProgressNotification();

        // Make Intent to FirebaseDlActivity
        Intent intent = new Intent(this, FirebaseDlActivity.class)
                .putExtra(EXTRA_DOWNLOAD_PATH, downloadPath)
                .putExtra(EXTRA_BYTES_DOWNLOADED, bytesDownloaded)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    }

    /**
     * Lets a receiver subscribe to all three broadcast actions with one registration.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(DOWNLOAD_COMPLETED);
        filter.addAction(DOWNLOAD_ERROR);
        filter.addAction(DOWNLOAD_PROGRESS);

        return filter;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is driven only through start intents.
        return null;
    }

}
