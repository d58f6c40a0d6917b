/*
 * Counts how many times each level has been visited, keyed by level name in the private "visits"
 * preferences, and returns the new count, which is 1 on the first visit.
 */
package ru.prinoto.stickman.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import ru.prinoto.stickman.StickmanApp;

public class Levels {
    public static int recordVisit(@NonNull String level) {
        SharedPreferences sp = StickmanApp.sInstance.getSharedPreferences("visits", Context.MODE_PRIVATE);
        int previous = sp.getInt(level, 0);
        sp.edit().putInt(level, previous + 1).apply();
        return previous + 1;
    }
}
