package com.example.subs3.billingv3;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.android.billingclient.api.Purchase;

/**
 * A subscription the user holds, as stored in the subscriptions table.
 */
@Entity(tableName = "subscriptions")
public class SubscriptionStatus {

    // Left at 0, the table assigns the key on insert.
    @PrimaryKey(autoGenerate = true)
    public int primaryKey;

    public String sku;

    public String purchaseToken;

    public boolean isEntitlementActive;

    public boolean willRenew;

    // Null when the end of the paid period is unknown; the billing client does not report it.
    public Long activeUntilMillisec;

    public boolean isFreeTrial;

    public boolean isGracePeriod;

    public boolean isAccountHold;

    public SubscriptionStatus() {
    }

    /**
     * The status of a subscription as the Play Store reports it. The purchase is stored under its
     * first SKU.
     */
    public static SubscriptionStatus fromPurchase(Purchase purchase) {
        SubscriptionStatus status = new SubscriptionStatus();
        status.sku = purchase.getSkus().get(0);
        status.purchaseToken = purchase.getPurchaseToken();
        status.isEntitlementActive = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
        status.willRenew = purchase.isAutoRenewing();
        return status;
    }
}
