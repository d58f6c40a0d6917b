// Stand-in for the Appodeal SDK, which is not served: no ad network is reachable here, so nothing ever
// loads; requested ad types report a failed load and show() reports a failed show, as the SDK does offline.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class Appodeal {
    public static final int NONE = 0;
    public static final int INTERSTITIAL = 3;
    public static final int BANNER = 4;
    public static final int BANNER_BOTTOM = 8;
    public static final int BANNER_TOP = 16;
    public static final int BANNER_VIEW = 64;
    public static final int REWARDED_VIDEO = 128;
    public static final int MREC = 256;
    public static final int NATIVE = 512;

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final Set<String> sDisabledNetworks = new HashSet<>();
    private static boolean sTesting;
    private static boolean sLocationPermissionCheck = true;
    private static MrecView sMrecView;
    private static BannerCallbacks sBannerCallbacks;
    private static RewardedVideoCallbacks sRewardedVideoCallbacks;

    /**
     * The SDK starts loading ads of these types here; this stub only posts the failed-load
     * callbacks and ignores the key and consent flag.
     */
    public static void initialize(Activity activity, String appKey, int adTypes, boolean hasConsent) {
        reportFailedLoad(adTypes);
    }

    public static void disableLocationPermissionCheck() {
        sLocationPermissionCheck = false;
    }

    public static void disableNetwork(Context context, String network) {
        sDisabledNetworks.add(network);
    }

    /**
     * Only stored here, while the SDK switches to test ads.
     */
    public static void setTesting(boolean testing) {
        sTesting = testing;
    }

    /**
     * Always false, while the SDK answers true once an ad of the type is loaded.
     */
    public static boolean isLoaded(int adTypes) {
        return false;
    }

    public static boolean show(Activity activity, int adTypes) {
        final BannerCallbacks banner = sBannerCallbacks;
        final RewardedVideoCallbacks rewarded = sRewardedVideoCallbacks;
        if ((adTypes & (BANNER | BANNER_BOTTOM | BANNER_TOP | BANNER_VIEW | MREC)) != 0 && banner != null) {
            sMainHandler.post(banner::onBannerShowFailed);
        }
        if ((adTypes & REWARDED_VIDEO) != 0 && rewarded != null) {
            sMainHandler.post(rewarded::onRewardedVideoShowFailed);
        }
        return false;
    }

    public static MrecView getMrecView(Activity activity) {
        if (sMrecView == null || sMrecView.getContext() != activity) {
            sMrecView = new MrecView(activity);
        }
        return sMrecView;
    }

    public static void setBannerCallbacks(BannerCallbacks callbacks) {
        sBannerCallbacks = callbacks;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        sRewardedVideoCallbacks = callbacks;
    }

    private static void reportFailedLoad(int adTypes) {
        final BannerCallbacks banner = sBannerCallbacks;
        final RewardedVideoCallbacks rewarded = sRewardedVideoCallbacks;
        if ((adTypes & (BANNER | BANNER_BOTTOM | BANNER_TOP | BANNER_VIEW | MREC)) != 0 && banner != null) {
            sMainHandler.post(banner::onBannerFailedToLoad);
        }
        if ((adTypes & REWARDED_VIDEO) != 0 && rewarded != null) {
            sMainHandler.post(rewarded::onRewardedVideoFailedToLoad);
        }
    }
}
