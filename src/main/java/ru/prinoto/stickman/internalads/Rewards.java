/*
 * Helpers for the built-in reward items: picking the next reward that is not yet present in the
 * manifest, loading its thumbnail image from the app assets, and showing a help dialog that
 * explains an unlocked reward. Everything is static, and the assets and manifest are read through
 * the application singleton.
 */
package ru.prinoto.stickman.internalads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lansatro.animation2.R;

import java.io.InputStream;

import javax.annotation.Nullable;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.manifest.Manifest;

public class Rewards {

    /**
     * Candidate reward names, checked in this order by embeddedReward.
     */
    static private String[] mRewards = new String[] {"korolkorginii", "knight", "scientist"};

    public static class RewardedEvent {}

    @Nullable
    static public String embeddedReward() {
        // Returns the first name whose "@:"-prefixed item the manifest cannot find. If
        // "korolkorginii" is found but "@:knight" is not, the result is "knight"; once all three
        // are found, it is null.
        for (String name : mRewards) {
            if (Manifest.getInstance().findItemByFullName("@:" + name) == null) {
                return name;
            }
        }
        return null;
    }

    @Nullable
    public static BitmapDrawable rewardThumb(String rewardName) {
        Context context = StickmanApp.sInstance;

        // Reads assets/rewards/<name>.png. A missing asset throws and ends in the catch, and so
        // does an image that fails to decode, because a null bitmap fails at getWidth.
        try (InputStream is = context.getAssets().open("rewards/" + rewardName + ".png")) {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            BitmapDrawable bd = new BitmapDrawable(context.getResources(), bitmap);
            // Bounds are set to the bitmap's pixel size so the drawable can be drawn right away by
            // callers that do not set bounds themselves.
            bd.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            return bd;
        } catch (Exception e) {
            return null;
        }
    }

    public static void showHelp(Activity activity) {
        ImageView iv = new ImageView(activity);
        iv.setImageResource(R.drawable.help_reward);

        // The dialog has no buttons; the help image is its only content, wrapped in a scroll view
        // because of the true argument.
        new MaterialDialog.Builder(activity)
                .customView(iv, true)
                .title(R.string.reward_unlocked)
                .backgroundColor(activity.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .show();
    }

}
