/*
 * Room's implementation of the onion DAO: it saves onion rows, deletes them all, and loads one by
 * id. Each write runs inside a transaction opened and closed around the call. Reads map cursor
 * columns onto a new OnionDTO, keeping SQL NULLs as null fields.
 */
package ru.prinoto.stickman.editor2.data.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class OnionDAO_Impl implements OnionDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OnionDTO> __insertionAdapterOfOnionDTO;

  private final SharedSQLiteStatement __preparedStmtOfEraseOnion;

  public OnionDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE means a DTO whose id already exists overwrites that row instead of
    // failing. A null id binds NULL, so SQLite assigns the next id.
    this.__insertionAdapterOfOnionDTO = new EntityInsertionAdapter<OnionDTO>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `onion` (`id`,`bm`,`xpad`,`ypad`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OnionDTO value) {
        // Boxed fields are checked one by one because a null must be bound with bindNull.
        // Placeholder indices 1 to 4 follow the column order in the query.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        if (value.bm == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.bm);
        }
        if (value.xpad == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindDouble(3, value.xpad);
        }
        if (value.ypad == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.ypad);
        }
      }
    };
    // One prepared statement is shared across calls; acquire and release must pair so it can be
    // reused.
    this.__preparedStmtOfEraseOnion = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from onion";
        return _query;
      }
    };
  }

  @Override
  public long insert(OnionDTO onion) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new or replaced row id. The transaction commits only after
      // setTransactionSuccessful, so an exception rolls the insert back.
      long _result = __insertionAdapterOfOnionDTO.insertAndReturnId(onion);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void eraseOnion() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfEraseOnion.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, even on failure, so the shared statement is never
      // left held.
      __preparedStmtOfEraseOnion.release(_stmt);
    }
  }

  @Override
  public OnionDTO loadOnion(long onionId) {
    final String _sql = "SELECT * FROM onion WHERE id = ?";
    // Takes a pooled query sized for one bound argument; it is returned to the pool in the finally
    // block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, onionId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfBm = CursorUtil.getColumnIndexOrThrow(_cursor, "bm");
      final int _cursorIndexOfXpad = CursorUtil.getColumnIndexOrThrow(_cursor, "xpad");
      final int _cursorIndexOfYpad = CursorUtil.getColumnIndexOrThrow(_cursor, "ypad");
      final OnionDTO _result;
      // No matching row yields null; id is the primary key, so at most one row comes back.
      if(_cursor.moveToFirst()) {
        _result = new OnionDTO();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _result.id = null;
        } else {
          _result.id = _cursor.getInt(_cursorIndexOfId);
        }
        _result.bm = _cursor.getBlob(_cursorIndexOfBm);
        if (_cursor.isNull(_cursorIndexOfXpad)) {
          _result.xpad = null;
        } else {
          _result.xpad = _cursor.getFloat(_cursorIndexOfXpad);
        }
        if (_cursor.isNull(_cursorIndexOfYpad)) {
          _result.ypad = null;
        } else {
          _result.ypad = _cursor.getFloat(_cursorIndexOfYpad);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
