/*
 * Wraps the Appodeal ads SDK in static helpers for MREC banners, interstitials and rewarded video.
 * init must run first: it fills the static network sets, disables a subset of networks chosen by
 * the kids flag and TEST, then initializes the SDK. loadRewarded registers callbacks that forward
 * load and finish events to the default EventBus, and showRewarded then displays the ad. TEST is
 * read inside init, so it must be set before init is called.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.AppodealNetworks;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.google.common.collect.Sets;
import com.lansatro.events.RewardedAdFinishedEvent;
import com.lansatro.events.RewardedAdLoadedEvent;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class AppodealDelegate {
    private static final String TAG = "appodeal";
    public static boolean TEST;

    /**
     * ALL is filled by init through reflection, while CERTIFIED and DEFAULT_DISABLED are fixed
     * lists. init adds to these sets without clearing them, so repeated calls only re-add names
     * the HashSets already hold.
     */
    private static Set<String> ALL = new HashSet<>();
    private static Set<String> CERTIFIED = new HashSet<>();
    private static Set<String> DEFAULT_DISABLED = new HashSet<>();

    public static View getBanner(Activity a) {
        // Returns the SDK's MREC view for the caller to place in its own layout.
        return Appodeal.getMrecView(a);
    }

    public static void init(String key, Activity activity, Boolean kids) {
        Appodeal.disableLocationPermissionCheck();

        // Networks that stay enabled in kids mode, where every other name in ALL is disabled.
        CERTIFIED.addAll(Arrays.asList("adcolony",
                "admob",
                "unity_ads",
                "ironsource"));
        // Networks switched off when kids mode is off.
        DEFAULT_DISABLED.addAll(Arrays.asList("vungle",
                "mintegral",
                "chartboost",
                "applovin",
                "facebook",
                "startapp"));

        // Collect every network name declared in AppodealNetworks
        Field[] fields = AppodealNetworks.class.getDeclaredFields();
        for (Field f : fields) {
            // Only String constants are collected, and get(null) reads their static values.
            if (f.getType().equals(String.class)) {
                try {
                    ALL.add(f.get(null).toString());
                } catch (IllegalAccessException ignored) {}
            }
        }

        // Example: with kids true and ALL = {admob, vungle, appodeal}, disabled becomes {vungle,
        // appodeal}. Sets.difference returns a view, so newHashSet copies it into a mutable set
        // that the remove below can change.
        Set<String> disabled = Sets.newHashSet(kids ? Sets.difference(ALL, CERTIFIED) : DEFAULT_DISABLED);

        // In test mode the "appodeal" network stays enabled even when the chosen set lists it.
        if (TEST) {
            disabled.remove("appodeal");
        }

        for (String network : disabled) {
            Appodeal.disableNetwork(activity, network);
        }

        Appodeal.setTesting(TEST);
        // The last argument is true only when kids mode is off.
        Appodeal.initialize(activity, key, 259, !kids);
    }

    public static void initRewarded(String key, Activity activity) {
    }

    public static boolean isInterstitialLoaded() {
        return Appodeal.isLoaded(Appodeal.INTERSTITIAL);
    }

    public static boolean isRewardedLoaded() {
        return Appodeal.isLoaded(Appodeal.REWARDED_VIDEO);
    }

    public static void loadRewarded() {
        // Each call replaces the SDK's rewarded callbacks, so it must run before showRewarded for
        // the load and finish events to reach the EventBus.
        Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
            @Override
            public void onRewardedVideoLoaded(boolean b) {
                Log.d("Appodeal", "onRewardedVideoLoaded");
                EventBus.getDefault().post(new RewardedAdLoadedEvent());
            }

            @Override
            public void onRewardedVideoFailedToLoad() {
                Log.d("Appodeal", "onRewardedVideoFailedToLoad");
            }

            @Override
            public void onRewardedVideoShown() {
                Log.d("Appodeal", "onRewardedVideoShown");
            }

            @Override
            public void onRewardedVideoShowFailed() {

            }

            @Override
            public void onRewardedVideoFinished(double v, final String s) {
                Log.d("Appodeal", "onRewardedVideoFinished");
                // The finish event is posted 1.5 s later through a Handler on the calling thread's
                // looper, and it always carries 0, whatever amount v and name s the SDK reports.
                new Handler().postDelayed(() ->
                        EventBus.getDefault().post(new RewardedAdFinishedEvent(0)), 1500);
            }

            @Override
            public void onRewardedVideoClosed(boolean b) {
                Log.d("Appodeal", "onRewardedVideoClosed");
            }

            @Override
            public void onRewardedVideoExpired() {

            }

            @Override
            public void onRewardedVideoClicked() {

            }
        });
    }

    public static void showBanner(Activity activity) {
        try {
            // These callbacks only log. Any Throwable from registering them or showing the banner
            // is printed rather than passed to the caller.
            Appodeal.setBannerCallbacks(new BannerCallbacks() {
                @Override
                public void onBannerLoaded(int height, boolean isPrecache) {
                    Log.d(TAG, "banner loaded");
                }

                @Override
                public void onBannerFailedToLoad() {
                    Log.d(TAG, "banner failed to load");
                }

                @Override
                public void onBannerShown() {

                }

                @Override
                public void onBannerShowFailed() {
                    Log.d(TAG, "banner show failed");
                }

                @Override
                public void onBannerClicked() {

                }

                @Override
                public void onBannerExpired() {

                }
            });
            Appodeal.show(activity, 256);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void showInterstitial(Activity activity) {
        try {
            // As with banners, SDK errors are printed, not rethrown.
            Appodeal.show(activity, Appodeal.INTERSTITIAL);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void showRewarded(Activity activity) {
        // Unlike the banner and interstitial helpers, this call is not wrapped, so SDK exceptions
        // reach the caller.
        Appodeal.show(activity, Appodeal.REWARDED_VIDEO);
    }

}
