// Stand-in for the APK expansion downloader library (this app's customised Helpers), which is not served:
// where expansion files live, which OBB version the installed app version maps to, and handing a ready OBB
// to the app's unpacking service.
package com.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lansatro.animation2.BuildConfig;
import com.lansatro.animation2.R;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Helpers {
    private static final String TAG = "_OBB";
    private static final String VERSIONS_KEY = "versions_key";
    private static final String UNPACK_SERVICE = "ru.prinoto.stickman.units.UnpackService";
    public static final String EXTRA_OBB_VERSION = "obb_version";
    public static final String EXTRA_OBB_PATH = "obb_path";
    private static final Pattern OBB_NAME = Pattern.compile("main\\.(\\d+)\\.(.+)\\.obb");

    private static Context sAppContext;

    private static void remember(Context c) {
        if (sAppContext == null && c != null) {
            sAppContext = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        }
    }

    public static int getAppVersion() {
        return BuildConfig.VERSION_CODE;
    }

    public static String getSaveFilePath(Context c) {
        remember(c);
        File obbDir = c.getObbDir();
        // When getObbDir gives null, this stub falls back to an obb folder under the app's files
        // directory. The public downloader library's getSaveFilePath, on KitKat and later, returns
        // the OBB directory with no such fallback.
        if (obbDir == null) {
            obbDir = new File(c.getFilesDir(), "obb");
        }
        return obbDir.getAbsolutePath();
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return getSaveFilePath(c) + File.separator + fileName;
    }

    public static File getObbByVersion(Context c, int obbVersion) {
        return new File(generateSaveFileName(c,
                "main." + obbVersion + "." + c.getPackageName() + ".obb"));
    }

    private static Map<Integer, Integer> readMapping(Context c) {
        Map<Integer, Integer> mapping = new LinkedHashMap<>();
        String stored = PreferenceManager.getDefaultSharedPreferences(c).getString(VERSIONS_KEY, "");
        for (String entry : stored.split(",")) {
            String[] pair = entry.split(":");
            if (pair.length != 2) {
                continue;
            }
            try {
                mapping.put(Integer.parseInt(pair[0].trim()), Integer.parseInt(pair[1].trim()));
            } catch (NumberFormatException e) {
                Log.w(TAG, "bad obb mapping entry " + entry);
            }
        }
        return mapping;
    }

    private static void writeMapping(Context c, Map<Integer, Integer> mapping) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : mapping.entrySet()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        editor.putString(VERSIONS_KEY, sb.toString()).apply();
    }

    /**
     * @return the OBB version mapped to the installed app version, or -1 if there is none
     */
    public static int checkOBBMapping(Context c) {
        remember(c);
        Integer obbVersion = readMapping(c).get(getAppVersion());
        return obbVersion == null ? -1 : obbVersion;
    }

    public static void printObbMapping(Context c) {
        for (Map.Entry<Integer, Integer> e : readMapping(c).entrySet()) {
            Log.d(TAG, "app v" + e.getKey() + " -> obb v" + e.getValue());
        }
    }

    /**
     * A downloaded OBB is mapped to the installed app version and handed over for unpacking.
     */
    public static void onObbFileIsReady(String obbPath) {
        Matcher m = OBB_NAME.matcher(new File(obbPath).getName());
        if (!m.matches()) {
            Log.e(TAG, "not an expansion file: " + obbPath);
            return;
        }
        if (sAppContext == null) {
            Log.e(TAG, "no context to record " + obbPath);
            return;
        }
        int obbVersion = Integer.parseInt(m.group(1));
        Map<Integer, Integer> mapping = readMapping(sAppContext);
        mapping.put(getAppVersion(), obbVersion);
        writeMapping(sAppContext, mapping);
        startObbUnpackingService(sAppContext, obbVersion, obbPath);
    }

    public static void startObbUnpackingService(Context c, int obbVersion, String obbPath) {
        Intent intent = new Intent()
                .setClassName(c, UNPACK_SERVICE)
                .putExtra(EXTRA_OBB_VERSION, obbVersion)
                .putExtra(EXTRA_OBB_PATH, obbPath);
        c.startService(intent);
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_IDLE:
                return R.string.state_idle;
            case IDownloaderClient.STATE_FETCHING_URL:
                return R.string.state_fetching_url;
            case IDownloaderClient.STATE_CONNECTING:
                return R.string.state_connecting;
            case IDownloaderClient.STATE_DOWNLOADING:
                return R.string.state_downloading;
            case IDownloaderClient.STATE_COMPLETED:
                return R.string.state_completed;
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
                return R.string.state_paused_network_unavailable;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                return R.string.state_paused_by_request;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
                return R.string.state_paused_wifi_disabled;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
                return R.string.state_paused_wifi_unavailable;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
                return R.string.state_paused_roaming;
            case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
                return R.string.state_paused_network_setup_failure;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                return R.string.state_paused_sdcard_unavailable;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return R.string.state_failed_unlicensed;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                return R.string.state_failed_fetching_url;
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                return R.string.state_failed_sdcard_full;
            case IDownloaderClient.STATE_FAILED_CANCELED:
                return R.string.state_failed_cancelled;
            case IDownloaderClient.STATE_FAILED:
                return R.string.state_failed;
            default:
                return R.string.state_unknown;
        }
    }
}
