/*
 * Implements the Room database behind the local_item and offline_action tables. createOpenHelper
 * wires up a RoomOpenHelper delegate that creates, drops, validates and opens the schema, and the
 * helper it returns serves every later query. onOpen gives the connection to the invalidation
 * tracker built by createInvalidationTracker, so observers of either table learn of writes. The
 * two DAO accessors build their implementations lazily, once per database instance, passing this
 * database in so that each DAO runs its SQL through it. clearAllTables empties both tables in one
 * transaction and then compacts the file.
 */
package com.zendenex.app.sync.data.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database for the local_item and offline_action tables, schema version 3.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Stored in room_master_table. A database of the same version with another hash fails to open.
   */
  private static final String IDENTITY_HASH = "5b0e43d5c2a4e61f8a7d9c3b1e0f2a64";

  /**
   * Volatile, so a DAO built under the lock in localItemDao is seen fully built by threads that
   * read this field without the lock.
   */
  private volatile LocalItemDao _localItemDao;

  private volatile OfflineActionDao _offlineActionDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 3 is the schema version: RoomOpenHelper compares it with the version stored in the file
    // to decide whether to create, migrate or simply open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      // Runs when the file has no schema yet, and again after dropAllTables during a destructive
      // migration; IF NOT EXISTS keeps each statement harmless when the table is already there.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The columns SortName, IndexNumber and ParentIndexNumber are what the 2 to 3 migration
        // adds; a migrated table has them last, which schema validation does not mind.
        db.execSQL("CREATE TABLE IF NOT EXISTS `local_item` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ServerId` TEXT, `ItemId` TEXT, `LocalPath` TEXT, `SyncGuid` INTEGER, `SyncJobItemId` INTEGER, `Status` INTEGER, `Type` TEXT, `ParentId` TEXT, `MediaType` TEXT, `SeriesId` TEXT, `AlbumId` TEXT, `SeasonId` TEXT, `SortName` TEXT, `IsFolder` INTEGER, `DateCreated` INTEGER, `IndexNumber` INTEGER, `ParentIndexNumber` INTEGER, `ItemJson` TEXT)");
        // One row per item and server: a second insert of the same pair fails, which MediaSync
        // takes to mean the row exists.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_local_item_ServerId_ItemId` ON `local_item` (`ServerId`, `ItemId`)");
        // Besides the key, Type is the only NOT NULL column, and this table has no index, so
        // several actions for the same item can coexist.
        db.execSQL("CREATE TABLE IF NOT EXISTS `offline_action` (`ActionId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Date` INTEGER, `ItemId` TEXT, `ServerId` TEXT, `PositionTicks` INTEGER, `Type` INTEGER NOT NULL, `UserId` TEXT)");
        // room_master_table keeps a single row, id 42, that holds the identity hash; INSERT OR
        // REPLACE overwrites that row rather than adding a second one.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)", new Object[] { IDENTITY_HASH });
      }

      // Used when the version changes, no migration path exists and destructive fallback is
      // allowed; the data in both tables is lost, and each registered callback is told afterwards.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `local_item`");
        db.execSQL("DROP TABLE IF EXISTS `offline_action`");
        // mCallbacks is read once into a local, so the loop sees one consistent list even if the
        // field is reassigned in the meantime.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Called after createAllTables has built a new database; it only forwards to the registered
      // callbacks.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every open, after any creation or migration. mDatabase must be set and the
      // invalidation tracker set up before the user callbacks run, so that a callback which
      // queries or observes finds a working database.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Drops Room's full-text-search sync triggers before any migration step runs.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Empty: by the time this runs, onValidateSchema has already checked the migrated schema.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Builds the schema this code expects and compares it with what TableInfo.read finds in the
      // file. Any difference fails with a message listing both versions, and Room raises an error
      // instead of opening the database. local_item is checked first, so when it differs,
      // offline_action is never checked.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsLocalItem = new HashMap<String, TableInfo.Column>(19);
        // The Column arguments are name, SQL type, not-null flag, primary-key position (0 means
        // not part of the key) and default value; Id is NOT NULL at key position 1.
        _columnsLocalItem.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalItem.put("ServerId", new TableInfo.Column("ServerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalItem.put("ItemId", new TableInfo.Column("ItemId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalItem.put("LocalPath", new TableInfo.Column("LocalPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalItem.put("SyncGuid", new TableInfo.Column("SyncGuid", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalItem.put("SyncJobItemId", new TableInfo.Column("SyncJobItemId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalItem.put("Status", new TableInfo.Column("Status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalItem.put("Type", new TableInfo.Column("Type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalItem.put("ParentId", new TableInfo.Column("ParentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalItem.put("MediaType", new TableInfo.Column("MediaType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalItem.put("SeriesId", new TableInfo.Column("SeriesId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalItem.put("AlbumId", new TableInfo.Column("AlbumId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalItem.put("SeasonId", new TableInfo.Column("SeasonId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalItem.put("SortName", new TableInfo.Column("SortName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalItem.put("IsFolder", new TableInfo.Column("IsFolder", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalItem.put("DateCreated", new TableInfo.Column("DateCreated", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalItem.put("IndexNumber", new TableInfo.Column("IndexNumber", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalItem.put("ParentIndexNumber", new TableInfo.Column("ParentIndexNumber", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalItem.put("ItemJson", new TableInfo.Column("ItemJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalItem = new HashSet<TableInfo.Index>(1);
        // Must match the unique index in createAllTables: the same name, the same unique flag and
        // the column order ServerId then ItemId, both ascending. Changing it in only one place
        // fails validation.
        _indicesLocalItem.add(new TableInfo.Index("index_local_item_ServerId_ItemId", true, Arrays.asList("ServerId", "ItemId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoLocalItem = new TableInfo("local_item", _columnsLocalItem, _foreignKeysLocalItem, _indicesLocalItem);
        final TableInfo _existingLocalItem = TableInfo.read(db, "local_item");
        if (!_infoLocalItem.equals(_existingLocalItem)) {
          return new RoomOpenHelper.ValidationResult(false, "local_item(com.zendenex.app.sync.data.database.LocalItem).\n"
                  + " Expected:\n" + _infoLocalItem + "\n"
                  + " Found:\n" + _existingLocalItem);
        }
        final HashMap<String, TableInfo.Column> _columnsOfflineAction = new HashMap<String, TableInfo.Column>(7);
        _columnsOfflineAction.put("ActionId", new TableInfo.Column("ActionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineAction.put("Date", new TableInfo.Column("Date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineAction.put("ItemId", new TableInfo.Column("ItemId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineAction.put("ServerId", new TableInfo.Column("ServerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineAction.put("PositionTicks", new TableInfo.Column("PositionTicks", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineAction.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineAction.put("UserId", new TableInfo.Column("UserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOfflineAction = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOfflineAction = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOfflineAction = new TableInfo("offline_action", _columnsOfflineAction, _foreignKeysOfflineAction, _indicesOfflineAction);
        final TableInfo _existingOfflineAction = TableInfo.read(db, "offline_action");
        if (!_infoOfflineAction.equals(_existingOfflineAction)) {
          return new RoomOpenHelper.ValidationResult(false, "offline_action(com.zendenex.app.sync.data.database.OfflineAction).\n"
                  + " Expected:\n" + _infoOfflineAction + "\n"
                  + " Found:\n" + _existingOfflineAction);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // Builds the open helper from the context and file name in config, with the callback above;
    // the factory in config decides which SQLite implementation is used.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Registers both tables for change tracking; the empty maps mean there are no FTS shadow tables
   * and no views to map onto them.
   */
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "local_item", "offline_action");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, so this must run on a background thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs share one transaction, so if the second one fails the first is rolled back
      // and neither table is left half cleared.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `local_item`");
      _db.execSQL("DELETE FROM `offline_action`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block runs even when a delete throws: endTransaction commits or rolls back, a
      // full WAL checkpoint then writes the log back into the main file, and the checkpoint
      // query's cursor is closed at once.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so it runs only when no outer transaction is
      // still open on this connection, which is not the case when clearAllTables is called from
      // inside another transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Maps each DAO interface to the converter classes its implementation declares, so Room can
   * check when the database is built that every required converter was supplied.
   */
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(LocalItemDao.class, LocalItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OfflineActionDao.class, OfflineActionDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Returns an empty list, so no auto-migration runs; version changes rely on migrations given
    // to the builder or on destructive fallback.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  /**
   * Double-checked locking: the unlocked read keeps later calls cheap, and the second check inside
   * synchronized stops two threads from each building a DAO, so every caller gets the same
   * instance.
   */
  @Override
  public LocalItemDao localItemDao() {
    if (_localItemDao != null) {
      return _localItemDao;
    } else {
      synchronized(this) {
        if(_localItemDao == null) {
          _localItemDao = new LocalItemDao_Impl(this);
        }
        return _localItemDao;
      }
    }
  }

  /**
   * Uses the same pattern as localItemDao and locks on the same database object.
   */
  @Override
  public OfflineActionDao offlineActionDao() {
    if (_offlineActionDao != null) {
      return _offlineActionDao;
    } else {
      synchronized(this) {
        if(_offlineActionDao == null) {
          _offlineActionDao = new OfflineActionDao_Impl(this);
        }
        return _offlineActionDao;
      }
    }
  }
}
