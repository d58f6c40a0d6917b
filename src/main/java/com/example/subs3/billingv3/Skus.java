package com.example.subs3.billingv3;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The products sold in the app, each mapped to its Play Billing type. Every key except
 * "noads_sub" unlocks all content; every key removes the ads.
 */
public class Skus {

    public static final Map<String, String> SKUS = ImmutableMap.of(
            "all", BillingClient.SkuType.INAPP,
            "all_discounted", BillingClient.SkuType.INAPP,
            "noads_sub", BillingClient.SkuType.SUBS,
            "annual_1", BillingClient.SkuType.SUBS);

    /**
     * False for a SKU that is not listed above.
     */
    public static boolean isInApp(String sku) {
        return BillingClient.SkuType.INAPP.equals(SKUS.get(sku));
    }

    public static boolean isSub(String sku) {
        return BillingClient.SkuType.SUBS.equals(SKUS.get(sku));
    }

    // A purchase is stored under its first SKU, so that is the one classified.
    public static boolean isInApp(Purchase purchase) {
        return !purchase.getSkus().isEmpty() && isInApp(purchase.getSkus().get(0));
    }

    public static boolean isSub(Purchase purchase) {
        return !purchase.getSkus().isEmpty() && isSub(purchase.getSkus().get(0));
    }

    /**
     * The SKUs of one type (BillingClient.SkuType.INAPP or SUBS), for a SKU details query.
     */
    public static List<String> ofType(String skuType) {
        List<String> skus = new ArrayList<>();
        for (Map.Entry<String, String> entry : SKUS.entrySet()) {
            if (entry.getValue().equals(skuType)) {
                skus.add(entry.getKey());
            }
        }
        return skus;
    }
}
