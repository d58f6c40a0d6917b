/*
 * Static front end for Amplitude event logging, plus a private "analytics" preferences store that
 * UserData shares for its counters and that dayEvent uses for its once-per-day markers. init must
 * run first, because until then prefs() and userData() return null and any method that reads them
 * fails. Events are sent plain, with a small JSON property object, or followed by the user
 * properties that UserData collects from the same preferences.
 */
package com.lansatro.commons.utils.analytics2;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amplitude.api.Amplitude;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics2 {


    private static UserData sUserData;
    private static SharedPreferences sPrefs;


    public static void init(Application app, String key) {
        Amplitude.getInstance().initialize(app, key).enableForegroundTracking(app);

        sUserData = new UserData();
        sPrefs = app.getSharedPreferences("analytics", Context.MODE_PRIVATE);
    }

    static SharedPreferences prefs() {
        return sPrefs;
    }

    public static UserData userData() {
        return sUserData;
    }


    public static void dailyPing() {
        dayEvent("ping");
    }

    private static final String TAG = "analytics2";

    /**
     * Sends the event at most once per day of year, using a key made of "DAY_" plus the name. The
     * stored default of 0 never equals DAY_OF_YEAR, which starts at 1, so the first call always
     * sends. A second call on day 45 finds 45 stored and only logs.
     */
    public static void dayEvent(String ping) {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        String key = "DAY_" + ping;

        int prevDay = prefs().getInt(key, 0);
        if (prevDay != day) {
            event(ping);
            // The day is stored only after the event is logged, and apply writes it
            // asynchronously.
            prefs().edit().putInt(key, day).apply();

            Log.d(TAG, "" + day + " sending " + ping);
        } else {
            Log.d(TAG, "not sending " + ping);
        }
    }

    public static void event(String event) {
        event(event, false);
    }

    /**
     * User properties are set after the event, using the counter values currently in preferences.
     */
    public static void event(String event, boolean includeUserProps) {
        Amplitude.getInstance().logEvent(event);
        if (includeUserProps) {
            Amplitude.getInstance().setUserProperties(userData().collectUserProperties());
        }
    }

    public static void eventOnExport(int itemCount) {
        try {
            // If put throws, the stack trace is printed and the event is not logged, because
            // logEvent comes after it inside the try.
            JSONObject object = new JSONObject();
            object.put("frames_number", itemCount);
            Amplitude.getInstance().logEvent("exportFrames", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void eventOnDecideSubs(boolean subs, boolean unknownCountry) {
        try {
            JSONObject object = new JSONObject();
            object.put("subs", subs);
            object.put("unknownCountry", unknownCountry);
            Amplitude.getInstance().logEvent("offer_subs", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void onPurchased(int hours) {
        try {
            JSONObject object = new JSONObject();
            object.put("hours", hours);
            Amplitude.getInstance().logEvent("purchase", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
