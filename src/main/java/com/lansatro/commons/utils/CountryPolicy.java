package com.lansatro.commons.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Country-dependent choices (ads timing, subscription offer, age check, community pack). The
 * country comes from the SIM, then the mobile network.
 */
public class CountryPolicy {

    private static final String UNKNOWN = "<unknown>";

    /**
     * Highest-income markets.
     */
    private static final Set<String> TIER1 = new HashSet<>(Arrays.asList(
            "us", "ca", "gb", "ie", "au", "nz", "de", "at", "ch", "fr", "nl", "be", "lu",
            "dk", "se", "no", "fi", "is", "jp", "kr", "sg"));

    /**
     * Countries where the VK community pack is shown.
     */
    private static final Set<String> COMMUNITY = new HashSet<>(Arrays.asList(
            "ru", "ua", "by", "kz"));

    /**
     * Lower-case ISO 3166 code such as "us", or "<unknown>" when there is no SIM or network
     * country (tablets without telephony, airplane mode).
     */
    public static String getCountryByPhone() {
        Context ctx = StaticContextHolder.mCtx;
        if (ctx == null) {
            return UNKNOWN;
        }
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return UNKNOWN;
        }
        String country = tm.getSimCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = tm.getNetworkCountryIso();
        }
        return TextUtils.isEmpty(country) ? UNKNOWN : country.toLowerCase(Locale.US);
    }

    public static boolean isUnknown() {
        return UNKNOWN.equals(getCountryByPhone());
    }

    public static boolean isUSA() {
        return "us".equals(getCountryByPhone());
    }

    public static boolean isTier1() {
        return TIER1.contains(getCountryByPhone());
    }

    /**
     * The tier that gets the subscription experiment: the tier-1 countries.
     */
    public static boolean isExpTier() {
        return isTier1();
    }

    /**
     * The community pack is only shown where its community lives; an unknown country hides it.
     */
    public static boolean hideCommunityPack() {
        return !COMMUNITY.contains(getCountryByPhone());
    }
}
