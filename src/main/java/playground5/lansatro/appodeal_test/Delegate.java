/*
 * Wraps the Appodeal ads SDK in static calls. The init method picks which ad networks to disable,
 * sets test mode and initializes the SDK for interstitial and MREC ads. The other methods check,
 * show and register callbacks for interstitials, MREC banners and rewarded videos. Rewarded-video
 * results reach the rest of the app as EventBus events. The TEST flag and the three name sets are
 * shared static state read by init, so TEST must be set before init is called.
 */
package playground5.lansatro.appodeal_test;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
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

public class Delegate {

    private static final String TAG = "appodeal";

    /**
     * Read only inside init, so changing it afterwards has no effect on network disabling or SDK
     * test mode.
     */
    public static boolean TEST = false;

    /**
     * Filled by init and never cleared; a repeated init adds the same names again, which the
     * HashSets ignore.
     */
    private static Set<String> ALL = new HashSet<>();
    private static Set<String> CERTIFIED = new HashSet<>();
    private static Set<String> DEFAULT_DISABLED = new HashSet<>();

    /**
     * With showAll true, every declared network except the four certified ones is disabled; with
     * showAll false, only the five default names are. For example, if ALL held admob, vungle and
     * ogury, showAll true would disable vungle and ogury.
     */
    public static void init(String key, Activity act, Boolean showAll) {
        Appodeal.disableLocationPermissionCheck();
        CERTIFIED.addAll(Arrays.asList(new String[]{"adcolony", "admob", "unity_ads", "ironsource"}));
        DEFAULT_DISABLED.addAll(Arrays.asList(new String[]{"vungle", "mintegral", "chartboost", "applovin", "startapp"}));
        // collect every network name declared in AppodealNetworks
        for (Field f: AppodealNetworks.class.getDeclaredFields()) {
            // Only String fields are taken as network names. A field that cannot be read throws
            // IllegalAccessException, which is swallowed, so that field is just left out of ALL.
            if (f.getType().equals(String.class)) {
                try {
                    ALL.add(f.get(null).toString());
                } catch (IllegalAccessException e) {
                }
            }
        }

        // Sets.difference returns a live view, so copying it into a new HashSet lets the removals
        // below change only this local set, not ALL or DEFAULT_DISABLED.
        Set<String> disabled = Sets.newHashSet(showAll ? Sets.difference(ALL, CERTIFIED) : DEFAULT_DISABLED);

        // when we test, we still want to see moke appodeal ads
        // even with disabled networks
        if (TEST) {
            disabled.remove("appodeal");
            disabled.remove("appodealx");
        }


        // Networks are disabled before initialize is called.
        for (String network : disabled) {
            Appodeal.disableNetwork(act, network);
        }

        Appodeal.setTesting(TEST);

        // The last flag passed to initialize is the inverse of showAll.
        Appodeal.initialize(act, key, Appodeal.INTERSTITIAL | Appodeal.MREC, !showAll);
    }

    public static boolean isInterstitialLoaded() {
        return Appodeal.isLoaded(Appodeal.INTERSTITIAL);
    }

    /**
     * Any Throwable from the SDK is printed and swallowed, so a failed show never reaches the
     * caller.
     */
    public static void showInterstitial(Activity act) {
        try {
            Appodeal.show(act, Appodeal.INTERSTITIAL);
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the SDK's MREC view for the caller to place in its own layout.
     */
    public static View getBanner(@NonNull Activity acc) {
        return Appodeal.getMrecView(acc);
    }

    /**
     * The callbacks registered here only log; the MREC ad is shown right after they are set.
     */
    public static void showBanner(@NonNull Activity acc) {
        try {
            BannerCallbacks bl = new BannerCallbacks() {
                @Override
                public void onBannerLoaded(int i, boolean b) {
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
            };
            Appodeal.setBannerCallbacks(bl);
            Appodeal.show(acc, Appodeal.MREC);
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only registers callbacks and does not request an ad itself. A load posts
     * RewardedAdLoadedEvent, and a finished video posts RewardedAdFinishedEvent.
     */
    public static void loadRewarded() {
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
            public void onRewardedVideoFinished(double v, String s) {
                Log.d("Appodeal", "onRewardedVideoFinished");
                // new Handler() binds to the calling thread's Looper. The event is posted 1500 ms
                // later and always carries 0, whatever amount v and name s the SDK reports.
                new Handler().postDelayed(() -> EventBus.getDefault().post(new RewardedAdFinishedEvent(0)), 1500);
            }

            @Override
            public void onRewardedVideoClosed(boolean b) {
                Log.d("Appodeal", "onRewardedVideoClosed");
            }

            @Override
            public void onRewardedVideoClicked() {
            }

            @Override
            public void onRewardedVideoExpired() {
            }
        });
    }

    /**
     * Unlike the interstitial and banner show calls, exceptions from this call are not caught.
     */
    public static void showRewarded(Activity act) {
        Appodeal.show(act, Appodeal.REWARDED_VIDEO);
    }

    public static boolean isRewardedLoaded() {
        return Appodeal.isLoaded(Appodeal.REWARDED_VIDEO);
    }

    public static void initRewarded(String key, Activity act) {
    }

}
