package appcore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.StaticContextHolder;

/**
 * Application-wide helpers of the curve editor screens.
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
     * A boolean switch from the default preferences, with its default when unset.
     */
    public static boolean getFlag(String name, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx).getBoolean(name, defValue);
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
}
