package com.example.subs3.billingv3;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Executors shared by the purchase storage. The single disk thread runs database writes one at a
 * time, in the order they were submitted.
 */
public class AppExecutors {

    public final Executor diskIO;

    public AppExecutors() {
        this(Executors.newSingleThreadExecutor());
    }

    public AppExecutors(Executor diskIO) {
        this.diskIO = diskIO;
    }
}
