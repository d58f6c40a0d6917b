/*
 * Answers purchase questions from PurchaseDatabase. Each method opens its own database, walks
 * every row from queryAllPurchasedItems and closes it again. An "_id" of "all" counts as a match
 * for any requested item in both getVerifyString and isUnlockedAll.
 */
package ru.prinoto.stickman.utils;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.inject.internal.Preconditions;

import java.util.HashSet;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.billing_core.PurchaseDatabase;

public class DbUtils {

    /**
     * Returns the "verif" value of the first row, in cursor order, whose id is "all" or itemId. It
     * returns null when no row matches, and throws IllegalStateException when the matching row has
     * an empty value.
     */
    public static String getVerifyString(Context context, String itemId) {
        PurchaseDatabase db = new PurchaseDatabase(context);
        Cursor cursor = db.queryAllPurchasedItems();
        try {
            while (cursor.moveToNext()) {
                final String itemIdInDb = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                if ("all".equals(itemIdInDb)  || itemId.equals(itemIdInDb) ) {
                    String verif = cursor.getString(cursor.getColumnIndexOrThrow("verif"));
                    Preconditions.checkState(!TextUtils.isEmpty(verif));
                    return verif;
                }
            }
            return null;
        } finally {
            cursor.close();
            db.close();
        }
    }

    /**
     * Passing "all" means only an "all" row can make this true.
     */
    public static boolean isUnlockedAll() {
        return isUnlockedAll(StickmanApp.sInstance, "all");
    }

    /**
     * True when itemId itself or "all" has been bought.
     */
    public static boolean isUnlocked(String itemId) {
        return isUnlockedAll(StickmanApp.sInstance, itemId);
    }

    /**
     * For a null or empty id, one row of any kind is enough to return true. With no rows the
     * result is false even for an empty id. A null id takes the anyItem path, so equals is never
     * called on it.
     */
    public static boolean isUnlockedAll(Context context, String itemId) {
        // an empty id matches any purchase
        boolean anyItem = TextUtils.isEmpty(itemId);
        PurchaseDatabase db = new PurchaseDatabase(context);
        // try-with-resources closes the cursor, and the finally block closes the database
        // afterwards, including on an early return.
        try (Cursor cursor = db.queryAllPurchasedItems()) {
            while (cursor.moveToNext()) {

                if (anyItem)
                    return true;

                final String itemIdInDb = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                if ("all".equals(itemIdInDb)  || itemId.equals(itemIdInDb) ) {
                    return true;
                }
            }
        } finally {
            db.close();
        }

        return false;
    }

    /**
     * Ids go into a set, so repeated rows collapse to one entry.
     */
    public static HashSet<String> getPurchases(Context context) {
        HashSet<String> purchases = new HashSet<>();
        PurchaseDatabase db = new PurchaseDatabase(context);
        Cursor cursor = db.queryAllPurchasedItems();
        try {
            while (cursor.moveToNext()) {
                purchases.add(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            }
        } finally {
            cursor.close();
            db.close();
        }
        return purchases;
    }

    public static void unlock(Context ctx, String itemId) {
        PurchaseDatabase db = new PurchaseDatabase(ctx);
        db.insertPurchase(itemId);
        db.close();
    }

    /**
     * Removes rows one id at a time while iterating the same query's cursor, and closes both the
     * cursor and the database even if a delete throws.
     */
    public static void deleteAll(Context context) {
        PurchaseDatabase db = new PurchaseDatabase(context);
        Cursor cursor = db.queryAllPurchasedItems();
        try {
            while (cursor.moveToNext()) {
                String itemId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                db.deletePurchase(itemId);
            }
        } finally {
            cursor.close();
            db.close();
        }
    }
}
