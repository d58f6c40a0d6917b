/*
 * Schedules a single alarm that broadcasts to DownloadPackBroadcast three days of elapsed time
 * later. A timestamp saved in the default shared preferences marks that scheduling has happened.
 * Only the key's presence is checked, so once it is written every later call returns false without
 * touching AlarmManager.
 */
package ru.prinoto.stickman.experiments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lansatro.commons.utils.analytics2.Analytics2;

import ru.prinoto.stickman.StickmanApp;

public class Alarms {

    public static final int REQUEST_CODE = 0;
    private static final String PREFS_SCHEDULED_TS = "scheduled_alarm_ts_v1";
    /**
     * 259,200,000 ms, which still fits in an int before being widened to long.
     */
    private static final long TIMEOUT = 3 * 24 * 60 * 60 * 1000;

    /**
     * Read when the class is first loaded, so StickmanApp.sInstance must already be set by then.
     */
    private static SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);

    private static void onShown() {
        sPrefs.edit().putLong(PREFS_SCHEDULED_TS, System.currentTimeMillis()).apply();
    }

    private static boolean shouldSchedule() {
        return !sPrefs.contains(PREFS_SCHEDULED_TS);
    }

    public static boolean schedulePackNotificationIfNeeded(Context context) {
        if (!shouldSchedule())
            return false;

        Intent alarmIntent = new Intent("ACTION_DOWNLOAD_PACK");
        alarmIntent.setComponent(new ComponentName(context, DownloadPackBroadcast.class));
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot, including sleep, and is not a wakeup alarm, so a
        // sleeping device gets the broadcast when it next wakes.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + TIMEOUT,
                alarmPendingIntent);
        Log.i("RepeatingAlarmFragment", "Alarm set.");
        Analytics2.event("notif_schedule");

        // The timestamp is stored only after the alarm is set, so the method returns true at most
        // once per preferences store.
        onShown();
        return true;
    }
}
