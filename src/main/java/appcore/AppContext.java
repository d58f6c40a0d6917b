package appcore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Application-wide helpers of the screens.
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
}
