/*
 * Shows a one-time "what's new" dialog only to users who updated the app rather than freshly
 * installed it, and only on chosen versions. maybeShow checks three conditions in order and
 * returns at the first that fails: the current version against the first installed one, then the
 * version list, then a marker in a stored string set. When all pass, it shows the dialog and
 * writes the marker back, so later calls on any listed version skip it.
 */
package ru.prinoto.stickman.widgets;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.PrefUtils;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

public class WhatsNewFragment extends DialogFragment {

    private static String TAG = "WhatsNewFragment";

    // show on these versions
    private static int[] IN_VERSIONS = new int[] { 60, 61 };

    private Button mWatchTutorial;

    /**
     * Marker saved in the "whatsnew.tips" string set once the dialog has been shown. The same set
     * may hold markers from other tips.
     */
    private static String WHATSNEW_TAG = "effects";

    /**
     * Must be called with a live activity, since its support fragment manager hosts the dialog.
     * Example: installed at 58 and now running 60, the dialog shows once; on 61 the stored marker
     * stops it.
     */
    public static void maybeShow(FragmentActivity context) {
        if (EnvUtils.getVersionCode() == PrefUtils.getFirstInstalledVersion()) {
            Log.d(TAG, "not showing on the freshly installed version");
            return;
        }
        int ver = EnvUtils.getVersionCode();
        boolean showingNow = false;
        for (int v : IN_VERSIONS) {
            if (ver == v) {
                showingNow = true;
                break;
            }
        }
        if (!showingNow) {
            Log.d(TAG, "not showing on this version");
            return;
        }

        // The set is copied because the one SharedPreferences returns must not be modified; the
        // copy is then stored back with the new marker.
        Set<String> stickTutorialTips = new HashSet<>(PrefUtils.getPrefs().getStringSet("whatsnew.tips", new HashSet<>()));
        if (stickTutorialTips.contains(WHATSNEW_TAG)) {
            Log.d(TAG, "has been shown already");
            return;
        }

        WhatsNewFragment dialog = new WhatsNewFragment();
        dialog.show(context.getSupportFragmentManager(), "whatsnew");
        // The marker is recorded as soon as show() is requested, so the dialog counts as seen even
        // if it is closed at once. apply() writes it asynchronously.
        stickTutorialTips.add(WHATSNEW_TAG);
        PrefUtils.getPrefs().edit().putStringSet("whatsnew.tips", stickTutorialTips).apply();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating without a parent ignores the layout root's own layout parameters.
        return inflater.inflate(R.layout.whatsnew, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

    }
}
