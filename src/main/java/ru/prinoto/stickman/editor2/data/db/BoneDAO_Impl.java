/*
 * Reads and writes two SQLite tables through Room: `bone` rows, holding an id and a thumbnail
 * blob, and `frame` rows, which point at a bone through bone_id and carry offsets, a state, a
 * weight, three blobs and a modification time. Writes go through insert, update and delete
 * statements built once in the constructor and reused, each run inside its own transaction that is
 * marked successful only after the statement returns. Reads acquire a query, bind its arguments,
 * copy cursor columns into DTOs, and close the cursor and release the query in finally blocks.
 * Composite operations run the BoneDAO default bodies inside one outer transaction.
 * loadBonePictureWithAllFrames joins a bone to its frames through a batched IN query.
 */
package ru.prinoto.stickman.editor2.data.db;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Concrete BoneDAO bound to the RoomDatabase given at construction. Every adapter and shared
 * statement below holds that same handle, so all calls here use the transaction that handle has
 * open on the calling thread.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BoneDAO_Impl implements BoneDAO {
  // Database handle for every query and transaction in this class; the adapters and statements are
  // built against it as well.
  private final RoomDatabase __db;

  // Insert statement for a bone row; the SQL and the column binding are supplied by the anonymous
  // subclass in the constructor.
  private final EntityInsertionAdapter<BoneDTO> __insertionAdapterOfBoneDTO;

  private final EntityInsertionAdapter<FrameDTO> __insertionAdapterOfFrameDTO;

  // Update adapter for frame rows, matched by frameid; both update and updateFrame use it.
  private final EntityDeletionOrUpdateAdapter<FrameDTO> __updateAdapterOfFrameDTO;

  // Shared statements are compiled on first acquire and then cached. Whoever acquires one must
  // release it afterwards; otherwise later callers get a newly compiled copy instead of the cached
  // one.
  private final SharedSQLiteStatement __preparedStmtOfDeleteFramesOf;

  private final SharedSQLiteStatement __preparedStmtOfEraseBones;

  private final SharedSQLiteStatement __preparedStmtOfDeleteFrameOf;

  // Builds every adapter and statement up front. None of them compiles its SQL until first use, so
  // constructing this object does not query the database.
  public BoneDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBoneDTO = new EntityInsertionAdapter<BoneDTO>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint clash, such as a duplicate key, fail this statement with an
        // exception. The caller's transaction then ends without being marked successful and is
        // rolled back.
        return "INSERT OR ABORT INTO `bone` (`bone_id`,`thumb`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BoneDTO value) {
        // Placeholders are numbered from 1 in the column order of the query. A null field is bound
        // as SQL NULL rather than skipped, so both placeholders are filled on every call.
        if (value.bone_id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.bone_id);
        }
        if (value.thumb == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.thumb);
        }
      }
    };
    this.__insertionAdapterOfFrameDTO = new EntityInsertionAdapter<FrameDTO>(__db) {
      @Override
      public String createQuery() {
        // Ten columns and ten placeholders; bind must fill them in exactly this order.
        return "INSERT OR ABORT INTO `frame` (`frameid`,`bone_id`,`xpad`,`ypad`,`state`,`state_weight`,`bitmap`,`svg`,`thumb`,`lastModified`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FrameDTO value) {
        if (value.frameid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.frameid);
        }
        if (value.bone_id == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.bone_id);
        }
        if (value.xpad == null) {
          stmt.bindNull(3);
        } else {
          // xpad and ypad are bound as doubles here but read back with getFloat, so the loaded
          // values carry float precision.
          stmt.bindDouble(3, value.xpad);
        }
        if (value.ypad == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.ypad);
        }
        if (value.state == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.state);
        }
        if (value.state_weight == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.state_weight);
        }
        if (value.bitmap == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindBlob(7, value.bitmap);
        }
        if (value.svg == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindBlob(8, value.svg);
        }
        if (value.thumb == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindBlob(9, value.thumb);
        }
        if (value.lastModified == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.lastModified);
        }
      }
    };
    this.__updateAdapterOfFrameDTO = new EntityDeletionOrUpdateAdapter<FrameDTO>(__db) {
      @Override
      public String createQuery() {
        // The eleventh placeholder is the WHERE key, so frameid is bound twice: once as the new
        // value and once to find the row. With a null frameid the WHERE compares against NULL,
        // which matches no row, so nothing changes.
        return "UPDATE OR ABORT `frame` SET `frameid` = ?,`bone_id` = ?,`xpad` = ?,`ypad` = ?,`state` = ?,`state_weight` = ?,`bitmap` = ?,`svg` = ?,`thumb` = ?,`lastModified` = ? WHERE `frameid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FrameDTO value) {
        if (value.frameid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.frameid);
        }
        if (value.bone_id == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.bone_id);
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
        if (value.state == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.state);
        }
        if (value.state_weight == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.state_weight);
        }
        if (value.bitmap == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindBlob(7, value.bitmap);
        }
        if (value.svg == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindBlob(8, value.svg);
        }
        if (value.thumb == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindBlob(9, value.thumb);
        }
        if (value.lastModified == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.lastModified);
        }
        // Binds frameid again for the WHERE clause, so the row to update is chosen by the key the
        // DTO already carries.
        if (value.frameid == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.frameid);
        }
      }
    };
    this.__preparedStmtOfDeleteFramesOf = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every frame of one bone and leaves the bone rows alone.
        final String _query = "DELETE FROM frame WHERE bone_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfEraseBones = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so this empties the bone table; this statement itself does not touch
        // the frame table.
        final String _query = "DELETE FROM bone";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteFrameOf = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every frame row that matches both the bone and the state value.
        final String _query = "DELETE FROM frame WHERE bone_id = ? AND state = ?";
        return _query;
      }
    };
  }

  // Fills each list in _map with the frame rows whose bone_id equals that list's key. The lists
  // are filled in place, so callers read the results from the same objects they put into the map.
  // Keys are sent as bind parameters, so a map larger than RoomDatabase.MAX_BIND_PARAMETER_CNT is
  // split into batches first.
  private void __fetchRelationshipframeAsruPrinotoStickmanEditor2DataDbFrameDTO(
      LongSparseArray<ArrayList<FrameDTO>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Split path: copies entries into chunks of at most the bind limit and recurses on each one.
    // Every chunk is within the limit, so each recursive call goes straight to the query branch.
    // If the limit were 999, 2100 keys would run as three queries of 999, 999 and 102 keys.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<FrameDTO>> _tmpInnerMap = new LongSparseArray<ArrayList<FrameDTO>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // The chunk stores the caller's own list objects, so rows added during the recursive call
        // end up in _map's lists.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipframeAsruPrinotoStickmanEditor2DataDbFrameDTO(_tmpInnerMap);
          // A fresh chunk is needed because the previous one has just been passed to the recursive
          // call.
          _tmpInnerMap = new LongSparseArray<ArrayList<FrameDTO>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Flushes the last partial batch. When the size is an exact multiple of the limit, _tmpIndex
      // is 0 here and no empty query runs.
      if(_tmpIndex > 0) {
        __fetchRelationshipframeAsruPrinotoStickmanEditor2DataDbFrameDTO(_tmpInnerMap);
      }
      // Returning here keeps the oversized map from also reaching the single-query path below.
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `frameid`,`bone_id`,`xpad`,`ypad`,`state`,`state_weight`,`bitmap`,`svg`,`thumb`,`lastModified` FROM `frame` WHERE `bone_id` IN (");
    final int _inputSize = _map.size();
    // One ? per key. With keys 3, 7 and 9 the SQL ends in IN (?,?,?), and the loop binds the three
    // values to placeholders 1 to 3 in the map's key order.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "bone_id");
      // Without a bone_id column no row can be matched to a list, so the lists are left as they
      // are.
      if (_itemKeyIndex == -1) {
        return;
      }
      // Each of these indexes is -1 when the column is missing. The matching field then keeps the
      // DTO's default value instead of throwing, unlike the getColumnIndexOrThrow lookups in the
      // other readers.
      final int _cursorIndexOfFrameid = CursorUtil.getColumnIndex(_cursor, "frameid");
      final int _cursorIndexOfBoneId = CursorUtil.getColumnIndex(_cursor, "bone_id");
      final int _cursorIndexOfXpad = CursorUtil.getColumnIndex(_cursor, "xpad");
      final int _cursorIndexOfYpad = CursorUtil.getColumnIndex(_cursor, "ypad");
      final int _cursorIndexOfState = CursorUtil.getColumnIndex(_cursor, "state");
      final int _cursorIndexOfStateWeight = CursorUtil.getColumnIndex(_cursor, "state_weight");
      final int _cursorIndexOfBitmap = CursorUtil.getColumnIndex(_cursor, "bitmap");
      final int _cursorIndexOfSvg = CursorUtil.getColumnIndex(_cursor, "svg");
      final int _cursorIndexOfThumb = CursorUtil.getColumnIndex(_cursor, "thumb");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndex(_cursor, "lastModified");
      while (_cursor.moveToNext()) {
        // A row with a NULL bone_id cannot belong to any key, so it is skipped.
        if (_cursor.isNull(_itemKeyIndex)) {
          continue;
        }
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        final ArrayList<FrameDTO> _tmpRelation = _map.get(_tmpKey);
        // A key that is not in the map yields null, and that row is ignored. Because the IN list
        // holds only the map's own keys, this check only guards the lookup.
        if (_tmpRelation != null) {
          final FrameDTO _item_1;
          _item_1 = new FrameDTO();
          if (_cursorIndexOfFrameid != -1) {
            if (_cursor.isNull(_cursorIndexOfFrameid)) {
              _item_1.frameid = null;
            } else {
              // Read with getInt into the Integer field, although the insert binds this value as a
              // long.
              _item_1.frameid = _cursor.getInt(_cursorIndexOfFrameid);
            }
          }
          if (_cursorIndexOfBoneId != -1) {
            if (_cursor.isNull(_cursorIndexOfBoneId)) {
              _item_1.bone_id = null;
            } else {
              _item_1.bone_id = _cursor.getInt(_cursorIndexOfBoneId);
            }
          }
          if (_cursorIndexOfXpad != -1) {
            if (_cursor.isNull(_cursorIndexOfXpad)) {
              _item_1.xpad = null;
            } else {
              _item_1.xpad = _cursor.getFloat(_cursorIndexOfXpad);
            }
          }
          if (_cursorIndexOfYpad != -1) {
            if (_cursor.isNull(_cursorIndexOfYpad)) {
              _item_1.ypad = null;
            } else {
              _item_1.ypad = _cursor.getFloat(_cursorIndexOfYpad);
            }
          }
          if (_cursorIndexOfState != -1) {
            if (_cursor.isNull(_cursorIndexOfState)) {
              _item_1.state = null;
            } else {
              _item_1.state = _cursor.getInt(_cursorIndexOfState);
            }
          }
          if (_cursorIndexOfStateWeight != -1) {
            if (_cursor.isNull(_cursorIndexOfStateWeight)) {
              _item_1.state_weight = null;
            } else {
              _item_1.state_weight = _cursor.getInt(_cursorIndexOfStateWeight);
            }
          }
          if (_cursorIndexOfBitmap != -1) {
            // Blob columns skip the isNull test and store whatever getBlob returns for the cell.
            _item_1.bitmap = _cursor.getBlob(_cursorIndexOfBitmap);
          }
          if (_cursorIndexOfSvg != -1) {
            _item_1.svg = _cursor.getBlob(_cursorIndexOfSvg);
          }
          if (_cursorIndexOfThumb != -1) {
            _item_1.thumb = _cursor.getBlob(_cursorIndexOfThumb);
          }
          if (_cursorIndexOfLastModified != -1) {
            if (_cursor.isNull(_cursorIndexOfLastModified)) {
              _item_1.lastModified = null;
            } else {
              _item_1.lastModified = _cursor.getLong(_cursorIndexOfLastModified);
            }
          }
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  @Override
  public long insert(final BoneDTO dto) {
    // Room's assertion that the caller is not inside a suspending transaction; it throws if that
    // check fails.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the new row. If the insert throws, setTransactionSuccessful
      // is skipped and endTransaction rolls the work back.
      long _result = __insertionAdapterOfBoneDTO.insertAndReturnId(dto);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // endTransaction runs on every path. Inside an outer transaction it closes only this nested
      // level, and the outer transaction decides whether anything is committed.
      __db.endTransaction();
    }
  }

  @Override
  public long insert(final FrameDTO dto) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same pattern as the bone insert, returning the new frame's row id. The transaction nests
      // inside any transaction the caller already holds.
      long _result = __insertionAdapterOfFrameDTO.insertAndReturnId(dto);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final FrameDTO dto) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the UPDATE and returns the number of changed rows. That count is discarded
      // here, so a frameid that matches no row passes without error.
      __updateAdapterOfFrameDTO.handle(dto);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertBoneWithFrames(final BoneDTO dto, final FrameDTO... frames) {
    // The body is the BoneDAO default method. Wrapping it here makes all its writes commit
    // together, or none of them if it throws. Any DAO method it calls that opens its own
    // transaction nests inside this one.
    __db.beginTransaction();
    try {
      // BoneDAO.super runs the interface's default body, not this override, so there is no
      // recursion.
      final long _result = BoneDAO.super.insertBoneWithFrames(dto, frames);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void replaceFrames(final long bone_id, final FrameDTO... frames) {
    __db.beginTransaction();
    try {
      // Every write the default body makes becomes visible at once when this outer transaction
      // commits, and none of them does if it throws first.
      BoneDAO.super.replaceFrames(bone_id, frames);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public BoneWithFramesDTO loadBonePictureLimitedFrames(final long bone_id, final int limit) {
    __db.beginTransaction();
    try {
      // Runs the read under a transaction, so every query the default body makes sees one
      // consistent state of the database.
      final BoneWithFramesDTO _result = BoneDAO.super.loadBonePictureLimitedFrames(bone_id, limit);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteFramesOf(final long bone_id) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction opens and released in finally
    // after the transaction ends, so the cached statement is freed even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFramesOf.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, bone_id);
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of deleted rows. It is ignored, so deleting the
      // frames of a bone that has none is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFramesOf.release(_stmt);
    }
  }

  @Override
  public void eraseBones() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfEraseBones.acquire();
    __db.beginTransaction();
    try {
      // Runs the table-wide DELETE inside the transaction; on an empty table it simply deletes
      // zero rows.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfEraseBones.release(_stmt);
    }
  }

  @Override
  public void deleteFrameOf(final int bone_id, final int tag) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFrameOf.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, bone_id);
    _argIndex = 2;
    // bone_id fills the first placeholder and tag the second, which the SQL compares against the
    // state column.
    _stmt.bindLong(_argIndex, tag);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFrameOf.release(_stmt);
    }
  }

  @Override
  public Long lastTimestamp() {
    // IFNULL turns the max over no rows into 0. The filter also drops frames whose bone_id is
    // NULL, because NULL <> -1 is not true. Example: frames for bones -1, 2 and 5 with
    // lastModified 900, 100 and 300 give 300.
    final String _sql = "SELECT IFNULL(max(lastModified), 0) FROM frame WHERE bone_id <> -1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      // An aggregate without GROUP BY yields exactly one row, and IFNULL keeps its value from
      // being NULL, so this method returns a non-null Long.
      if (_cursor.moveToFirst()) {
        final Long _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(0);
        }
        _result = _tmp;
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
  public Long lastTimestampOf(final long bone_id) {
    // Same fallback for a single bone. A bone with no frames, or with only NULL lastModified
    // values, reports 0, because max ignores NULLs.
    final String _sql = "SELECT IFNULL(max(lastModified), 0) FROM frame WHERE bone_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bone_id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      if (_cursor.moveToFirst()) {
        final Long _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(0);
        }
        _result = _tmp;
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
  public Long numberOfMultiframedPictures() {
    // The inner query groups frames by bone_id and keeps the groups with more than one row; the
    // outer count gives how many such groups exist. Example: bone 1 with 3 frames, bone 2 with 1
    // and bone 4 with 2 give 2. Frames with a NULL bone_id form one group of their own and count
    // once if there are at least two of them.
    final String _sql = "SELECT count(*) FROM (SELECT bone_id, count(*) FROM frame GROUP BY bone_id HAVING count(*) > 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      if (_cursor.moveToFirst()) {
        final Long _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(0);
        }
        _result = _tmp;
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
  public List<FrameDTO> getLimitedFrames(final long bone_id, final int limit) {
    // Returns the frames of one bone sorted by state and cut to limit rows. SQLite treats a
    // negative LIMIT as no limit and 0 as no rows. Example: states 5, 1 and 3 with limit 2 return
    // the frames with states 1 and 3, in that order.
    final String _sql = "SELECT * FROM frame WHERE bone_id = ? ORDER BY state LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bone_id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // These OrThrow lookups raise an exception if SELECT * does not return the column, unlike
      // the lookups in the relation fetch, which tolerate a missing column.
      final int _cursorIndexOfFrameid = CursorUtil.getColumnIndexOrThrow(_cursor, "frameid");
      final int _cursorIndexOfBoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "bone_id");
      final int _cursorIndexOfXpad = CursorUtil.getColumnIndexOrThrow(_cursor, "xpad");
      final int _cursorIndexOfYpad = CursorUtil.getColumnIndexOrThrow(_cursor, "ypad");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfStateWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "state_weight");
      final int _cursorIndexOfBitmap = CursorUtil.getColumnIndexOrThrow(_cursor, "bitmap");
      final int _cursorIndexOfSvg = CursorUtil.getColumnIndexOrThrow(_cursor, "svg");
      final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModified");
      // getCount sizes the list to the row count, so the list does not grow while it is filled.
      final List<FrameDTO> _result = new ArrayList<FrameDTO>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FrameDTO _item;
        _item = new FrameDTO();
        // Each nullable numeric column is tested with isNull first, because the primitive getters
        // cannot return null.
        if (_cursor.isNull(_cursorIndexOfFrameid)) {
          _item.frameid = null;
        } else {
          _item.frameid = _cursor.getInt(_cursorIndexOfFrameid);
        }
        if (_cursor.isNull(_cursorIndexOfBoneId)) {
          _item.bone_id = null;
        } else {
          _item.bone_id = _cursor.getInt(_cursorIndexOfBoneId);
        }
        if (_cursor.isNull(_cursorIndexOfXpad)) {
          _item.xpad = null;
        } else {
          _item.xpad = _cursor.getFloat(_cursorIndexOfXpad);
        }
        if (_cursor.isNull(_cursorIndexOfYpad)) {
          _item.ypad = null;
        } else {
          _item.ypad = _cursor.getFloat(_cursorIndexOfYpad);
        }
        if (_cursor.isNull(_cursorIndexOfState)) {
          _item.state = null;
        } else {
          _item.state = _cursor.getInt(_cursorIndexOfState);
        }
        if (_cursor.isNull(_cursorIndexOfStateWeight)) {
          _item.state_weight = null;
        } else {
          _item.state_weight = _cursor.getInt(_cursorIndexOfStateWeight);
        }
        // Blobs go straight into the fields with no isNull guard.
        _item.bitmap = _cursor.getBlob(_cursorIndexOfBitmap);
        _item.svg = _cursor.getBlob(_cursorIndexOfSvg);
        _item.thumb = _cursor.getBlob(_cursorIndexOfThumb);
        if (_cursor.isNull(_cursorIndexOfLastModified)) {
          _item.lastModified = null;
        } else {
          _item.lastModified = _cursor.getLong(_cursorIndexOfLastModified);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FrameDTO> getFramesOf(final long bone_id) {
    // Returns every frame of the bone with no ORDER BY, so the row order is whatever SQLite
    // produces. An unknown bone gives an empty list, not null.
    final String _sql = "SELECT * FROM frame WHERE bone_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bone_id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfFrameid = CursorUtil.getColumnIndexOrThrow(_cursor, "frameid");
      final int _cursorIndexOfBoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "bone_id");
      final int _cursorIndexOfXpad = CursorUtil.getColumnIndexOrThrow(_cursor, "xpad");
      final int _cursorIndexOfYpad = CursorUtil.getColumnIndexOrThrow(_cursor, "ypad");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfStateWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "state_weight");
      final int _cursorIndexOfBitmap = CursorUtil.getColumnIndexOrThrow(_cursor, "bitmap");
      final int _cursorIndexOfSvg = CursorUtil.getColumnIndexOrThrow(_cursor, "svg");
      final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModified");
      final List<FrameDTO> _result = new ArrayList<FrameDTO>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FrameDTO _item;
        _item = new FrameDTO();
        if (_cursor.isNull(_cursorIndexOfFrameid)) {
          _item.frameid = null;
        } else {
          _item.frameid = _cursor.getInt(_cursorIndexOfFrameid);
        }
        if (_cursor.isNull(_cursorIndexOfBoneId)) {
          _item.bone_id = null;
        } else {
          _item.bone_id = _cursor.getInt(_cursorIndexOfBoneId);
        }
        if (_cursor.isNull(_cursorIndexOfXpad)) {
          _item.xpad = null;
        } else {
          _item.xpad = _cursor.getFloat(_cursorIndexOfXpad);
        }
        if (_cursor.isNull(_cursorIndexOfYpad)) {
          _item.ypad = null;
        } else {
          _item.ypad = _cursor.getFloat(_cursorIndexOfYpad);
        }
        if (_cursor.isNull(_cursorIndexOfState)) {
          _item.state = null;
        } else {
          _item.state = _cursor.getInt(_cursorIndexOfState);
        }
        if (_cursor.isNull(_cursorIndexOfStateWeight)) {
          _item.state_weight = null;
        } else {
          _item.state_weight = _cursor.getInt(_cursorIndexOfStateWeight);
        }
        _item.bitmap = _cursor.getBlob(_cursorIndexOfBitmap);
        _item.svg = _cursor.getBlob(_cursorIndexOfSvg);
        _item.thumb = _cursor.getBlob(_cursorIndexOfThumb);
        if (_cursor.isNull(_cursorIndexOfLastModified)) {
          _item.lastModified = null;
        } else {
          _item.lastModified = _cursor.getLong(_cursorIndexOfLastModified);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FrameDTO getFrame(final long bone_id, final int tag) {
    final String _sql = "SELECT * FROM frame WHERE bone_id = ? AND state = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bone_id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, tag);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfFrameid = CursorUtil.getColumnIndexOrThrow(_cursor, "frameid");
      final int _cursorIndexOfBoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "bone_id");
      final int _cursorIndexOfXpad = CursorUtil.getColumnIndexOrThrow(_cursor, "xpad");
      final int _cursorIndexOfYpad = CursorUtil.getColumnIndexOrThrow(_cursor, "ypad");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfStateWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "state_weight");
      final int _cursorIndexOfBitmap = CursorUtil.getColumnIndexOrThrow(_cursor, "bitmap");
      final int _cursorIndexOfSvg = CursorUtil.getColumnIndexOrThrow(_cursor, "svg");
      final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModified");
      final FrameDTO _result;
      // Only the first row is read. If several frames share this bone and state, the SQL does not
      // fix which one comes first. No match gives null.
      if(_cursor.moveToFirst()) {
        _result = new FrameDTO();
        if (_cursor.isNull(_cursorIndexOfFrameid)) {
          _result.frameid = null;
        } else {
          _result.frameid = _cursor.getInt(_cursorIndexOfFrameid);
        }
        if (_cursor.isNull(_cursorIndexOfBoneId)) {
          _result.bone_id = null;
        } else {
          _result.bone_id = _cursor.getInt(_cursorIndexOfBoneId);
        }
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
        if (_cursor.isNull(_cursorIndexOfState)) {
          _result.state = null;
        } else {
          _result.state = _cursor.getInt(_cursorIndexOfState);
        }
        if (_cursor.isNull(_cursorIndexOfStateWeight)) {
          _result.state_weight = null;
        } else {
          _result.state_weight = _cursor.getInt(_cursorIndexOfStateWeight);
        }
        _result.bitmap = _cursor.getBlob(_cursorIndexOfBitmap);
        _result.svg = _cursor.getBlob(_cursorIndexOfSvg);
        _result.thumb = _cursor.getBlob(_cursorIndexOfThumb);
        if (_cursor.isNull(_cursorIndexOfLastModified)) {
          _result.lastModified = null;
        } else {
          _result.lastModified = _cursor.getLong(_cursorIndexOfLastModified);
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

  @Override
  public List<Long> availableBonePictures() {
    // bone_id >= 0 leaves out negative ids and NULL ones, since a comparison with NULL is not
    // true. Example: ids -1, 0 and 4 give [0, 4].
    final String _sql = "SELECT bone_id FROM bone WHERE bone_id >= 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Long _item;
        // The filter already removes NULL ids, so for this query this branch adds no null items.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Integer maxBoneId() {
    // IFNULL makes an empty bone table report 0 instead of null. The value is read with getInt,
    // unlike the long reads in the timestamp queries.
    final String _sql = "SELECT IFNULL(max(bone_id), 0) from bone";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      if (_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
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
  public BoneDTO loadBone(final long bone_id) {
    final String _sql = "SELECT * FROM bone where bone_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bone_id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfBoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "bone_id");
      final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
      final BoneDTO _result;
      // Only the first matching bone row is used; no row with that id gives null.
      if(_cursor.moveToFirst()) {
        _result = new BoneDTO();
        if (_cursor.isNull(_cursorIndexOfBoneId)) {
          _result.bone_id = null;
        } else {
          _result.bone_id = _cursor.getInt(_cursorIndexOfBoneId);
        }
        _result.thumb = _cursor.getBlob(_cursorIndexOfThumb);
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
  public byte[] loadThumbForFrame(final long bone_id, final int state) {
    // Reads only the thumb column of the frame with this bone and state; no matching row gives
    // null.
    final String _sql = "SELECT thumb FROM frame WHERE bone_id = ? AND state = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bone_id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, state);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final byte[] _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getBlob(0);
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
  public byte[] loadThumbForBone(final long bone_id) {
    // Picks the thumb of the bone's frame with the lowest state_weight. In SQLite ascending order
    // NULLs sort first, so a frame with a NULL state_weight comes before any number. Example:
    // weights 4, 2 and 7 pick the frame weighted 2.
    final String _sql = "SELECT thumb FROM frame WHERE bone_id = ? ORDER BY state_weight ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bone_id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final byte[] _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getBlob(0);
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
  public DisplayFrameDTO lightweightFrame(final long bone_id) {
    // Chooses the same row as loadThumbForBone, since ORDER BY defaults to ascending. It fills a
    // DisplayFrameDTO with only xpad, ypad and bitmap; the other columns fetched by SELECT * are
    // not read.
    final String _sql = "SELECT * FROM frame WHERE bone_id = ? ORDER BY state_weight LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bone_id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfXpad = CursorUtil.getColumnIndexOrThrow(_cursor, "xpad");
      final int _cursorIndexOfYpad = CursorUtil.getColumnIndexOrThrow(_cursor, "ypad");
      final int _cursorIndexOfBitmap = CursorUtil.getColumnIndexOrThrow(_cursor, "bitmap");
      final DisplayFrameDTO _result;
      if(_cursor.moveToFirst()) {
        _result = new DisplayFrameDTO();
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
  public void updateFrame(final FrameDTO frame) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Uses the same update adapter, under its own transaction, as update(FrameDTO) does.
      __updateAdapterOfFrameDTO.handle(frame);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public BoneWithFramesDTO loadBonePictureWithAllFrames(final long bone_id) {
    final String _sql = "SELECT * FROM bone where bone_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bone_id);
    __db.assertNotSuspendingTransaction();
    // The transaction covers both the bone query and the frame query, so both read the same data.
    // It ends in the outer finally, after the cursor has been closed.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfBoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "bone_id");
        final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "thumb");
        // collect the bone ids first, then load all their frames in one pass
        final LongSparseArray<ArrayList<FrameDTO>> _collectionFrames = new LongSparseArray<ArrayList<FrameDTO>>();
        // Duplicate ids share one list, and a NULL id gets no list.
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfBoneId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfBoneId);
            if (_collectionFrames.get(_tmpKey) == null) {
              _collectionFrames.put(_tmpKey, new ArrayList<FrameDTO>());
            }
          }
        }
        // Rewinds to before the first row after the key scan, so the cursor is read again from the
        // start.
        _cursor.moveToPosition(-1);
        // Frames are fetched once every key is known and before the result is built. With no bone
        // row the map is empty, and the fetch returns at once.
        __fetchRelationshipframeAsruPrinotoStickmanEditor2DataDbFrameDTO(_collectionFrames);
        final BoneWithFramesDTO _result;
        if(_cursor.moveToFirst()) {
          final BoneDTO _tmpBone;
          // The bone is null only when both columns are NULL. A row with a NULL id but a thumb
          // still yields a BoneDTO with a null bone_id.
          if (_cursor.isNull(_cursorIndexOfBoneId) && _cursor.isNull(_cursorIndexOfThumb)) {
            _tmpBone = null;
          } else {
            _tmpBone = new BoneDTO();
            if (_cursor.isNull(_cursorIndexOfBoneId)) {
              _tmpBone.bone_id = null;
            } else {
              _tmpBone.bone_id = _cursor.getInt(_cursorIndexOfBoneId);
            }
            _tmpBone.thumb = _cursor.getBlob(_cursorIndexOfThumb);
          }
          // A NULL id, or a bone with no frames, gets an empty list, so frames is never null when
          // a result is returned.
          ArrayList<FrameDTO> _tmpFramesCollection = null;
          if (!_cursor.isNull(_cursorIndexOfBoneId)) {
            _tmpFramesCollection = _collectionFrames.get(_cursor.getLong(_cursorIndexOfBoneId));
          }
          if (_tmpFramesCollection == null) {
            _tmpFramesCollection = new ArrayList<FrameDTO>();
          }
          _result = new BoneWithFramesDTO();
          _result.bone = _tmpBone;
          _result.frames = _tmpFramesCollection;
        } else {
          // No bone row with that id gives null rather than an empty BoneWithFramesDTO.
          _result = null;
        }
        // Marked successful only after the result is built. An exception from any read leaves the
        // transaction unmarked, and it ends without a commit.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }
}
