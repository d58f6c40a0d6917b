/*
 * Debug screen for the OBB expansion flow. Its buttons run the check, delete downloaded files or
 * the stored mapping preference, and log the current state. init first asks whether the mapped OBB
 * file exists. If it does not, init launches ExpansionCheckingActivity; otherwise it starts
 * unpacking unless that version is already unpacked. Each step takes its version from
 * Helpers.checkOBBMapping. The unpacking-ready local broadcast, registered in onCreate and removed
 * in onDestroy, updates the title and shows a toast.
 */
package ru.prinoto.stickman.expansion;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.expansion.downloader.Helpers;
import com.lansatro.animation2.R;

import java.io.File;

import ru.prinoto.stickman.units.UnpackService;

public class QuickCheckerActivity extends Activity {

    /**
     * Turns on the extra logging in needToUpdateObb and startUnpackingTask.
     */
    public static boolean DEBUG = true;

    /**
     * OBB was unpacked
     */
    private void onObbIsReady() {
        setTitle("OBB is unpacked");
        Toast.makeText(this, "OBB is unpacked", Toast.LENGTH_SHORT).show();
    }

    private BroadcastReceiver mUnpackedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onObbIsReady();
        }
    };

    /**
     * The order matters: obbIsUnpacked throws when there is no mapping, so it is called only after
     * needToUpdateObb has ruled that case out.
     */
    private void init() {
        // need to start downloading probably
        if (needToUpdateObb()) {
            startActivity(new Intent(this, ExpansionCheckingActivity.class));
            // Returns so that unpacking is not attempted while a download may still be needed.
            return;
        }

        // need to unpack obb
        if (!obbIsUnpacked()) {
            startUnpackingTask();
            // This title stays until the receiver replaces it with the unpacked message.
            setTitle("Unpacking..");
        }
    }

    private boolean needToUpdateObb() {
        if (DEBUG) {
            Log.d("_OBB", "checking obb mapping for " + Helpers.getAppVersion());
            Helpers.printObbMapping(this);
        }

        // A value of -1 means no OBB version is mapped.
        int obbV = Helpers.checkOBBMapping(this);

        // The short-circuit means getObbByVersion is never called with -1.
        return obbV == -1 // no mapping
                || !Helpers.getObbByVersion(this, obbV).exists(); // no file

    }

    private boolean obbIsUnpacked() {
        int obbV = Helpers.checkOBBMapping(this);

        if (obbV == -1) {
            // Throws rather than querying the unpack state for a version that has no mapping.
            throw new IllegalStateException();
        }

        return UnpackService.isExpansionFileUnpacked(obbV);
    }

    /**
     * Reads the mapping again and starts the unpacking service with that version and the absolute
     * path of its OBB file.
     */
    private void startUnpackingTask() {
        int version = Helpers.checkOBBMapping(this);
        String obbs = Helpers.getObbByVersion(this, version).getAbsolutePath();
        if (DEBUG)
            Log.d("_OBB", "starting unpacking task for v" + version);
        Helpers.startObbUnpackingService(this, version, obbs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.obb_debug);

        findViewById(R.id.debug_init).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                init();
            }
        });

        findViewById(R.id.debug_delete_obb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // listFiles returns null when the save path is missing or is not a directory. Only
                // top-level entries are deleted, and File.delete fails on non-empty
                // subdirectories.
                File dir = new File(Helpers.getSaveFilePath(getApplicationContext()));
                File[] fs = dir.listFiles();
                if (fs == null)
                    return;
                for (File f : fs) {
                    Log.e("_OBB", "deleting " + f.getName());
                    f.delete();
                }
            }
        });

        findViewById(R.id.debug_delete_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences dp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // commit writes the removal synchronously before the click handler returns.
                dp.edit().remove(ExpansionCheckingActivity.VERSIONS_KEY).commit();
            }
        });

        findViewById(R.id.debug_delete_sd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works on a fixed "exp_test" folder at the root of external storage, skipping it
                // when it is empty or missing.
                File sdDir = new File(Environment.getExternalStorageDirectory(), "exp_test");
                File[] fs = sdDir.listFiles();
                if (fs == null || fs.length == 0) {
                    return;
                }
                for (File f : fs) {
                    f.delete();
                }
            }
        });

        findViewById(R.id.debug_state).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences dp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Logs "-" when no mapping is stored under the key.
                String mapping = dp.getString(ExpansionCheckingActivity.VERSIONS_KEY, "-");
                Log.i("STATE", "mapping " + mapping);

                Log.i("_OBB", "OBB dir:");
                File dir = new File(Helpers.getSaveFilePath(QuickCheckerActivity.this));
                File[] fs = dir.listFiles();
                if (fs == null || fs.length == 0) {
                    Log.i("_OBB", "is empty");
                } else {
                    for (File f : fs) {
                        // Divides by 1000f to give sizes in thousands of bytes; for example, 2500
                        // bytes logs as 2.5.
                        Log.i("_OBB", f.getName() + " " + f.length() / 1000f);
                    }
                }

                Log.i("_OBB", "SD dir:");
                File sdDir = new File(Environment.getExternalStorageDirectory(), "exp_test");
                fs = sdDir.listFiles();
                if (fs == null || fs.length == 0) {
                    Log.i("_OBB", "is empty");
                } else {
                    for (File f : fs) {
                        Log.i("_OBB", f.getName());
                    }
                }

            }
        });

        // Listens for the same action string as ExpansionCheckingActivity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mUnpackedReceiver, new IntentFilter("UnpackService.action_unpacking_ready"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUnpackedReceiver);
    }
}
