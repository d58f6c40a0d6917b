/*
 * Starts a fresh backup whenever this activity opens. It shows a bare status text and clears old
 * ".backup" files, plus the files matched by NameFilter, from the backup directory. It then names
 * a new file from a stored counter and hands it to BackupWriter together with a BackupCallback,
 * which is first registered in progressTracker. If the write cannot start, the status text is
 * hidden again, and a BackupException also shows a toast.
 */
package ru.prinoto.stickman.features.backup;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lansatro.animation2.R;

import filters.NameFilter;

import backups.BackupCallback;

import java.io.File;
import java.io.IOException;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.BaseActivity;

import io.reactivex.disposables.CompositeDisposable;

import appcore.AppContext;

public class ShareBackupActivity extends BaseActivity {
    public static final int NO_FLAGS = 0;
    public TextView statusView;
    public final CompositeDisposable progressTracker = new CompositeDisposable();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status text is the entire content view, so hiding it leaves the screen blank.
        statusView = new TextView(this);
        setContentView(statusView);

        File d = new File(StickmanApp.backupDirPath);
        if (d.exists() && d.isDirectory()) {
            File[] files = d.listFiles();

            // listFiles returns null on an I/O error, so the loop runs only on a real listing.
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.getName().endsWith(".backup")) {
                        file.delete();
                    }
                }
            }
        }

        // This step runs even when the directory check above failed; listFiles then returns null
        // and the null check skips the deletes.
        File[] zips = d.listFiles(new NameFilter(9));
        if (zips != null) {
            for (File f : zips) {
                f.delete();
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.context);
        // The new number is the stored value plus one, so with nothing stored the first file gets
        // 1, and a stored 4 gives 5.
        int bcounter = prefs.getInt("backup_counter", 0) + 1;
        prefs.edit().putInt("backup_counter", bcounter).apply();

        File out = new File(StickmanApp.backupDirPath, "BACKUP_" + bcounter + ".backup");

        final LocalBackup.BackupInfo info = new LocalBackup.BackupInfo();
        info.name = out.getName();

        BackupCallback backupCallback = new BackupCallback(this, info, out);
        try {
            statusView.setText("");
            statusView.setVisibility(View.VISIBLE);

            // The callback is registered before the write is started, so it is already tracked by
            // the time writeBackup runs.
            progressTracker.add(backupCallback);
            // The "simulate_failure" intent extra, default false, is passed straight to the
            // writer.
            LocalBackup.doArchiveBackup(out, getIntent().getBooleanExtra("simulate_failure", false), backupCallback);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            statusView.setVisibility(View.GONE);
        } catch (LocalBackup.TooFrequentException e) {
            e.printStackTrace();
            Toast.makeText(this, "File system is busy. Wait a minute", Toast.LENGTH_LONG).show();
            statusView.setVisibility(View.GONE);
        }
    }


}
