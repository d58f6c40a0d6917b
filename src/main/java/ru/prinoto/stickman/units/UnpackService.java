/*
 * Runs one intent at a time on the IntentService worker thread. It reads the OBB version and path
 * from the intent extras and extracts the zip into the packs directory. Success is then recorded
 * as an empty marker file for that version, which isExpansionFileUnpacked checks.
 */
package ru.prinoto.stickman.units;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import android.support.v4.content.LocalBroadcastManager;

import com.expansion.downloader.Helpers;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

import ru.prinoto.stickman.StickmanApp;

/**
 * Unpacks a downloaded expansion file (a zip of packs) into the packs directory, marks that OBB
 * version as unpacked and announces it with the local broadcast ACTION_UNPACKING_READY.
 */
public class UnpackService extends IntentService {

    private static final String TAG = "_OBB";
    public static final String ACTION_UNPACKING_READY = "UnpackService.action_unpacking_ready";

    public UnpackService() {
        super("UnpackService");
    }

    /**
     * Each OBB version has its own marker in the packs directory; for version 3 the file is
     * .obb_unpacked_3.
     */
    private static File getMarker(int obbVersion) {
        return new File(StickmanApp.PACKS_DIR, ".obb_unpacked_" + obbVersion);
    }

    public static boolean isExpansionFileUnpacked(int obbVersion) {
        return getMarker(obbVersion).exists();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int version = intent.getIntExtra(Helpers.EXTRA_OBB_VERSION, -1);
        String path = intent.getStringExtra(Helpers.EXTRA_OBB_PATH);
        // -1 is the default when the version extra is absent. A missing path, or one that is not a
        // regular file, is logged and dropped with no broadcast.
        if (version == -1 || path == null || !new File(path).isFile()) {
            Log.e(TAG, "nothing to unpack: v" + version + " " + path);
            return;
        }
        try {
            ZipUtils.unpackAll(path, StickmanApp.PACKS_DIR);
            // The marker is created only after unpackAll returns, so an IOException during
            // extraction leaves no marker and the version still reads as not unpacked.
            getMarker(version).createNewFile();
            Log.d(TAG, "unpacked v" + version);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_UNPACKING_READY));
        } catch (IOException e) {
            Log.e(TAG, "cannot unpack " + path, e);
        }
    }
}
