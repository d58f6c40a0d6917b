/*
 * Shows a two-step rating dialog once, on the third counted call to maybeOffer, using a private
 * preferences file for the count and a do-not-ask flag. A yes on the first question leads to a
 * store link, a no leads to a feedback email chooser; each final choice logs an analytics event
 * and closes the dialog.
 */
package ru.prinoto.stickman.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.analytics2.Analytics2;

public class AppRater2 {

    private final static String PREF_NAME = "apprater";
    private final static String LAUNCH_COUNT = "launch_count";
    private final static int LAUNCHES_UNTIL_PROMPT = 3;
    private final static String DONT_ASK = "dontask";

    public static boolean maybeOffer(final Context context) {
        if (BuildType.isHuaweiFree()) {
            return false;
        }

        final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Once the flag is set every later call returns here, so the count stops growing after the
        // prompt.
        boolean shown = prefs.getBoolean(DONT_ASK, false);
        if (shown) {
            return false;
        }

        long launch_count = prefs.getLong(LAUNCH_COUNT, 0);
        launch_count++;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAUNCH_COUNT, launch_count);
        editor.apply();

        // Only the exact third count prompts; the flag is set right after, so the dialog never
        // repeats.
        if (launch_count == LAUNCHES_UNTIL_PROMPT) {
            show(context);
            editor.putBoolean(DONT_ASK, true).apply();
            return true;
        }

        return false;
    }

    public static void show(final Context context) {
        Analytics2.event("app_rater2");

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated with no parent, then used as the whole content view after the title bar is
        // removed.
        View root = LayoutInflater.from(context).inflate(R.layout.apprater2, null);
        dialog.setContentView(root);

        final TextView msg = (TextView) root.findViewById(R.id.apprater_msg);
        final LinearLayout layMain = (LinearLayout) root.findViewById(R.id.apprater_lay_main);
        final LinearLayout layFuck = (LinearLayout) root.findViewById(R.id.apprater_lay_fuck);
        final LinearLayout layGreat = (LinearLayout) root.findViewById(R.id.apprater_lay_great);

        final Button yesBtn1 = (Button) root.findViewById(R.id.apprater_yes1);
        final Button noBtn1 = (Button) root.findViewById(R.id.apprater_no1);

        final Button yesBtn1_Yes2 = (Button) root.findViewById(R.id.apprater_yes1_yes2);
        final Button noBtn1_Yes2 = (Button) root.findViewById(R.id.apprater_no1_yes2);


        noBtn1.setOnClickListener(v -> dialog.dismiss());

        yesBtn1.setOnClickListener(v -> {
            // INVISIBLE still reserves the first layout's space; the second-step button only gets
            // its listener once this step is reached.
            layMain.setVisibility(View.INVISIBLE);
            layGreat.setVisibility(View.VISIBLE);
            msg.setText(R.string.app_rater_to_market);

            yesBtn1_Yes2.setOnClickListener(v1 -> {
                // Opens the store URL taken from a string resource, then logs the good rating and
                // closes.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.market_url)));

                EnvUtils.startActivitySafely(context, intent);
                Analytics.event("ui", "app_rater2", "good");
                dialog.dismiss();
            });
        });

        // Swaps to the feedback layout and wires its button to an email chooser whose subject is
        // the app name.
        noBtn1.setOnClickListener(v -> {
            layMain.setVisibility(View.INVISIBLE);
            layFuck.setVisibility(View.VISIBLE);
            msg.setText(R.string.app_rater_feedback);

            noBtn1_Yes2.setOnClickListener(v12 -> {
                String email = "feedback@mail.example";
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", email, null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.appname));

                EnvUtils.startActivitySafely(context, Intent.createChooser(emailIntent, context.getString(R.string.whattodo)));
                Analytics.event("ui", "app_rater2", "bad+feedback");
                dialog.dismiss();
            });
        });

        // Touching outside does not close it, so the user answers through the buttons or the back
        // key.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
