/*
 * Stores and reads bitmap blobs in the svg_embedded table, each row keyed by a storedBmId string
 * with an integer id. Insert, update and clear each run their statement inside a database
 * transaction that commits only if the statement finishes without throwing. Clear and update reuse
 * shared statements that are acquired and then released in a finally block. Reads build a one-off
 * query, walk its cursor, then close the cursor and release the query. Every method first asserts
 * it is not running inside a suspending transaction.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class SvgDAO_Impl implements SvgDAO {
  private final RoomDatabase __db;

  // The adapter uses INSERT OR ABORT, so a row that breaks a table constraint makes insert throw
  // instead of replacing the existing row.
  private final EntityInsertionAdapter<SvgBitmapDTO> __insertionAdapterOfSvgBitmapDTO;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  public SvgDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSvgBitmapDTO = new EntityInsertionAdapter<SvgBitmapDTO>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `svg_embedded` (`id`,`storedBmId`,`bitmap`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SvgBitmapDTO value) {
        // Each nullable field is bound as SQL NULL when absent; positions 1 to 3 follow the column
        // order in the insert query.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        if (value.storedBmId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.storedBmId);
        }
        if (value.bitmap == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindBlob(3, value.bitmap);
        }
      }
    };
    // The delete has no WHERE clause, so clear removes every row in the table.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM svg_embedded";
        return _query;
      }
    };
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE svg_embedded SET bitmap = ? WHERE storedBmId = ?";
        return _query;
      }
    };
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public long insert(final SvgBitmapDTO svg) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The returned value is the new row's id; if insertion throws, setTransactionSuccessful is
      // skipped and endTransaction rolls the transaction back.
      long _result = __insertionAdapterOfSvgBitmapDTO.insertAndReturnId(svg);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final String storedBmId, final byte[] imgData) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
    // The image goes to the first placeholder (SET bitmap) and the id to the second (WHERE),
    // matching their order in the SQL; every row with that storedBmId gets the new bitmap.
    int _argIndex = 1;
    if (imgData == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindBlob(_argIndex, imgData);
    }
    _argIndex = 2;
    // A null storedBmId binds NULL, and `= NULL` is never true in SQL, so no row is updated.
    if (storedBmId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, storedBmId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdate.release(_stmt);
    }
  }

  @Override
  public SvgBitmapDTO load(final String name) {
    final String _sql = "SELECT * FROM svg_embedded WHERE storedBmId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds NULL, which matches no row, so the method returns null.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStoredBmId = CursorUtil.getColumnIndexOrThrow(_cursor, "storedBmId");
      final int _cursorIndexOfBitmap = CursorUtil.getColumnIndexOrThrow(_cursor, "bitmap");
      final SvgBitmapDTO _result;
      // Only the first matching row is read; if several rows share the storedBmId, the rest are
      // ignored, and no match yields null.
      if(_cursor.moveToFirst()) {
        _result = new SvgBitmapDTO();
        final Integer _tmpId;
        // The id column is read into an Integer so a NULL id stays null instead of becoming 0.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.id = _tmpId;
        _result.storedBmId = _cursor.getString(_cursorIndexOfStoredBmId);
        _result.bitmap = _cursor.getBlob(_cursorIndexOfBitmap);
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
  public long count() {
    final String _sql = "SELECT count(*) FROM svg_embedded";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // count(*) always yields one row; the 0 fallback covers a cursor with no rows.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String[] allIds() {
    final String _sql = "SELECT storedBmId FROM svg_embedded";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The array is sized from the row count and filled in cursor order; a row whose storedBmId
      // is NULL leaves a null entry.
      final String[] _result = new String[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
