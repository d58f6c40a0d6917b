package com.lansatro.commons.utils;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Static access to the app's default SharedPreferences (StaticContextHolder.mCtx), plus what is
 * known about the first install.
 */
public class PrefUtils {


    private static final String KEY_FIRST_VERSION = "first_installed_version";

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
    }

    /**
     * Returns a copy, so callers may change it and write it back with writeStringSet. Empty when
     * the key is absent.
     */
    public static Set<String> getStringSet(String key) {
        return new HashSet<>(getPrefs().getStringSet(key, new HashSet<>()));
    }

    public static void writeStringSet(String key, Set<String> value) {
        // A fresh set is stored: SharedPreferences may skip the write if it gets the same
        // instance it handed out.
        getPrefs().edit().putStringSet(key, new HashSet<>(value)).apply();
    }

    public static void writeBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public static void writeString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    /**
     * Null when the key is absent.
     */
    public static String getString(String key) {
        return getPrefs().getString(key, null);
    }

    public static int getInt(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    public static void writeInt(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public static boolean has(String key) {
        return getPrefs().contains(key);
    }

    /**
     * For keys that must have been written before; check with has() first.
     *
     * @throws IllegalStateException when the key is absent
     */
    public static boolean getBooleanOrThrow(String key) {
        SharedPreferences prefs = getPrefs();
        if (!prefs.contains(key)) {
            throw new IllegalStateException("no preference " + key);
        }
        return prefs.getBoolean(key, false);
    }

    /**
     * True when the installed app has never been updated, i.e. the user started with the current
     * version rather than upgrading to it.
     */
    public static boolean isInstalledForFirstTime() {
        PackageInfo info = EnvUtils.packageInfo();
        return info == null || info.firstInstallTime == info.lastUpdateTime;
    }

    /**
     * Time of the first install in ms, as kept by the package manager (it survives updates).
     */
    public static long getFirstInstalledTimestamp() {
        PackageInfo info = EnvUtils.packageInfo();
        return info == null ? System.currentTimeMillis() : info.firstInstallTime;
    }

    /**
     * Version code the app was first installed with. It is recorded on the first call: the
     * current version for a fresh install, 0 (some older version) when the app was updated
     * before any version recorded it.
     */
    public static int getFirstInstalledVersion() {
        SharedPreferences prefs = getPrefs();
        if (!prefs.contains(KEY_FIRST_VERSION)) {
            int version = isInstalledForFirstTime() ? EnvUtils.getVersionCode() : 0;
            prefs.edit().putInt(KEY_FIRST_VERSION, version).apply();
            return version;
        }
        return prefs.getInt(KEY_FIRST_VERSION, 0);
    }

    /**
     * Counters: increment counts up from 0, cancel stops the counter for good (stored as -1).
     */
    public static boolean isCancelled(String counter) {
        return getPrefs().getInt(counter, 0) < 0;
    }

    public static void increment(String counter) {
        SharedPreferences prefs = getPrefs();
        int value = prefs.getInt(counter, 0);
        if (value >= 0) {
            prefs.edit().putInt(counter, value + 1).apply();
        }
    }

    public static void cancel(String counter) {
        getPrefs().edit().putInt(counter, -1).apply();
    }

}
