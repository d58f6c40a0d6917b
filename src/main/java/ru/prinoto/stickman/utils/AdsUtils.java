/*
 * Decides whether ads are hidden and whether an interstitial may load, from purchase status, build
 * flavor and timestamps kept in the default shared preferences. grantGrace and onInterstitialShown
 * store millisecond timestamps; the checks turn elapsed time into seconds and compare it with
 * country-dependent periods.
 */
package ru.prinoto.stickman.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.example.subs3.IPurchases;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.CountryPolicy;
import com.lansatro.commons.utils.PrefUtils;

import ru.prinoto.stickman.StickmanApp;

public class AdsUtils {

    private static final String TAG = "AdUtils";

    private static final long TIMEOUT_BEFORE_TRIAL_OFFER = 30 * 60; // 30 mins
    private static final String INTERST_TIMESTAMP = "interstitial";
    private static final String ADS_GRACE = "ads_grace";

    // periods in seconds
    private static long PERIOD_BETWEEN_INTERSTITIALS = (long) ((CountryPolicy.isTier1() ? 2.5 : 4) * 60);
    /**
     * Tier-1 countries get 240 seconds of grace, others 420; the interstitial gap above is 150 or
     * 240 seconds. Both are fixed when the class loads.
     */
    private static final long INITIAL_GRACE_ADS_PERIOD = (CountryPolicy.isTier1() ? 4 : 7) * 60;


    public static void grantGrace() {
        prefs().edit().putLong(ADS_GRACE, System.currentTimeMillis()).apply();
    }

    public static boolean hideAds() {
        return StickmanApp.sInstance.getPurchases().isEntitledToBlocking(IPurchases.AVAILABLE_PERKS.NO_ADS)
                || isGracePeriod()
                || BuildType.isAmazon()
                || BuildType.isHuaweiFree();
    }

    private static boolean isGracePeriod() {
        // With no stored grant the default 0 makes elapsed time huge, so there is no grace; a
        // grant 100 s ago in a tier-1 country leaves 140 s.
        long adsGraceStart = prefs().getLong(ADS_GRACE, 0);
        long graceElapsed = (System.currentTimeMillis() - adsGraceStart) / 1000;
        if (INITIAL_GRACE_ADS_PERIOD - graceElapsed > 0) {
            Log.d(TAG, "grace left sec: " + (INITIAL_GRACE_ADS_PERIOD - graceElapsed));
            return true;
        }
        Log.d(TAG, "isGracePeriod: ended");
        return false;
    }

    public static void onInterstitialShown(boolean analyticsEvent) {
        prefs().edit().putLong(INTERST_TIMESTAMP, System.currentTimeMillis()).apply();

        if (analyticsEvent) {
            Analytics.event("ad3", "on_interstitial", "");
        }
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);
    }

    /**
     * Check if advertising Premium feature makes sense
     */
    public static boolean shouldAdvertizeTrial() {
        long firstSeen = PrefUtils.getFirstInstalledTimestamp();
        long seenElapsed = (System.currentTimeMillis() - firstSeen) / 1000;
        // True once more than 1800 seconds have passed since first install.
        return seenElapsed > TIMEOUT_BEFORE_TRIAL_OFFER;
    }

    public static boolean shouldLoadInterstitial() {
        if (AdsUtils.hideAds()) {
            return false;
        }

        // A missing timestamp reads as 0, so the first interstitial is allowed at once; after that
        // each one waits the full period since onInterstitialShown.
        long interst = prefs().getLong(INTERST_TIMESTAMP, 0);
        long interstElapsed = (System.currentTimeMillis() - interst) / 1000;

        Log.d(TAG, "" + (PERIOD_BETWEEN_INTERSTITIALS - interstElapsed));

        return interstElapsed > PERIOD_BETWEEN_INTERSTITIALS;
    }
}
