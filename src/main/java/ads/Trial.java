package ads;

import com.example.subs3.IPurchases;
import com.lansatro.commons.utils.PrefUtils;

import ru.prinoto.stickman.FeatureFlags;
import ru.prinoto.stickman.StickmanApp;

/**
 * The introductory sale and the no-ads state. The sale runs for a fixed time from the first
 * install; no ads are shown only to those entitled to it through a purchase (a subscription's
 * free trial included, as the store reports it).
 */
public class Trial {

    /**
     * Length of the introductory sale, in seconds.
     */
    private static final long SALE_DURATION = 48 * 60 * 60;

    public static boolean isInTrialNoAds() {
        return StickmanApp.sInstance.getPurchases().isEntitledToBlocking(IPurchases.AVAILABLE_PERKS.NO_ADS);
    }

    /**
     * Seconds left until the introductory sale ends; 0 when it is over, switched off, or the
     * user has already bought everything.
     */
    public static long timeUntilSaleEnds() {
        if (!FeatureFlags.INITIAL_SALE_OFFER) {
            return 0;
        }
        if (StickmanApp.sInstance.getPurchases().isEntitledToBlocking(IPurchases.AVAILABLE_PERKS.ALL)) {
            return 0;
        }
        long elapsed = (System.currentTimeMillis() - PrefUtils.getFirstInstalledTimestamp()) / 1000;
        return Math.max(0, SALE_DURATION - Math.max(0, elapsed));
    }
}
