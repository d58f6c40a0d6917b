/*
 * Runs the app's ad code under Robolectric, with a bare FragmentActivity as host, and checks what
 * gets loaded and shown. Purchases go through PurchaseFlowTest's helpers: storePurchase stores
 * one, inDb runs work on the purchase store, and idle lets queued work finish. Stored purchases
 * are wiped after each test, so a no-ads purchase from one test cannot hide ads in the next.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.*;
import static ru.prinoto.stickman.billing_v3.PurchaseFlowTest.idle;
import static ru.prinoto.stickman.billing_v3.PurchaseFlowTest.inDb;
import static ru.prinoto.stickman.billing_v3.PurchaseFlowTest.storePurchase;

import androidx.fragment.app.FragmentActivity;

import com.appodeal.ads.MrecView;
import com.lansatro.events.RewardedAdFinishedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.prinoto.stickman.utils.AdsUtils;

/**
 * Ads as the preview asks for them: on the Appodeal stand-in no ad ever loads, so the banner place
 * stays empty and no interstitial or rewarded video is shown; with the no-ads purchase stored, no
 * ad is asked for at all.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @After
    public void forgetPurchases() {
        inDb(dao -> {
            dao.deleteAllInapps();
            dao.deleteAllSubs();
        });
    }

    @Test
    public void adsAreAskedForUntilTheNoAdsPurchaseIsStoredAndNoneEverLoads() {
        FragmentActivity preview = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get();
        assertFalse(AdsUtils.hideAds());
        assertTrue(AdsUtils.shouldLoadInterstitial());

        InterstitialCallback.init(preview);
        SquareBanner banner = new SquareBanner();
        // commitNow adds the banner fragment at once, so its view exists before idle runs.
        preview.getSupportFragmentManager().beginTransaction().add(android.R.id.content, banner).commitNow();
        idle();
        // The banner still creates its MrecView even though no ad ever arrives.
        assertTrue(banner.getView() instanceof MrecView);
        assertFalse(InterstitialCallback.isInterstitialLoaded());

        // Storing the no-ads subscription flips both checks without any new init call.
        storePurchase("noads_sub");
        assertTrue(AdsUtils.hideAds());
        assertFalse(AdsUtils.shouldLoadInterstitial());
    }

    @Test
    public void rewardedVideoThatNeverLoadsGrantsNothing() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        RewardWatcher watcher = new RewardWatcher();
        // The watcher counts each RewardedAdFinishedEvent posted on the default bus. Unregistering
        // it in finally stops it from counting in later tests, even when an assertion here fails.
        EventBus.getDefault().register(watcher);
        try {
            InterstitialCallback.init(host.get());
            InterstitialCallback.loadRewarded();
            idle();
            assertFalse(InterstitialCallback.isRewardedLoaded());
            // Showing a rewarded video that never loaded must post no finish event.
            InterstitialCallback.showRewarded(host.get());
            idle();
            assertEquals(0, watcher.finished);
        } finally {
            EventBus.getDefault().unregister(watcher);
        }
    }

    public static class RewardWatcher {
        int finished;

        /**
         * The handler is public because EventBus finds subscriber methods only when they are
         * public.
         */
        @Subscribe
        public void onFinished(RewardedAdFinishedEvent event) {
            finished++;
        }
    }
}
