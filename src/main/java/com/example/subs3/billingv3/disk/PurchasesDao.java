package com.example.subs3.billingv3.disk;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.example.subs3.billingv3.InappStatus;
import com.example.subs3.billingv3.SubscriptionStatus;

import java.util.List;

/**
 * Reads and writes the stored purchases. The plain (non-LiveData) methods block, so they must not
 * run on the main thread.
 */
@Dao
public interface PurchasesDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSubscriptions(List<SubscriptionStatus> subs);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertInapps(List<InappStatus> inapps);

    @Query("DELETE FROM subscriptions")
    void deleteAllSubs();

    @Query("DELETE FROM inapps")
    void deleteAllInapps();

    @Query("DELETE FROM inapps WHERE sku = :sku")
    void deleteInapp(String sku);

    @Query("DELETE FROM subscriptions WHERE sku = :sku")
    void deleteSub(String sku);

    // Null when the SKU is not stored.
    @Query("SELECT * FROM inapps WHERE sku = :sku")
    InappStatus getInapp(String sku);

    @Query("SELECT * FROM subscriptions WHERE sku = :sku")
    SubscriptionStatus getSubscription(String sku);

    @Query("SELECT * FROM inapps")
    LiveData<List<InappStatus>> getAllInapps();

    @Query("SELECT * FROM subscriptions")
    LiveData<List<SubscriptionStatus>> getAllSubscriptions();

    // Holds null while the SKU is not stored.
    @Query("SELECT * FROM inapps WHERE sku = :sku")
    LiveData<InappStatus> getInappLive(String sku);

    @Query("SELECT * FROM subscriptions WHERE sku = :sku")
    LiveData<SubscriptionStatus> getSubLive(String sku);

    @Query("SELECT COUNT(*) FROM subscriptions")
    int subsNum();

    @Query("SELECT COUNT(*) FROM inapps")
    int inappsNum();
}
