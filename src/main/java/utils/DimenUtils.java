package utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.lansatro.commons.utils.ScrProps;

/**
 * Screen size (as ScrProps measured it at start, until init() measures it again) and dp/px
 * conversion. init() must run before the conversions are used.
 */
public class DimenUtils {

    public static int screenWidth = ScrProps.screenWidth;
    public static int screenHeight = ScrProps.screenHeight;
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
