/*
 * Provides one process-wide Room database holding the subscription and in-app tables, built lazily
 * on the first getInstance call and exposing the DAO that reads and writes both.
 */
package com.example.subs3.billingv3.disk;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.example.subs3.billingv3.InappStatus;
import com.example.subs3.billingv3.SubscriptionStatus;

@Database(entities = {SubscriptionStatus.class, InappStatus.class}, version = 1, exportSchema = false)
public abstract class PurchasesDatabase extends RoomDatabase {
  public abstract PurchasesDao purchasesDao();

  private static final String DATABASE_NAME = "subscriptions-db";

  private static volatile PurchasesDatabase INSTANCE;


  private static PurchasesDatabase buildDatabase(final Context appContext) {
    // With fallbackToDestructiveMigration, a schema version change that has no migration path
    // drops and recreates the tables, losing stored purchases.
    return Room.databaseBuilder(appContext, PurchasesDatabase.class, DATABASE_NAME)
        .fallbackToDestructiveMigration()
        .build();
  }

  // Double-checked locking builds at most one instance. The volatile field makes it visible to
  // other threads, and the application context avoids holding the caller's context.
  public static PurchasesDatabase getInstance(final Context context) {
    if (INSTANCE == null) {
      synchronized (PurchasesDatabase.class) {
        if (INSTANCE == null) {
          INSTANCE = buildDatabase(context.getApplicationContext());
        }
      }
    }
    return INSTANCE;
  }
}
