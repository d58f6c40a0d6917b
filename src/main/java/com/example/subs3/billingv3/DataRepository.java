/*
 * Keeps one process-wide repository that pairs the local purchase store with the billing client
 * lifecycle. Both references are fixed when the single instance is built.
 */
package com.example.subs3.billingv3;

import com.example.subs3.billingv3.core.BillingClientLifecycle;
import com.example.subs3.billingv3.disk.LocalDataSource;

public class DataRepository {

    // For Singleton instantiation
    private static volatile DataRepository INSTANCE = null;
    private final LocalDataSource localDataSource;
    private final BillingClientLifecycle billingClientLifecycle;

    private DataRepository(
        LocalDataSource localDataSource,
        BillingClientLifecycle billingClientLifecycle) {
      this.localDataSource = localDataSource;
      this.billingClientLifecycle = billingClientLifecycle;
    }

    /**
     * Uses double-checked locking on the volatile field. Only the first call's arguments are used;
     * later calls return the existing instance and ignore what they pass.
     */
    public static DataRepository getInstance(LocalDataSource localDataSource, BillingClientLifecycle billingClientLifecycle) {
        if (INSTANCE == null) {
            synchronized(DataRepository.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DataRepository(localDataSource, billingClientLifecycle);
                }
            }
        }
        return INSTANCE;
    }



}
