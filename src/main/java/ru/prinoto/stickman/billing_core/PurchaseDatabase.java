/*
 * Keeps purchased item ids in a SQLite file with a single table, one row per id. The constructor
 * opens the database for writing at once, creating the table on first use, so disk work happens on
 * the calling thread. insertPurchase, deletePurchase and queryAllPurchasedItems all use that one
 * handle, which close ends.
 */
package ru.prinoto.stickman.billing_core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.prinoto.stickman.StickmanApp;

/**
 * Local store of the purchased item ids. Each row holds the item id (_id) and the verification
 * text (verif) recorded with it: the id of the device the purchase was recorded on.
 */
public class PurchaseDatabase {

    private static final String DATABASE_NAME = "purchase.db";
    /**
     * onUpgrade does nothing, so raising this version leaves the old table as it is.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";

    public static final String PURCHASED_PRODUCT_ID_COL = "_id";
    public static final String PURCHASED_VERIF_COL = "verif";

    private static final String[] PURCHASED_COLUMNS = {
            PURCHASED_PRODUCT_ID_COL, PURCHASED_VERIF_COL
    };

    private final SQLiteDatabase mDb;
    private final DatabaseHelper mDatabaseHelper;

    public PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        mDatabaseHelper.close();
    }

    public void insertPurchase(String productId) {
        ContentValues values = new ContentValues();
        values.put(PURCHASED_PRODUCT_ID_COL, productId);
        values.put(PURCHASED_VERIF_COL, StickmanApp.sAndroidId);
        // The id is the primary key, so inserting an id again replaces its row and its verif with
        // the current device id.
        mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
    }

    public void deletePurchase(String productId) {
        // The id is bound as an argument rather than pasted into the SQL.
        mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?", new String[]{productId});
    }

    public Cursor queryAllPurchasedItems() {
        // Returns every row with both columns in no set order; the caller must close the cursor.
        return mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS, null, null, null, null, null);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
                    + PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
                    + PURCHASED_VERIF_COL + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
