/*
 * Keeps per-event help flags and counters in the default shared preferences, where an event counts
 * as seen once its key exists, plus a global off switch read into ON when the class loads.
 */
package ru.prinoto.stickman.editor2.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lansatro.commons.utils.StaticContextHolder;

public class HelpUtils {

  private static final boolean ENFORCE = false;
  private static final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);

  private static final String SETT_OFF = "sett_off";
  public static boolean ON = true;

  static {
    // ON is set only here, so turnOff changes it only after the class is next loaded.
    ON = !sPrefs.contains(SETT_OFF);
  }

  public static void commitFirstTime(String event) {
    sPrefs.edit().putBoolean(event, true).commit();
  }

  public static int increaseEventNumber(String event) {
    int res = sPrefs.getInt(event, 0);
    res++;
    sPrefs.edit().putInt(event, res).commit();
    return res;
  }

  public static boolean isFirstTime(String event) {
    if (ENFORCE) return true;
    return !sPrefs.contains(event);
  }
  
  public static void turnOff() {
    sPrefs.edit().putBoolean(SETT_OFF, true).commit();
  }
}
