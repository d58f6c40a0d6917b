/*
 * Builds the open helper for the purchases database and answers its lifecycle calls: on a new file
 * the delegate creates the `subscriptions` and `inapps` tables, on each open it checks their
 * structure against the expected columns, and on a successful open it keeps the connection and
 * starts change tracking. The invalidation tracker watches both tables so observed queries refresh
 * after writes. The DAO is built on first request and then shared by every caller. clearAllTables
 * deletes the rows of both tables together in one transaction and then compacts the file.
 */
package com.example.subs3.billingv3.disk;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Written by hand in the shape of Room 2.3 generated code (no annotation processor runs in this
 * build). Room.databaseBuilder finds it by name, next to PurchasesDatabase. The tables here must
 * match the SubscriptionStatus and InappStatus entities and the SQL in PurchasesDao_Impl.
 */
public final class PurchasesDatabase_Impl extends PurchasesDatabase {
  /**
   * Volatile, so a DAO assigned under the lock in purchasesDao is seen by threads that read this
   * field on the unlocked fast path.
   */
  private volatile PurchasesDao _purchasesDao;

  /**
   * The helper is built around the RoomOpenHelper callback, so each open of the file goes through
   * the delegate below, which creates, checks or drops the tables.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // This version must match the version in @Database.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The key columns are NOT NULL because the entities hold them as int.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `subscriptions` (`primaryKey` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sku` TEXT, `purchaseToken` TEXT, `isEntitlementActive` INTEGER NOT NULL, `willRenew` INTEGER NOT NULL, `activeUntilMillisec` INTEGER, `isFreeTrial` INTEGER NOT NULL, `isGracePeriod` INTEGER NOT NULL, `isAccountHold` INTEGER NOT NULL)");
        // No column besides `primaryKey` is unique, so the table itself allows several rows with
        // the same `sku`.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `inapps` (`primaryKey` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sku` TEXT, `purchaseToken` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash is checked on every open; a different one counts as a schema change,
        // which the destructive fallback answers by recreating the tables.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9bb6d126c603e47164361523141f1f40')");
      }

      // Drops both data tables but leaves `room_master_table` in place, then tells each registered
      // callback that the data was discarded.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `subscriptions`");
        _db.execSQL("DROP TABLE IF EXISTS `inapps`");
        // The callback list may be null, so it is checked before the loop; its size is read once,
        // before the first call.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after createAllTables on a new file, forwarding the event to each registered
      // callback.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // The connection is stored and change tracking set up before the user callbacks run, so the
      // tracker is ready before any callback touches either table.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Nothing needs restoring after a migration.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Compares each table's actual structure with the expected one. The first mismatch returns
      // an invalid result naming both, and the open fails.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The map is sized for the nine columns; each Column gives the name, type, notNull,
        // position in the primary key (1 for `primaryKey`, 0 for the rest) and a null default.
        // notNull is true exactly where the CREATE statement says NOT NULL, so the two must change
        // together.
        final HashMap<String, TableInfo.Column> _columnsSubscriptions = new HashMap<String, TableInfo.Column>(9);
        _columnsSubscriptions.put("primaryKey", new TableInfo.Column("primaryKey", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptions.put("sku", new TableInfo.Column("sku", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptions.put("purchaseToken", new TableInfo.Column("purchaseToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptions.put("isEntitlementActive", new TableInfo.Column("isEntitlementActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptions.put("willRenew", new TableInfo.Column("willRenew", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptions.put("activeUntilMillisec", new TableInfo.Column("activeUntilMillisec", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptions.put("isFreeTrial", new TableInfo.Column("isFreeTrial", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptions.put("isGracePeriod", new TableInfo.Column("isGracePeriod", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscriptions.put("isAccountHold", new TableInfo.Column("isAccountHold", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSubscriptions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSubscriptions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSubscriptions = new TableInfo("subscriptions", _columnsSubscriptions, _foreignKeysSubscriptions, _indicesSubscriptions);
        // TableInfo.read takes the live table's columns, foreign keys and indices from the file;
        // adding a field to SubscriptionStatus without adding it both here and to the CREATE
        // statement makes the two unequal.
        final TableInfo _existingSubscriptions = TableInfo.read(_db, "subscriptions");
        if (! _infoSubscriptions.equals(_existingSubscriptions)) {
          return new RoomOpenHelper.ValidationResult(false, "subscriptions(com.example.subs3.billingv3.SubscriptionStatus).\n"
                  + " Expected:\n" + _infoSubscriptions + "\n"
                  + " Found:\n" + _existingSubscriptions);
        }
        // The same check for `inapps`, with its three columns.
        final HashMap<String, TableInfo.Column> _columnsInapps = new HashMap<String, TableInfo.Column>(3);
        _columnsInapps.put("primaryKey", new TableInfo.Column("primaryKey", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInapps.put("sku", new TableInfo.Column("sku", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInapps.put("purchaseToken", new TableInfo.Column("purchaseToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInapps = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInapps = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoInapps = new TableInfo("inapps", _columnsInapps, _foreignKeysInapps, _indicesInapps);
        final TableInfo _existingInapps = TableInfo.read(_db, "inapps");
        if (! _infoInapps.equals(_existingInapps)) {
          return new RoomOpenHelper.ValidationResult(false, "inapps(com.example.subs3.billingv3.InappStatus).\n"
                  + " Expected:\n" + _infoInapps + "\n"
                  + " Found:\n" + _existingInapps);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9bb6d126c603e47164361523141f1f40", "e3860623001728c9fefd196c30a322fe");
    // The name and context come from the builder's configuration, and the factory it supplies
    // creates the helper, so every open of the file runs through the callback above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Changes to either table notify the LiveData queries of PurchasesDao_Impl.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // A table not named in this list would never notify the queries that observe it.
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "subscriptions","inapps");
  }

  /**
   * Empties both tables. Throws when called on the main thread.
   */
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      // SQLite ignores a change to foreign_keys inside a transaction, so on older devices it is
      // switched off before beginTransaction; defer_foreign_keys holds only for the open
      // transaction, so it is set after.
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Both deletes share one transaction, so either both tables end up empty or, on failure,
      // neither changes.
      _db.execSQL("DELETE FROM `subscriptions`");
      _db.execSQL("DELETE FROM `inapps`");
      super.setTransactionSuccessful();
    } finally {
      // Ends the transaction even when a delete throws; if setTransactionSuccessful was not
      // reached, the deletes are rolled back.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // The checkpoint writes the write-ahead log back into the main file, and VACUUM then shrinks
      // the file; VACUUM cannot run inside a transaction, so it is skipped while the caller still
      // holds an outer one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public PurchasesDao purchasesDao() {
    // Fast path without the lock; the second check inside the lock stops two racing threads from
    // building two instances.
    if (_purchasesDao != null) {
      return _purchasesDao;
    } else {
      synchronized(this) {
        if(_purchasesDao == null) {
          _purchasesDao = new PurchasesDao_Impl(this);
        }
        return _purchasesDao;
      }
    }
  }
}
