package appcore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Application-wide helpers of the screens, and file access for content packs.
 */
public class AppContext {

    private static final String TAG = "AppContext";

    /**
     * Starts the activity for a result; false when no activity handles the intent.
     */
    public static boolean startForResult(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity for " + intent, e);
            return false;
        }
    }

    /**
     * The files another app hands over: the stream of a single share, the streams of a multiple
     * share, or the data of a view intent. Never null.
     */
    public static List<Uri> urisFrom(Intent intent, String action) {
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                for (Uri u : streams) {
                    if (u != null) uris.add(u);
                }
            }
        } else if (Intent.ACTION_SEND.equals(action)) {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) {
                uris.add(stream);
            }
        } else if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            uris.add(intent.getData());
        }
        return uris;
    }

    /**
     * Enables or disables the view and dims it while disabled.
     */
    public static void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.4f);
    }

    /**
     * A boolean switch from the default preferences, with its default when unset.
     */
    public static boolean getFlag(String name, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx).getBoolean(name, defValue);
    }

    /**
     * Tells the user that the picture could not be read.
     */
    public static void showLoadError() {
        UIUtils.niceToast(R.string.error, UIUtils.TOAST_KIND.ERROR);
    }

    public static boolean isLargeScreen() {
        return EnvUtils.isTablet();
    }

    public static int getVersionCode() {
        return EnvUtils.getVersionCode();
    }

    /**
     * Writes a message to the log at the given priority (Log.DEBUG = 3, Log.WARN = 5, ...).
     */
    public static void log(int priority, String message) {
        Log.println(priority, TAG, String.valueOf(message));
    }

    /**
     * The application context, taken when this class is first used, after the Application has
     * started.
     */
    public static Context context = StaticContextHolder.mCtx;

    public static boolean containsFile(String archive, String entry) throws IOException {
        return ZipUtils.hasFile(archive, entry);
    }

    public static ByteArrayOutputStream extractFile(String archive, String entry) throws IOException {
        return ZipUtils.fetchFileAsByteArray(archive, entry);
    }

    public static String readFile(String path) throws IOException {
        return FileUtils.fileAsBAOS(new File(path)).toString("UTF-8");
    }

    public static void cleanDirectory(File dir) throws IOException {
        FileUtils.cleanDirectory(dir);
    }

    public static void copyFile(File src, File dest) throws IOException {
        FileUtils.copyFile(src, dest, true);
    }

    /**
     * Removes a key from the default shared preferences.
     */
    public static void remove(String key) {
        PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx).edit().remove(key).apply();
    }

    /**
     * Writes an int into the default shared preferences.
     */
    public static void putPrefInt(int value, String key) {
        PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx).edit().putInt(key, value).apply();
    }

    /**
     * Tells the user that something went wrong.
     */
    public static void showError() {
        UIUtils.unknownError();
    }

    /**
     * Shows a message; kind 3 is an error, any other kind a plain message.
     */
    public static void showToast(int textId, int kind) {
        UIUtils.niceToast(textId, kind == 3 ? UIUtils.TOAST_KIND.ERROR : UIUtils.TOAST_KIND.INFO);
    }
}
