/*
 * Tracks which one-time tips have been shown, using the app's default SharedPreferences. Each tip
 * id is stored under "tips_shown_" plus the id, and a separate key turns all tips off. Callers
 * check shouldShow before showing a tip and call onShown afterwards. Both onShown and turnOff also
 * log an analytics event.
 */
package ru.prinoto.stickman;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lansatro.commons.utils.Analytics;

public class TipsList {

    public static final int MAIN_NEXT_FRAME = 1001;
    public static final int MAIN_PLAY = 1002;
    public static final int MAIN_INSERT = 1003;
    public static final int MAIN_PROPS = 1004;
    public static final int WATCH_ATTENTION = 1005;
    public static final int WATCH_VK_2 = 1006;
    public static final int BG_ADD = 1007;
    public static final int BG_DUAL_FRAMEBAR = 1008;
    public static final int CAMERA_TWEEN = 1009;

    private static final String TURN_OFF = "mo_more_tips";
    private static final String TIP_PREF = "tips_shown_";

    /**
     * Initialized when the class is first loaded, so StickmanApp.sInstance must already be set by
     * then.
     */
    private static SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);

    public static boolean shouldShow(int tip) {
        // Only the presence of a key counts, not its value. For tip 1002, the key checked is
        // "tips_shown_1002".
        return !sPrefs.contains(TURN_OFF) && !sPrefs.contains(TIP_PREF + tip);
    }

    public static void onShown(int tip) {
        sPrefs.edit().putBoolean(TIP_PREF + tip, true).apply();
        Analytics.event("tips", "shown", "" + tip);
    }

    public static void turnOff() {
        sPrefs.edit().putBoolean(TURN_OFF, true).apply();
        Analytics.event("tips", "turn_off", "");
    }
}
