package com.lansatro.commons.utils;

import android.util.Log;

/**
 * Old category/action/label analytics calls. Analytics2 (Amplitude) has no event with these
 * fields, so they are only written to the log.
 */
public class Analytics {

    private static final String TAG = "analytics";

    public static void event(String category, String action, String label) {
        Log.d(TAG, "event " + category + "/" + action + "/" + label);
    }

    public static void screenView(String name) {
        Log.d(TAG, "screen " + name);
    }
}
