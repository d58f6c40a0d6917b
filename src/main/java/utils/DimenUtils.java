package utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and dp/px conversion. init() must run before the other members are used.
 */
public class DimenUtils {

    public static int screenWidth;
    public static int screenHeight;
    public static float density = 1f;

    public static void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        density = dm.density;
    }

    public static int dp(int dp) {
        return dpToPx(dp);
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * density);
    }

    public static float dpToPxFloat(float dp) {
        return dp * density;
    }
}
