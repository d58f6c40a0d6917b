/*
 * Room's concrete database: it hands out one lazily created DAO instance per interface, creates
 * and validates the four tables, and wipes them on request. On open, RoomOpenHelper compares the
 * stored identity hash with this schema. createAllTables runs for a new file, dropAllTables
 * followed by recreation runs on a destructive migration, and onValidateSchema checks every
 * table's columns, keys and indices before use. onOpen turns on foreign-key enforcement, which the
 * cascade from bone to frame depends on, and starts invalidation tracking for the same four
 * tables.
 */
package ru.prinoto.stickman.editor2.data.db;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class BonesDatabase_Impl extends BonesDatabase {
  /**
   * Cached DAO; volatile so that a reference published under the lock is seen fully built by
   * threads that read it without locking.
   */
  private volatile BoneDAO _boneDAO;

  private volatile OnionDAO _onionDAO;

  private volatile SvgDAO _svgDAO;

  @Override
  public BoneDAO boneDao() {
    // Double-checked locking: the unlocked check serves the common case, and the second check
    // inside the lock stops two threads that both saw null from creating separate instances.
    if (_boneDAO != null) {
      return _boneDAO;
    } else {
      synchronized(this) {
        if(_boneDAO == null) {
          _boneDAO = new BoneDAO_Impl(this);
        }
        return _boneDAO;
      }
    }
  }

  @Override
  public void clearAllTables() {
    // Rejects calls from the main thread, because the deletes and VACUUM below block on disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // With foreign keys on, deleting bone rows also cascades to their frames. The explicit frame
      // delete then clears any rows left without a bone, such as those with a null bone_id.
      _db.execSQL("DELETE FROM `bone`");
      _db.execSQL("DELETE FROM `frame`");
      _db.execSQL("DELETE FROM `onion`");
      _db.execSQL("DELETE FROM `svg_embedded`");
      super.setTransactionSuccessful();
    } finally {
      // Commits only if the transaction was marked successful. An exception from the deletes rolls
      // everything back but still runs the cleanup below.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // Forces a full WAL checkpoint; the cursor is closed at once because only the side effect
      // matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when clearAllTables is nested in
      // a transaction the caller still holds open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Observers are notified of changes to these four tables. No shadow (full-text) tables or
    // views exist, so both maps stay empty.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "bone","frame","onion","svg_embedded");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 11 must match the @Database version. The two hash strings passed after the
    // delegate let Room detect a stored schema that differs from this one.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(11) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // AUTOINCREMENT keeps a deleted picture's id from being reused; thumb may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bone` (`bone_id` INTEGER PRIMARY KEY AUTOINCREMENT, `thumb` BLOB)");
        // bitmap and thumb are NOT NULL, so inserting a frame without them fails. Deleting a bone
        // deletes its frames, while changing a bone id does nothing to them.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `frame` (`frameid` INTEGER PRIMARY KEY AUTOINCREMENT, `bone_id` INTEGER, `xpad` REAL, `ypad` REAL, `state` INTEGER, `state_weight` INTEGER, `bitmap` BLOB NOT NULL, `svg` BLOB, `thumb` BLOB NOT NULL, `lastModified` INTEGER, FOREIGN KEY(`bone_id`) REFERENCES `bone`(`bone_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `onion` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `bm` BLOB, `xpad` REAL, `ypad` REAL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `svg_embedded` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `storedBmId` TEXT, `bitmap` BLOB)");
        // The single row stores the identity hash that later opens compare with the compiled
        // schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6a0eaaad710034742734963ccf38c333')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `bone`");
        _db.execSQL("DROP TABLE IF EXISTS `frame`");
        _db.execSQL("DROP TABLE IF EXISTS `onion`");
        _db.execSQL("DROP TABLE IF EXISTS `svg_embedded`");
        // Listeners registered on the builder hear about the destructive migration only after all
        // four tables are dropped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // SQLite leaves foreign keys off per connection by default, so without this the ON DELETE
        // CASCADE from bone to frame would not fire.
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before migrating; this schema declares no FTS
        // tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column gives the name, SQL type, whether it is NOT NULL, and the primary-key
        // position (1 for the key, 0 otherwise), with no default value.
        final HashMap<String, TableInfo.Column> _columnsBone = new HashMap<String, TableInfo.Column>(2);
        _columnsBone.put("bone_id", new TableInfo.Column("bone_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBone.put("thumb", new TableInfo.Column("thumb", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBone = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBone = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBone = new TableInfo("bone", _columnsBone, _foreignKeysBone, _indicesBone);
        // Reads the live table layout from SQLite. Any mismatch in columns, foreign keys or
        // indices fails validation, with both layouts in the message.
        final TableInfo _existingBone = TableInfo.read(_db, "bone");
        if (! _infoBone.equals(_existingBone)) {
          return new RoomOpenHelper.ValidationResult(false, "bone(ru.prinoto.stickman.editor2.data.db.BoneDTO).\n"
                  + " Expected:\n" + _infoBone + "\n"
                  + " Found:\n" + _existingBone);
        }
        final HashMap<String, TableInfo.Column> _columnsFrame = new HashMap<String, TableInfo.Column>(10);
        _columnsFrame.put("frameid", new TableInfo.Column("frameid", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFrame.put("bone_id", new TableInfo.Column("bone_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFrame.put("xpad", new TableInfo.Column("xpad", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFrame.put("ypad", new TableInfo.Column("ypad", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFrame.put("state", new TableInfo.Column("state", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFrame.put("state_weight", new TableInfo.Column("state_weight", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // bitmap and thumb are the only frame columns declared not null, matching the CREATE
        // statement above.
        _columnsFrame.put("bitmap", new TableInfo.Column("bitmap", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFrame.put("svg", new TableInfo.Column("svg", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFrame.put("thumb", new TableInfo.Column("thumb", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFrame.put("lastModified", new TableInfo.Column("lastModified", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFrame = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the ON DELETE action, the ON UPDATE action, then
        // the local and referenced columns.
        _foreignKeysFrame.add(new TableInfo.ForeignKey("bone", "CASCADE", "NO ACTION",Arrays.asList("bone_id"),Arrays.asList("bone_id")));
        final HashSet<TableInfo.Index> _indicesFrame = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFrame = new TableInfo("frame", _columnsFrame, _foreignKeysFrame, _indicesFrame);
        final TableInfo _existingFrame = TableInfo.read(_db, "frame");
        if (! _infoFrame.equals(_existingFrame)) {
          return new RoomOpenHelper.ValidationResult(false, "frame(ru.prinoto.stickman.editor2.data.db.FrameDTO).\n"
                  + " Expected:\n" + _infoFrame + "\n"
                  + " Found:\n" + _existingFrame);
        }
        final HashMap<String, TableInfo.Column> _columnsOnion = new HashMap<String, TableInfo.Column>(4);
        _columnsOnion.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOnion.put("bm", new TableInfo.Column("bm", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOnion.put("xpad", new TableInfo.Column("xpad", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOnion.put("ypad", new TableInfo.Column("ypad", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOnion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOnion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOnion = new TableInfo("onion", _columnsOnion, _foreignKeysOnion, _indicesOnion);
        final TableInfo _existingOnion = TableInfo.read(_db, "onion");
        if (! _infoOnion.equals(_existingOnion)) {
          return new RoomOpenHelper.ValidationResult(false, "onion(ru.prinoto.stickman.editor2.data.db.OnionDTO).\n"
                  + " Expected:\n" + _infoOnion + "\n"
                  + " Found:\n" + _existingOnion);
        }
        final HashMap<String, TableInfo.Column> _columnsSvgEmbedded = new HashMap<String, TableInfo.Column>(3);
        _columnsSvgEmbedded.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSvgEmbedded.put("storedBmId", new TableInfo.Column("storedBmId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSvgEmbedded.put("bitmap", new TableInfo.Column("bitmap", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSvgEmbedded = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSvgEmbedded = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSvgEmbedded = new TableInfo("svg_embedded", _columnsSvgEmbedded, _foreignKeysSvgEmbedded, _indicesSvgEmbedded);
        final TableInfo _existingSvgEmbedded = TableInfo.read(_db, "svg_embedded");
        if (! _infoSvgEmbedded.equals(_existingSvgEmbedded)) {
          return new RoomOpenHelper.ValidationResult(false, "svg_embedded(ru.prinoto.stickman.editor2.data.db.SvgBitmapDTO).\n"
                  + " Expected:\n" + _infoSvgEmbedded + "\n"
                  + " Found:\n" + _existingSvgEmbedded);
        }
        // Reached only when all four tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6a0eaaad710034742734963ccf38c333", "f9f9098631473f0447fc9879e3fad01c");
    // The helper opens the file named in the builder configuration, or an in-memory database when
    // that name is null. It routes create, upgrade and open events through the callback built
    // above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public OnionDAO onionDao() {
    // Same double-checked lazy creation as boneDao, guarding _onionDAO.
    if (_onionDAO != null) {
      return _onionDAO;
    } else {
      synchronized(this) {
        if(_onionDAO == null) {
          _onionDAO = new OnionDAO_Impl(this);
        }
        return _onionDAO;
      }
    }
  }

  @Override
  public SvgDAO svgDao() {
    // Same pattern for the SVG DAO.
    if (_svgDAO != null) {
      return _svgDAO;
    } else {
      synchronized(this) {
        if(_svgDAO == null) {
          _svgDAO = new SvgDAO_Impl(this);
        }
        return _svgDAO;
      }
    }
  }
}
