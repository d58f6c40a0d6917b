package com.lansatro.commons.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Sends error reports and logs to the developer by e-mail.
 */
public class DevTools {

    private static final String TAG = "DevTools";
    private static final String EMAIL = "feedback@mail.example";

    /**
     * Always logged. The e-mail is offered only in dev builds, so users aren't sent to a mail app
     * on every caught error.
     */
    public static void sendStacktrace(Context context, Throwable e) {
        Log.e(TAG, "stacktrace", e);
        if (BuildType.isDev()) {
            sendStacktrace(context, Log.getStackTraceString(e));
        }
    }

    /**
     * Opens a mail chooser with the report as text, headed by the app version and device.
     */
    public static void sendStacktrace(Context context, String report) {
        if (context == null) {
            Log.w(TAG, "no context to send the report");
            return;
        }
        String header = "App " + EnvUtils.getVersionName() + " (" + EnvUtils.getVersionCode() + "), "
                + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_EMAIL, new String[]{EMAIL});
        send.putExtra(Intent.EXTRA_SUBJECT, "Report " + context.getPackageName() + " " + EnvUtils.getVersionName());
        send.putExtra(Intent.EXTRA_TEXT, header + "\n\n" + report);
        EnvUtils.startActivitySafely(context, Intent.createChooser(send, "Send report"));
    }
}
