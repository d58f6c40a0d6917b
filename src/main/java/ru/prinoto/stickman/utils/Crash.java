package ru.prinoto.stickman.utils;

import android.content.Context;

public class Crash {

    public static void initCrashReporting(Context context) {
    }

    public static void report(Throwable th) {
    }
}
