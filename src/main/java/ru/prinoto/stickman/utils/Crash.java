package ru.prinoto.stickman.utils;

import android.content.Context;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;

public class Crash {

    /**
     * Bugsnag must be started before its breadcrumbs and notify calls. No project key is set for
     * this build, so no release stage is notified and nothing is sent.
     */
    public static void initCrashReporting(Context context) {
        Configuration config = new Configuration("00000000000000000000000000000000");
        config.setNotifyReleaseStages(new String[0]);
        config.setAutoCaptureSessions(false);
        config.setEnableExceptionHandler(false);
        config.setDetectAnrs(false);
        config.setDetectNdkCrashes(false);
        Bugsnag.init(context, config);
    }

    public static void report(Throwable th) {
    }
}
