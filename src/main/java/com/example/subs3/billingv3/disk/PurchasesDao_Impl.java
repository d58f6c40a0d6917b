/*
 * Stores two kinds of purchase records, subscription rows and in-app rows, in a Room-managed
 * SQLite database and reads them back either once or as LiveData that re-queries whenever its
 * table changes. The constructor builds insert adapters and reusable delete statements tied to the
 * same database. Each write method wraps its statement in a transaction, and each read method maps
 * cursor columns back onto entity fields. Booleans are stored as 1/0 integers, and null strings
 * and a null timestamp are stored as SQL NULL. One-shot reads release their query in a finally
 * block, while LiveData reads keep theirs until the holder is finalized.
 */
package com.example.subs3.billingv3.disk;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.example.subs3.billingv3.InappStatus;
import com.example.subs3.billingv3.SubscriptionStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class PurchasesDao_Impl implements PurchasesDao {
  /**
   * Every statement, query and transaction in this class runs against this database, which also
   * supplies the executor and invalidation tracker used by the LiveData reads.
   */
  private final RoomDatabase __db;

  /**
   * The insert uses OR REPLACE, so a row whose primary key already exists overwrites the stored
   * row instead of failing the insert.
   */
  private final EntityInsertionAdapter __insertionAdapterOfSubscriptionStatus;

  private final EntityInsertionAdapter __insertionAdapterOfInappStatus;

  /**
   * This statement is shared across calls: each delete method acquires it and hands it back with
   * release, so binding and executing must stay between those two calls.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllSubs;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllInapps;

  private final SharedSQLiteStatement __preparedStmtOfDeleteInapp;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSub;

  public PurchasesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSubscriptionStatus = new EntityInsertionAdapter<SubscriptionStatus>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) binds NULL for the key column when the entity's primaryKey is 0 and binds
        // the value unchanged otherwise, e.g. primaryKey 0 becomes NULL and 7 stays 7.
        return "INSERT OR REPLACE INTO `subscriptions`(`primaryKey`,`sku`,`purchaseToken`,`isEntitlementActive`,`willRenew`,`activeUntilMillisec`,`isFreeTrial`,`isGracePeriod`,`isAccountHold`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SubscriptionStatus value) {
        // Bind positions 1 to 9 follow the column order in createQuery; changing one without the
        // other writes values into the wrong columns.
        stmt.bindLong(1, value.primaryKey);
        if (value.sku == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.sku);
        }
        if (value.purchaseToken == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.purchaseToken);
        }
        final int _tmp;
        // Booleans go in as 1 or 0, and the read methods turn them back with != 0, so any nonzero
        // stored value reads as true.
        _tmp = value.isEntitlementActive ? 1 : 0;
        stmt.bindLong(4, _tmp);
        final int _tmp_1;
        _tmp_1 = value.willRenew ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        // activeUntilMillisec is a boxed value. A null is bound as SQL NULL rather than unboxed,
        // because unboxing a null would throw NullPointerException.
        if (value.activeUntilMillisec == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.activeUntilMillisec);
        }
        final int _tmp_2;
        _tmp_2 = value.isFreeTrial ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isGracePeriod ? 1 : 0;
        stmt.bindLong(8, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isAccountHold ? 1 : 0;
        stmt.bindLong(9, _tmp_4);
      }
    };
    this.__insertionAdapterOfInappStatus = new EntityInsertionAdapter<InappStatus>(__db) {
      @Override
      public String createQuery() {
        // The in-app insert uses the same key scheme as subscriptions: a primaryKey of 0 is sent
        // as NULL, and OR REPLACE overwrites any row with a matching key.
        return "INSERT OR REPLACE INTO `inapps`(`primaryKey`,`sku`,`purchaseToken`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InappStatus value) {
        stmt.bindLong(1, value.primaryKey);
        if (value.sku == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.sku);
        }
        if (value.purchaseToken == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.purchaseToken);
        }
      }
    };
    // These two statements take no arguments and empty a whole table each time they run.
    this.__preparedStmtOfDeleteAllSubs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM subscriptions";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllInapps = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM inapps";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteInapp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A sku bound as NULL never satisfies sku = ?, because SQL equality with NULL is never
        // true, so a null argument deletes nothing.
        final String _query = "DELETE FROM inapps WHERE sku = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteSub = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM subscriptions WHERE sku = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertSubscriptions(List<SubscriptionStatus> subs) {
    // The whole list is inserted in one transaction. If any row throws, setTransactionSuccessful
    // is skipped and endTransaction rolls back the rows already written, so the table keeps none
    // of that call's rows.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSubscriptionStatus.insert(subs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertInapps(List<InappStatus> inapps) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfInappStatus.insert(inapps);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllSubs() {
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllSubs.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllSubs.release(_stmt);
    }
  }

  @Override
  public void deleteAllInapps() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllInapps.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllInapps.release(_stmt);
    }
  }

  @Override
  public void deleteInapp(String sku) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteInapp.acquire();
    __db.beginTransaction();
    try {
      // A null sku is bound as SQL NULL, which matches no row, so deleteInapp(null) leaves the
      // table unchanged.
      if (sku == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, sku);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteInapp.release(_stmt);
    }
  }

  @Override
  public void deleteSub(String sku) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSub.acquire();
    __db.beginTransaction();
    try {
      if (sku == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, sku);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteSub.release(_stmt);
    }
  }

  @Override
  public InappStatus getInapp(String sku) {
    final String _sql = "SELECT * FROM inapps WHERE sku = ?";
    // acquire takes a query object sized for one argument. It must be released, which the finally
    // block does after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sku == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sku);
    }
    // The query runs synchronously on the calling thread, and its cursor is always closed in
    // finally.
    final Cursor _cursor = __db.query(_statement);
    try {
      // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks the named column,
      // so a schema mismatch fails here rather than returning wrong data.
      final int _cursorIndexOfPrimaryKey = _cursor.getColumnIndexOrThrow("primaryKey");
      final int _cursorIndexOfSku = _cursor.getColumnIndexOrThrow("sku");
      final int _cursorIndexOfPurchaseToken = _cursor.getColumnIndexOrThrow("purchaseToken");
      final InappStatus _result;
      // Only the first row is mapped, so extra rows with the same sku are ignored, and no matching
      // row returns null.
      if(_cursor.moveToFirst()) {
        _result = new InappStatus();
        _result.primaryKey = _cursor.getInt(_cursorIndexOfPrimaryKey);
        _result.sku = _cursor.getString(_cursorIndexOfSku);
        _result.purchaseToken = _cursor.getString(_cursorIndexOfPurchaseToken);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SubscriptionStatus getSubscription(String sku) {
    final String _sql = "SELECT * FROM subscriptions WHERE sku = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sku == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sku);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfPrimaryKey = _cursor.getColumnIndexOrThrow("primaryKey");
      final int _cursorIndexOfSku = _cursor.getColumnIndexOrThrow("sku");
      final int _cursorIndexOfPurchaseToken = _cursor.getColumnIndexOrThrow("purchaseToken");
      final int _cursorIndexOfIsEntitlementActive = _cursor.getColumnIndexOrThrow("isEntitlementActive");
      final int _cursorIndexOfWillRenew = _cursor.getColumnIndexOrThrow("willRenew");
      final int _cursorIndexOfActiveUntilMillisec = _cursor.getColumnIndexOrThrow("activeUntilMillisec");
      final int _cursorIndexOfIsFreeTrial = _cursor.getColumnIndexOrThrow("isFreeTrial");
      final int _cursorIndexOfIsGracePeriod = _cursor.getColumnIndexOrThrow("isGracePeriod");
      final int _cursorIndexOfIsAccountHold = _cursor.getColumnIndexOrThrow("isAccountHold");
      final SubscriptionStatus _result;
      if(_cursor.moveToFirst()) {
        _result = new SubscriptionStatus();
        // Each column is copied into the matching field of a new entity. Integer flags become
        // booleans and a NULL timestamp stays null.
        _result.primaryKey = _cursor.getInt(_cursorIndexOfPrimaryKey);
        _result.sku = _cursor.getString(_cursorIndexOfSku);
        _result.purchaseToken = _cursor.getString(_cursorIndexOfPurchaseToken);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsEntitlementActive);
        _result.isEntitlementActive = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfWillRenew);
        _result.willRenew = _tmp_1 != 0;
        // Checking isNull first keeps a stored NULL as a null Long instead of a number read from a
        // NULL cell.
        if (_cursor.isNull(_cursorIndexOfActiveUntilMillisec)) {
          _result.activeUntilMillisec = null;
        } else {
          _result.activeUntilMillisec = _cursor.getLong(_cursorIndexOfActiveUntilMillisec);
        }
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsFreeTrial);
        _result.isFreeTrial = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsGracePeriod);
        _result.isGracePeriod = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsAccountHold);
        _result.isAccountHold = _tmp_4 != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<InappStatus>> getAllInapps() {
    final String _sql = "SELECT * FROM inapps";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // compute() runs on the database query executor when the LiveData first becomes active and
    // again after each invalidate().
    return new ComputableLiveData<List<InappStatus>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<InappStatus> compute() {
        // The observer is created and registered only on the first compute. The field check stops
        // every re-run from adding another one, and weak registration does not by itself keep this
        // holder alive.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("inapps") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Any write to the inapps table marks the data stale, so compute runs again and
              // observers receive a fresh list.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfPrimaryKey = _cursor.getColumnIndexOrThrow("primaryKey");
          final int _cursorIndexOfSku = _cursor.getColumnIndexOrThrow("sku");
          final int _cursorIndexOfPurchaseToken = _cursor.getColumnIndexOrThrow("purchaseToken");
          // The list is presized to the cursor's row count. An empty table yields an empty list,
          // never null.
          final List<InappStatus> _result = new ArrayList<InappStatus>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final InappStatus _item;
            _item = new InappStatus();
            _item.primaryKey = _cursor.getInt(_cursorIndexOfPrimaryKey);
            _item.sku = _cursor.getString(_cursorIndexOfSku);
            _item.purchaseToken = _cursor.getString(_cursorIndexOfPurchaseToken);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The same query object serves every compute() call, so it can only be released once the
      // holder is finalized, not after each run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<List<SubscriptionStatus>> getAllSubscriptions() {
    final String _sql = "SELECT * FROM subscriptions";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // This follows the getAllInapps pattern but watches the subscriptions table and maps all nine
    // columns per row.
    return new ComputableLiveData<List<SubscriptionStatus>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<SubscriptionStatus> compute() {
        if (_observer == null) {
          // Only changes to the subscriptions table trigger a recompute here, so writes to inapps
          // do not refresh this list.
          _observer = new InvalidationTracker.Observer("subscriptions") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfPrimaryKey = _cursor.getColumnIndexOrThrow("primaryKey");
          final int _cursorIndexOfSku = _cursor.getColumnIndexOrThrow("sku");
          final int _cursorIndexOfPurchaseToken = _cursor.getColumnIndexOrThrow("purchaseToken");
          final int _cursorIndexOfIsEntitlementActive = _cursor.getColumnIndexOrThrow("isEntitlementActive");
          final int _cursorIndexOfWillRenew = _cursor.getColumnIndexOrThrow("willRenew");
          final int _cursorIndexOfActiveUntilMillisec = _cursor.getColumnIndexOrThrow("activeUntilMillisec");
          final int _cursorIndexOfIsFreeTrial = _cursor.getColumnIndexOrThrow("isFreeTrial");
          final int _cursorIndexOfIsGracePeriod = _cursor.getColumnIndexOrThrow("isGracePeriod");
          final int _cursorIndexOfIsAccountHold = _cursor.getColumnIndexOrThrow("isAccountHold");
          final List<SubscriptionStatus> _result = new ArrayList<SubscriptionStatus>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SubscriptionStatus _item;
            _item = new SubscriptionStatus();
            _item.primaryKey = _cursor.getInt(_cursorIndexOfPrimaryKey);
            _item.sku = _cursor.getString(_cursorIndexOfSku);
            _item.purchaseToken = _cursor.getString(_cursorIndexOfPurchaseToken);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsEntitlementActive);
            _item.isEntitlementActive = _tmp != 0;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfWillRenew);
            _item.willRenew = _tmp_1 != 0;
            // A NULL timestamp stays null per row, so rows with and without an end time can sit in
            // the same list.
            if (_cursor.isNull(_cursorIndexOfActiveUntilMillisec)) {
              _item.activeUntilMillisec = null;
            } else {
              _item.activeUntilMillisec = _cursor.getLong(_cursorIndexOfActiveUntilMillisec);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsFreeTrial);
            _item.isFreeTrial = _tmp_2 != 0;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsGracePeriod);
            _item.isGracePeriod = _tmp_3 != 0;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsAccountHold);
            _item.isAccountHold = _tmp_4 != 0;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<InappStatus> getInappLive(String sku) {
    final String _sql = "SELECT * FROM inapps WHERE sku = ?";
    // The sku is bound once when the LiveData is created, and every later recompute reuses that
    // same argument.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sku == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sku);
    }
    // The emitted value is null whenever no row matches the sku, including after a deleteInapp for
    // that sku.
    return new ComputableLiveData<InappStatus>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected InappStatus compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("inapps") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfPrimaryKey = _cursor.getColumnIndexOrThrow("primaryKey");
          final int _cursorIndexOfSku = _cursor.getColumnIndexOrThrow("sku");
          final int _cursorIndexOfPurchaseToken = _cursor.getColumnIndexOrThrow("purchaseToken");
          final InappStatus _result;
          if(_cursor.moveToFirst()) {
            _result = new InappStatus();
            _result.primaryKey = _cursor.getInt(_cursorIndexOfPrimaryKey);
            _result.sku = _cursor.getString(_cursorIndexOfSku);
            _result.purchaseToken = _cursor.getString(_cursorIndexOfPurchaseToken);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<SubscriptionStatus> getSubLive(String sku) {
    final String _sql = "SELECT * FROM subscriptions WHERE sku = ?";
    // The argument is fixed at creation, so observing a different sku needs a new call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sku == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sku);
    }
    return new ComputableLiveData<SubscriptionStatus>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected SubscriptionStatus compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("subscriptions") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfPrimaryKey = _cursor.getColumnIndexOrThrow("primaryKey");
          final int _cursorIndexOfSku = _cursor.getColumnIndexOrThrow("sku");
          final int _cursorIndexOfPurchaseToken = _cursor.getColumnIndexOrThrow("purchaseToken");
          final int _cursorIndexOfIsEntitlementActive = _cursor.getColumnIndexOrThrow("isEntitlementActive");
          final int _cursorIndexOfWillRenew = _cursor.getColumnIndexOrThrow("willRenew");
          final int _cursorIndexOfActiveUntilMillisec = _cursor.getColumnIndexOrThrow("activeUntilMillisec");
          final int _cursorIndexOfIsFreeTrial = _cursor.getColumnIndexOrThrow("isFreeTrial");
          final int _cursorIndexOfIsGracePeriod = _cursor.getColumnIndexOrThrow("isGracePeriod");
          final int _cursorIndexOfIsAccountHold = _cursor.getColumnIndexOrThrow("isAccountHold");
          // The row is mapped the same way as in getSubscription; no match emits null.
          final SubscriptionStatus _result;
          if(_cursor.moveToFirst()) {
            _result = new SubscriptionStatus();
            _result.primaryKey = _cursor.getInt(_cursorIndexOfPrimaryKey);
            _result.sku = _cursor.getString(_cursorIndexOfSku);
            _result.purchaseToken = _cursor.getString(_cursorIndexOfPurchaseToken);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsEntitlementActive);
            _result.isEntitlementActive = _tmp != 0;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfWillRenew);
            _result.willRenew = _tmp_1 != 0;
            if (_cursor.isNull(_cursorIndexOfActiveUntilMillisec)) {
              _result.activeUntilMillisec = null;
            } else {
              _result.activeUntilMillisec = _cursor.getLong(_cursorIndexOfActiveUntilMillisec);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsFreeTrial);
            _result.isFreeTrial = _tmp_2 != 0;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsGracePeriod);
            _result.isGracePeriod = _tmp_3 != 0;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsAccountHold);
            _result.isAccountHold = _tmp_4 != 0;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public int subsNum() {
    // COUNT(*) always yields one row, so the 0 fallback below only covers an empty cursor.
    final String _sql = "SELECT COUNT(*) FROM subscriptions";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int inappsNum() {
    // This counts in-app rows the same way subsNum counts subscriptions, closing the cursor and
    // releasing the query in finally.
    final String _sql = "SELECT COUNT(*) FROM inapps";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
