package com.lansatro.commons.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Small UI helpers: toasts coloured by kind, button state, window setup.
 */
public class UIUtils {

    private static final String TAG = "UIUtils";

    public enum TOAST_KIND {SUCCESS, ERROR, INFO}

    public static void niceToast(@StringRes int textId, TOAST_KIND kind) {
        niceToast(StaticContextHolder.mCtx.getText(textId), kind);
    }

    public static void niceToast(CharSequence text, TOAST_KIND kind) {
        int duration = kind == TOAST_KIND.ERROR ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        niceToast(StaticContextHolder.mCtx, text, duration, kind);
    }

    /**
     * Safe to call from any thread: off the main thread the toast is posted to it. The kind
     * tints the toast background where the system still gives access to its view (before
     * Android 11); otherwise it is a plain toast.
     */
    public static void niceToast(Context context, CharSequence text, int duration, TOAST_KIND kind) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> niceToast(context, text, duration, kind));
            return;
        }
        Toast toast = Toast.makeText(context.getApplicationContext(), text, duration);
        View view = toast.getView();
        if (view != null && view.getBackground() != null) {
            view.getBackground().setColorFilter(colorOf(kind), PorterDuff.Mode.SRC_IN);
        }
        toast.show();
    }

    private static int colorOf(TOAST_KIND kind) {
        switch (kind) {
            case SUCCESS:
                return Color.rgb(0x38, 0x8e, 0x3c);
            case ERROR:
                return Color.rgb(0xd3, 0x2f, 0x2f);
            default:
                return Color.rgb(0x42, 0x42, 0x42);
        }
    }

    /**
     * A disabled button is also half transparent, so icon-only buttons show their state.
     */
    public static void setButtonEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.4f);
    }

    /**
     * No title bar and full screen. Must run before setContentView.
     */
    public static void basicWindowSetup(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Immersive sticky mode: status and navigation bars are hidden whenever the window gains
     * focus, and come back only temporarily on a swipe.
     */
    public static void makeFullScreen(boolean hasFocus, Activity activity) {
        if (!hasFocus) {
            return;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Logs the error and shows a generic error toast. Fits an Rx onError (UIUtils::unknownError).
     */
    public static void unknownError(Throwable e) {
        Log.e(TAG, "unknown error", e);
        unknownError();
    }

    public static void unknownError() {
        niceToast("Unknown error", TOAST_KIND.ERROR);
    }
}
