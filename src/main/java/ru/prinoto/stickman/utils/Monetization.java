/*
 * Keeps the persisted choice between subscription and one-time purchase under the "mon_subs"
 * preference. decideOnSubs fixes the flag once, and isSubs, the export warning and the purchase
 * screen choice read it afterwards.
 */
package ru.prinoto.stickman.utils;

import android.app.Activity;

import com.example.subs3.IPurchases;
import com.lansatro.commons.utils.CountryPolicy;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.analytics2.Analytics2;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Scene;

public class Monetization {

    private static final String TAG = "monetization";

    public static final String PREF_SUBS = "mon_subs";

    /**
     * has() is checked first so that an undecided state reads as false and never reaches
     * getBooleanOrThrow.
     */
    public static boolean isSubs() {
        return PrefUtils.has(Monetization.PREF_SUBS) && PrefUtils.getBooleanOrThrow(Monetization.PREF_SUBS);
    }

    /**
     * More than two chunks counts as long: a scene with 3 chunks qualifies, one with 2 does not.
     */
    public static boolean longEnoughForPaywall(Scene s) {
        return s.mChunks.size() > 2;
    }

    /**
     * Warns only when all three checks pass: subscription mode is on, the user lacks the ALL perk,
     * and the scene is long enough. The dialog goes through oneShot under the key "paid_exp_warn".
     */
    public static void showPaidExportWarningMaybe(@Nonnull Scene scene, @Nonnull Activity c) {
        if (!Monetization.isSubs()) {
            return;
        }

        if (StickmanApp.sInstance.getPurchases().isEntitledToBlocking(IPurchases.AVAILABLE_PERKS.ALL)) {
            return;
        }

        if (Monetization.longEnoughForPaywall(scene)) {
            DialogUtils.oneShot(c, "paid_exp_warn", () -> DialogUtils.paidExportWarning(c));
        }
    }

    public static void debugSwitchSub(boolean s) {
        PrefUtils.writeBoolean(Monetization.PREF_SUBS, s);
    }

    /**
     * The first call stores the decision, and every later call returns the stored value.
     * Subscription is chosen only for a first install in an experimental-tier country. The
     * analytics event also reports whether the phone country came back as "<unknown>".
     */
    public static boolean decideOnSubs() {
        if (PrefUtils.has(Monetization.PREF_SUBS)) {
            return PrefUtils.getBooleanOrThrow(Monetization.PREF_SUBS); // already decided
        }

        boolean firstInstall = PrefUtils.isInstalledForFirstTime();
        String phoneCountry = CountryPolicy.getCountryByPhone();
        boolean subs = false;

        if (CountryPolicy.isExpTier() && firstInstall) {
            subs = true;
        }
        PrefUtils.writeBoolean(Monetization.PREF_SUBS, subs);

        Analytics2.eventOnDecideSubs(subs, "<unknown>".equals(phoneCountry));
        return subs;
    }


}
