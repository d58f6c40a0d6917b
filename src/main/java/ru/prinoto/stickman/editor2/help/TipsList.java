/*
 * Decides whether one-time editor tips are shown, keeping its state in the default shared
 * preferences. It stores a global switch plus one flag per tip ID, and records analytics events
 * when a tip is shown or tips are turned off.
 */
package ru.prinoto.stickman.editor2.help;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.StaticContextHolder;

public class TipsList {

	private static final String TIP_PREF = "tips_shown_";

	/**
	 * Initialized when the class loads, so StaticContextHolder.mCtx must already be set before any
	 * method here is first called.
	 */
	private static SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);

	private static final String SHOW_TIPS = "show_tips";

	public static void turnOff() {
		sPrefs.edit().putBoolean(SHOW_TIPS, false).apply();
		Analytics.event("tips", "turn_off", "");
	}

	public static boolean shouldShow(int tip) {
		// True only while tips are globally on (the default is true) and no flag exists for this
		// tip. For example, after onShown(1004) the key "tips_shown_1004" exists, and
		// shouldShow(1004) then returns false.
		return sPrefs.getBoolean(SHOW_TIPS, true) && !sPrefs.contains(TIP_PREF + tip);
	}

	public static void onShown(int tip) {
		sPrefs.edit().putBoolean(TIP_PREF + tip, true).apply();
		Analytics.event("tips", "shown", tip+"");
	}

	public static final int MAIN_NEXT_FRAME = 1001;
	public static final int MAIN_PLAY = 1002;
	public static final int MAIN_INSERT = 1003;
	public static final int MAIN_PROPS = 1004;

	public static final int WATCH_ATTENTION = 1005;
	public static final int WATCH_VK_2 = 1006;

	public static final int BG_ADD = 1007;
	public static final int BG_DUAL_FRAMEBAR = 1008;

	public static final int CAMERA_TWEEN = 1009;

	public static final int AUTOSAVE_SCENES = 1010;
	public static final int AUTOSAVE_ITEMS = 1011;

	public static final int MAIN_EPISODES = 1012;
	public static final int MAIN_RANGE = 1013;
}
