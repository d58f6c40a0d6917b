/*
 * Receives each file written into a backup, tallies scenes, items and backgrounds into the shared
 * BackupInfo, and shows the running counts. On completion it hides the status, then either reports
 * an empty backup or offers the archive through a share chooser. On error it logs and shows a
 * toast. The activity finishes in both cases.
 */
package backups;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lansatro.animation2.R;

import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.util.Locale;

import ru.prinoto.stickman.features.backup.LocalBackup;
import ru.prinoto.stickman.features.backup.ShareBackupActivity;

/**
 * Follows the writing of a backup for ShareBackupActivity: counts the archived files by kind in
 * the status text, then offers the finished backup file to other apps and closes the screen.
 */
public class BackupCallback extends DisposableObserver<File> {

    private static final String TAG = "stickman.backup";

    private final ShareBackupActivity mActivity;
    private final LocalBackup.BackupInfo mInfo;
    private final File mOut;

    public BackupCallback(ShareBackupActivity activity, LocalBackup.BackupInfo info, File out) {
        mActivity = activity;
        mInfo = info;
        mOut = out;
    }

    @Override
    public void onNext(File file) {
        String name = file.getName();
        // The kind comes from the extension: .ats counts as a scene, .ati as an item, and .zip or
        // .atb as a background; other names change no count.
        if (name.endsWith(".ats")) {
            mInfo.scenes += 1;
        } else if (name.endsWith(".ati")) {
            mInfo.items += 1;
        } else if (name.endsWith(".zip") || name.endsWith(".atb")) {
            mInfo.bgs += 1;
        }
        mActivity.statusView.setText(String.format(Locale.getDefault(),
                mActivity.getString(R.string.backup_info_readable),
                mInfo.scenes, mInfo.items, mInfo.bgs));
    }

    @Override
    public void onError(Throwable e) {
        Log.e(TAG, "share backup", e);
        Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
        mActivity.statusView.setVisibility(View.GONE);
        mActivity.finish();
    }

    @Override
    public void onComplete() {
        mActivity.statusView.setVisibility(View.GONE);
        // An archive in which nothing was counted is not offered for sharing.
        if (mInfo.isEmpty()) {
            Toast.makeText(mActivity, R.string.nothing_to_backup, Toast.LENGTH_LONG).show();
        } else {
            // The archive is shared through the app's FileProvider authority as a content URI, and
            // the flag below grants the receiving app read permission for it.
            Uri uri = FileProvider.getUriForFile(mActivity, "com.lansatro.animation2.fileprovider", mOut);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/zip");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_SUBJECT, mOut.getName());
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mActivity.startActivity(Intent.createChooser(send, mActivity.getString(R.string.backup)));
        }
        mActivity.finish();
    }
}
