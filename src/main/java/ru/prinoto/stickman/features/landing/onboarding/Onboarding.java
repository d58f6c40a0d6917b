package ru.prinoto.stickman.features.landing.onboarding;

import android.content.Context;
import android.content.SharedPreferences;

import ru.prinoto.stickman.StickmanApp;

/**
 * Progress of the onboarding, kept in the "onboarding" preferences: not started, running (the
 * intro has started it) or done. Once done it is not offered again.
 */
public class Onboarding {

    static final String PREFS = "onboarding";
    static final String KEY_STATE = "state";

    static final int NOT_STARTED = 0;
    static final int ACTIVE = 1;
    static final int DONE = 2;

    private SharedPreferences prefs() {
        return StickmanApp.sInstance.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private int state() {
        return prefs().getInt(KEY_STATE, NOT_STARTED);
    }

    /**
     * The onboarding can still be shown: it has not been completed.
     */
    public boolean isAvailable() {
        return state() != DONE;
    }

    /**
     * The onboarding is running: its screens after the intro may show.
     */
    public boolean isActive() {
        return state() == ACTIVE;
    }

    /**
     * Marks the onboarding running, unless it is already done.
     */
    public void start() {
        if (isAvailable()) {
            prefs().edit().putInt(KEY_STATE, ACTIVE).apply();
        }
    }

    /**
     * Marks the onboarding done; its screens close from now on.
     */
    public void complete() {
        prefs().edit().putInt(KEY_STATE, DONE).apply();
    }
}
