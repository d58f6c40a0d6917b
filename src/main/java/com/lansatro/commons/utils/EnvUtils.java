package com.lansatro.commons.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.fragment.app.Fragment;

/**
 * Facts about the device and the installed app, and activity launching that survives a missing
 * handler.
 */
public class EnvUtils {

    private static final String TAG = "EnvUtils";

    /**
     * Tablet means a smallest screen width of at least 600 dp, whatever the orientation.
     */
    public static boolean isTablet() {
        return StaticContextHolder.mCtx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLandscape() {
        return isLandscape(StaticContextHolder.mCtx);
    }

    public static boolean isLandPhone(Context context) {
        return !isTablet() && isLandscape(context);
    }

    public static boolean isPortPhone(Context context) {
        return !isTablet() && !isLandscape(context);
    }

    /**
     * With no activity to handle the intent only a warning is logged. A non-Activity context gets
     * FLAG_ACTIVITY_NEW_TASK, which starting from it requires.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity for " + intent, e);
        }
    }

    public static void startActivityForResultSafely(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity for " + intent, e);
        }
    }

    /**
     * The result comes back to the fragment's own onActivityResult.
     */
    public static void startActivityForResultSafely(Fragment fragment, Intent intent, int requestCode) {
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity for " + intent, e);
        }
    }

    /**
     * 0 when the package info can't be read.
     */
    public static int getVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Empty when the package info can't be read.
     */
    public static String getVersionName() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    static PackageInfo packageInfo() {
        Context ctx = StaticContextHolder.mCtx;
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package info", e);
            return null;
        }
    }

    /**
     * Lets the media scanner index a new file so galleries and other apps see it.
     */
    public static void mediascan(String path) {
        MediaScannerConnection.scanFile(StaticContextHolder.mCtx, new String[]{path}, null, null);
    }

    public static boolean isVersionOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isVersionPie() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean hasVibrator() {
        Vibrator vibrator = (Vibrator) StaticContextHolder.mCtx.getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator != null && vibrator.hasVibrator();
    }

    /**
     * False when the app is installed on external storage (moved to SD card).
     */
    public static boolean isInInternalMemory(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0;
    }

    /**
     * True only the first time it is called with this action id for this install, so a one-off
     * action (e.g. reporting an error id) happens once per user. The mark is kept in the default
     * preferences under "action_done_" + action.
     */
    public static boolean ensureActionForUser(Context context, String action) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String key = "action_done_" + action;
        if (prefs.getBoolean(key, false)) {
            return false;
        }
        prefs.edit().putBoolean(key, true).apply();
        return true;
    }
}
