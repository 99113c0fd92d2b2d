/*
 * Maps the local_item table to LocalItem objects and back for Room, implementing every query and
 * write that LocalItemDao declares. Writes go through three entity adapters and two shared
 * statements, all built once in the constructor over the same RoomDatabase. Each write runs in its
 * own transaction, so a failure rolls it back. Reads build a RoomSQLiteQuery, bind arguments by
 * position, hand it to a cursor helper and release it afterwards; whole rows are decoded by a
 * single converter that needs all 19 columns. __bindLocalItem fixes the column order that both the
 * insert and the update adapters depend on.
 */
package com.zendenex.app.sync.data.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zendenex.app.sync.data.SyncJobStatus;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room-backed access to the local_item table.
 */
public final class LocalItemDao_Impl extends LocalItemDao {
  /**
   * The database every adapter, statement and query here runs against; each blocking call first
   * asserts it is not inside a suspending transaction.
   */
  private final RoomDatabase __db;

  /**
   * Compiles its INSERT once and reuses it; the insert methods call it only inside a transaction.
   */
  private final EntityInsertionAdapter<LocalItem> __insertionAdapterOfLocalItem;

  /**
   * Deletes by Id alone, so only the Id of the passed entity matters.
   */
  private final EntityDeletionOrUpdateAdapter<LocalItem> __deletionAdapterOfLocalItem;

  /**
   * Rewrites a whole row chosen by Id.
   */
  private final EntityDeletionOrUpdateAdapter<LocalItem> __updateAdapterOfLocalItem;

  /**
   * A compiled statement handed out by acquire() and taken back by release(); the caller must
   * release it in a finally block even when execution throws, so the next acquire can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateSyncStatusForItem;

  /**
   * Follows the same acquire and release rule as the statement above; delete(serverId, itemId)
   * uses it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Only creates the adapter and statement holders; their SQL is compiled when first acquired, not
   * here.
   */
  public LocalItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalItem = new EntityInsertionAdapter<LocalItem>(__db) {
      @Override
      public String createQuery() {
        // Id 0 becomes NULL, so SQLite assigns a new key. OR ABORT fails on an existing
        // ServerId and ItemId pair (unique index), which MediaSync catches.
        return "INSERT OR ABORT INTO `local_item` (`Id`,`ServerId`,`ItemId`,`LocalPath`,`SyncGuid`,`SyncJobItemId`,`Status`,`Type`,`ParentId`,`MediaType`,`SeriesId`,`AlbumId`,`SeasonId`,`SortName`,`IsFolder`,`DateCreated`,`IndexNumber`,`ParentIndexNumber`,`ItemJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalItem value) {
        // Fills placeholders 1 to 19, matching the column list of the INSERT one for one.
        __bindLocalItem(stmt, value);
      }
    };
    this.__deletionAdapterOfLocalItem = new EntityDeletionOrUpdateAdapter<LocalItem>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `local_item` WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalItem value) {
        // Only Id is bound, so the other fields of the entity may be stale or null without effect.
        stmt.bindLong(1, value.Id);
      }
    };
    this.__updateAdapterOfLocalItem = new EntityDeletionOrUpdateAdapter<LocalItem>(__db) {
      @Override
      public String createQuery() {
        // The row is found by Id; every column, Id included, is written from the entity.
        return "UPDATE OR ABORT `local_item` SET `Id` = ?,`ServerId` = ?,`ItemId` = ?,`LocalPath` = ?,`SyncGuid` = ?,`SyncJobItemId` = ?,`Status` = ?,`Type` = ?,`ParentId` = ?,`MediaType` = ?,`SeriesId` = ?,`AlbumId` = ?,`SeasonId` = ?,`SortName` = ?,`IsFolder` = ?,`DateCreated` = ?,`IndexNumber` = ?,`ParentIndexNumber` = ?,`ItemJson` = ? WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalItem value) {
        // Fills placeholders 1 to 19 for the SET list exactly as for the insert.
        __bindLocalItem(stmt, value);
        // Placeholder 20 is the WHERE Id. Because Id is also in the SET list, the same value is
        // written back. Example: an item with Id 42 gives SET Id = 42, ... WHERE Id = 42. If no
        // row has Id 42, nothing changes and no error is raised.
        stmt.bindLong(20, value.Id);
      }
    };
    // A status that converts to null binds NULL. An Id that matches no row changes nothing.
    this.__preparedStmtOfUpdateSyncStatusForItem = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE local_item SET Status = ? WHERE Id = ?";
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both values are compared with =, so a NULL serverId or itemId matches no row and deletes
        // nothing.
        return "DELETE FROM local_item WHERE ServerId = ? AND ItemId = ?";
      }
    };
  }

  /**
   * Binds the 19 columns in table order. The private columns are read through their getters, so a
   * column left null is filled from the item in ItemJson before it is written.
   */
  private static void __bindLocalItem(SupportSQLiteStatement stmt, LocalItem value) {
    // Id is always bound as a number, never NULL. For inserts the SQL turns 0 into NULL; for
    // updates it must be the row's real Id.
    stmt.bindLong(1, value.Id);
    if (value.ServerId == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.ServerId);
    }
    if (value.ItemId == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.ItemId);
    }
    if (value.LocalPath == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.LocalPath);
    }
    if (value.SyncGuid == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindLong(5, value.SyncGuid);
    }
    if (value.SyncJobItemId == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindLong(6, value.SyncJobItemId);
    }
    // A null status is stored as None through Converters.
    final Integer _tmp = Converters.syncJobStatusToInteger(value.Status);
    if (_tmp == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindLong(7, _tmp);
    }
    if (value.getType() == null) {
      stmt.bindNull(8);
    } else {
      stmt.bindString(8, value.getType());
    }
    if (value.getParentId() == null) {
      stmt.bindNull(9);
    } else {
      stmt.bindString(9, value.getParentId());
    }
    if (value.getMediaType() == null) {
      stmt.bindNull(10);
    } else {
      stmt.bindString(10, value.getMediaType());
    }
    if (value.getSeriesId() == null) {
      stmt.bindNull(11);
    } else {
      stmt.bindString(11, value.getSeriesId());
    }
    if (value.getAlbumId() == null) {
      stmt.bindNull(12);
    } else {
      stmt.bindString(12, value.getAlbumId());
    }
    if (value.getSeasonId() == null) {
      stmt.bindNull(13);
    } else {
      stmt.bindString(13, value.getSeasonId());
    }
    if (value.getSortName() == null) {
      stmt.bindNull(14);
    } else {
      stmt.bindString(14, value.getSortName());
    }
    // Booleans are stored as 1 and 0.
    final Integer _tmp_1 = value.getIsFolder() == null ? null : (value.getIsFolder() ? 1 : 0);
    // Example: TRUE binds 1, FALSE binds 0 and null binds NULL. getEmptyContainerItems tests
    // IsFolder = 1, so a null flag never counts as a folder.
    if (_tmp_1 == null) {
      stmt.bindNull(15);
    } else {
      stmt.bindLong(15, _tmp_1);
    }
    // DateCreated is stored as the number Converters.dateToTimestamp returns; a null result binds
    // NULL.
    final Long _tmp_2 = Converters.dateToTimestamp(value.getDateCreated());
    if (_tmp_2 == null) {
      stmt.bindNull(16);
    } else {
      stmt.bindLong(16, _tmp_2);
    }
    if (value.getIndexNumber() == null) {
      stmt.bindNull(17);
    } else {
      stmt.bindLong(17, value.getIndexNumber());
    }
    if (value.getParentIndexNumber() == null) {
      stmt.bindNull(18);
    } else {
      stmt.bindLong(18, value.getParentIndexNumber());
    }
    // ItemJson is bound last; moving it breaks both the column lists and the update, whose WHERE
    // Id sits at placeholder 20.
    if (value.ItemJson == null) {
      stmt.bindNull(19);
    } else {
      stmt.bindString(19, value.ItemJson);
    }
  }

  /**
   * Reads the row under the cursor. The private columns go through the setters, which leave the
   * item alone while it is not loaded.
   */
  private LocalItem __entityCursorConverter_LocalItem(Cursor cursor) {
    // Columns are looked up by name, so their order in the cursor does not matter. Each of the 19
    // must be present or getColumnIndexOrThrow throws, so any query fed here must select every
    // column, as SELECT * does.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "Id");
    final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(cursor, "ServerId");
    final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(cursor, "ItemId");
    final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(cursor, "LocalPath");
    final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(cursor, "SyncGuid");
    final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(cursor, "SyncJobItemId");
    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(cursor, "Status");
    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "Type");
    final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(cursor, "ParentId");
    final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(cursor, "MediaType");
    final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(cursor, "SeriesId");
    final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(cursor, "AlbumId");
    final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(cursor, "SeasonId");
    final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(cursor, "SortName");
    final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(cursor, "IsFolder");
    final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(cursor, "DateCreated");
    final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(cursor, "IndexNumber");
    final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(cursor, "ParentIndexNumber");
    final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(cursor, "ItemJson");
    // The entity is built empty and filled column by column; plain fields are assigned directly,
    // the rest go through setters.
    final LocalItem _entity = new LocalItem();
    // Id is read without a null check; a NULL Id would read as 0.
    _entity.Id = cursor.getLong(_cursorIndexOfId);
    if (cursor.isNull(_cursorIndexOfServerId)) {
      _entity.ServerId = null;
    } else {
      _entity.ServerId = cursor.getString(_cursorIndexOfServerId);
    }
    if (cursor.isNull(_cursorIndexOfItemId)) {
      _entity.ItemId = null;
    } else {
      _entity.ItemId = cursor.getString(_cursorIndexOfItemId);
    }
    if (cursor.isNull(_cursorIndexOfLocalPath)) {
      _entity.LocalPath = null;
    } else {
      _entity.LocalPath = cursor.getString(_cursorIndexOfLocalPath);
    }
    if (cursor.isNull(_cursorIndexOfSyncGuid)) {
      _entity.SyncGuid = null;
    } else {
      // Read with getInt, so the value is taken as a 32-bit integer.
      _entity.SyncGuid = cursor.getInt(_cursorIndexOfSyncGuid);
    }
    if (cursor.isNull(_cursorIndexOfSyncJobItemId)) {
      _entity.SyncJobItemId = null;
    } else {
      _entity.SyncJobItemId = cursor.getInt(_cursorIndexOfSyncJobItemId);
    }
    final Integer _tmp;
    if (cursor.isNull(_cursorIndexOfStatus)) {
      _tmp = null;
    } else {
      _tmp = cursor.getInt(_cursorIndexOfStatus);
    }
    // The raw code, or null for a NULL cell, is turned back into a SyncJobStatus by
    // Converters.fromInt.
    _entity.Status = Converters.fromInt(_tmp);
    if (cursor.isNull(_cursorIndexOfType)) {
      _entity.setType(null);
    } else {
      _entity.setType(cursor.getString(_cursorIndexOfType));
    }
    if (cursor.isNull(_cursorIndexOfParentId)) {
      _entity.setParentId(null);
    } else {
      _entity.setParentId(cursor.getString(_cursorIndexOfParentId));
    }
    if (cursor.isNull(_cursorIndexOfMediaType)) {
      _entity.setMediaType(null);
    } else {
      _entity.setMediaType(cursor.getString(_cursorIndexOfMediaType));
    }
    if (cursor.isNull(_cursorIndexOfSeriesId)) {
      _entity.setSeriesId(null);
    } else {
      _entity.setSeriesId(cursor.getString(_cursorIndexOfSeriesId));
    }
    if (cursor.isNull(_cursorIndexOfAlbumId)) {
      _entity.setAlbumId(null);
    } else {
      _entity.setAlbumId(cursor.getString(_cursorIndexOfAlbumId));
    }
    if (cursor.isNull(_cursorIndexOfSeasonId)) {
      _entity.setSeasonId(null);
    } else {
      _entity.setSeasonId(cursor.getString(_cursorIndexOfSeasonId));
    }
    if (cursor.isNull(_cursorIndexOfSortName)) {
      _entity.setSortName(null);
    } else {
      _entity.setSortName(cursor.getString(_cursorIndexOfSortName));
    }
    final Integer _tmp_1;
    if (cursor.isNull(_cursorIndexOfIsFolder)) {
      _tmp_1 = null;
    } else {
      _tmp_1 = cursor.getInt(_cursorIndexOfIsFolder);
    }
    // Any nonzero stored value reads as true, 0 as false and NULL as null; for example 1 gives
    // true.
    _entity.setIsFolder(_tmp_1 == null ? null : _tmp_1 != 0);
    final Long _tmp_2;
    if (cursor.isNull(_cursorIndexOfDateCreated)) {
      _tmp_2 = null;
    } else {
      _tmp_2 = cursor.getLong(_cursorIndexOfDateCreated);
    }
    final Date _tmpDateCreated = Converters.fromTimestamp(_tmp_2);
    _entity.setDateCreated(_tmpDateCreated);
    if (cursor.isNull(_cursorIndexOfIndexNumber)) {
      _entity.setIndexNumber(null);
    } else {
      _entity.setIndexNumber(cursor.getInt(_cursorIndexOfIndexNumber));
    }
    if (cursor.isNull(_cursorIndexOfParentIndexNumber)) {
      _entity.setParentIndexNumber(null);
    } else {
      _entity.setParentIndexNumber(cursor.getInt(_cursorIndexOfParentIndexNumber));
    }
    if (cursor.isNull(_cursorIndexOfItemJson)) {
      _entity.ItemJson = null;
    } else {
      _entity.ItemJson = cursor.getString(_cursorIndexOfItemJson);
    }
    return _entity;
  }

  /**
   * Runs a SELECT * query and reads every row.
   */
  private List<LocalItem> __queryLocalItems(SupportSQLiteQuery _statement) {
    // Room's guard that fails fast when this blocking query is called from inside a suspending
    // transaction.
    __db.assertNotSuspendingTransaction();
    // false keeps the cursor live instead of copying it into memory; null means no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The cursor's count sizes the list up front. An empty result gives an empty list, never
      // null.
      final List<LocalItem> _result = new ArrayList<LocalItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_LocalItem(_cursor));
      }
      return _result;
    } finally {
      // Only the cursor is closed here. The statement belongs to the caller, which releases it;
      // getItemsByQuery's query comes from outside and is not released at all.
      _cursor.close();
    }
  }

  /**
   * Runs a SELECT * query and reads the first row, or returns null when there is none.
   */
  private LocalItem __queryLocalItem(SupportSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final LocalItem _result;
      // Only the first row is read. If several rows match, the rest are ignored, and which one
      // comes first is up to SQLite.
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverter_LocalItem(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  /**
   * Runs a one-column text query and reads every row; NULL cells stay null.
   */
  private List<String> __queryStrings(RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        // Column 0 is read by position, so the query must select the wanted column first.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Unlike the entity helpers, this one releases the statement itself, so callers must not
      // release it again.
      _statement.release();
    }
  }

  /**
   * Runs a one-column text query and reads the first row, or returns null when there is none.
   */
  private String __queryString(RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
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

  /**
   * Null becomes SQL NULL; every text argument in this class goes through here.
   */
  private static void __bindString(RoomSQLiteQuery _statement, int _argIndex, String value) {
    if (value == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, value);
    }
  }

  /**
   * Binds one value per placeholder from appendPlaceholders, starting at _argIndex. A null array
   * binds a single NULL.
   */
  private static void __bindStrings(RoomSQLiteQuery _statement, int _argIndex, String[] values) {
    // Example: {"a","b"} starting at 2 binds a to 2 and b to 3. A null array binds NULL to the one
    // placeholder the callers reserve for it. IN (NULL) is never true, so no rows match.
    if (values == null) {
      _statement.bindNull(_argIndex);
    } else {
      for (String _item : values) {
        __bindString(_statement, _argIndex, _item);
        _argIndex++;
      }
    }
  }

  /**
   * Uses the same scheme as __bindStrings for status codes: each int goes to the next placeholder.
   * A null array fills the single reserved placeholder with NULL, which matches nothing.
   */
  private static void __bindInts(RoomSQLiteQuery _statement, int _argIndex, int[] values) {
    if (values == null) {
      _statement.bindNull(_argIndex);
    } else {
      for (int _item : values) {
        _statement.bindLong(_argIndex, _item);
        _argIndex++;
      }
    }
  }

  @Override
  public List<LocalItem> getItemsByQuery(final SupportSQLiteQuery query) {
    // The query must return every local_item column, since the converter looks each one up by
    // name. It is neither released nor closed here.
    return __queryLocalItems(query);
  }

  /**
   * Reads column 0 of the first row as an int, which suits a COUNT query. An empty result gives 0,
   * and extra rows or columns are ignored.
   */
  @Override
  public int getItemCountForQuery(final SupportSQLiteQuery query) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, query, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  @Override
  public List<LocalItem.ItemIdPathPair> getLibraryItemIdAndPath(final String serverId, final String[] itemIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ItemId, LocalPath FROM local_item WHERE ServerId = ? AND ItemId IN (");
    // A null array still reserves one placeholder, so the SQL stays valid as IN (?); an empty
    // array reserves none.
    final int _inputSize = itemIds == null ? 1 : itemIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count is serverId plus one per item id. Example: two ids give IN (?,?) and
    // three arguments, with serverId at 1 and the ids at 2 and 3.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1 + _inputSize);
    __bindString(_statement, 1, serverId);
    __bindStrings(_statement, 2, itemIds);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Only two columns are selected, so the pairs are read here instead of by the entity
      // converter.
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
      final List<LocalItem.ItemIdPathPair> _result = new ArrayList<LocalItem.ItemIdPathPair>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocalItem.ItemIdPathPair _item;
        _item = new LocalItem.ItemIdPathPair();
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _item.ItemId = null;
        } else {
          _item.ItemId = _cursor.getString(_cursorIndexOfItemId);
        }
        if (_cursor.isNull(_cursorIndexOfLocalPath)) {
          _item.LocalPath = null;
        } else {
          _item.LocalPath = _cursor.getString(_cursorIndexOfLocalPath);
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
  public List<LocalItem> getLibraryItems(final String serverId, final String[] itemIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM local_item WHERE ServerId = ? AND ItemId IN (");
    // Uses the same placeholder rule as getLibraryItemIdAndPath: serverId at 1, ids from 2, and a
    // null array reserving one NULL.
    final int _inputSize = itemIds == null ? 1 : itemIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1 + _inputSize);
    __bindString(_statement, 1, serverId);
    __bindStrings(_statement, 2, itemIds);
    // __queryLocalItems leaves the statement to its owner, so it is released here in finally, even
    // when the query throws.
    try {
      return __queryLocalItems(_statement);
    } finally {
      _statement.release();
    }
  }

  /**
   * Looks a row up by its primary key Id; no row gives null.
   */
  @Override
  public LocalItem getLibraryItem(final long itemId) {
    final String _sql = "SELECT * FROM local_item WHERE Id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, itemId);
    try {
      return __queryLocalItem(_statement);
    } finally {
      _statement.release();
    }
  }

  @Override
  public boolean getLibraryItemExists(final long itemId) {
    // EXISTS always yields one row holding 1 or 0, so the empty-cursor branch below is only a
    // fallback.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM local_item WHERE Id = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, itemId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0) != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ListenableFuture<LocalItem> getLibraryItemAsync(final String serverId, final String itemId, final int[] statuses) {
    // The same query as getLibraryItem, run on Room's query executor.
    return Futures.submit(new Callable<LocalItem>() {
      // An exception thrown by the blocking lookup fails the returned future instead of reaching
      // the caller directly.
      @Override
      public LocalItem call() {
        return getLibraryItem(serverId, itemId, statuses);
      }
    }, __db.getQueryExecutor());
  }

  @Override
  public LocalItem getLibraryItem(final String serverId, final String itemId, final int[] statuses) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM local_item WHERE ServerId = ? AND ItemId = ? AND Status IN (");
    // Statuses are the integer codes stored in Status. Example: statuses {1,2} build IN (?,?) with
    // four arguments in all; the codes are bound at 3 and 4.
    final int _inputSize = statuses == null ? 1 : statuses.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2 + _inputSize);
    __bindString(_statement, 1, serverId);
    __bindString(_statement, 2, itemId);
    __bindInts(_statement, 3, statuses);
    try {
      return __queryLocalItem(_statement);
    } finally {
      _statement.release();
    }
  }

  /**
   * If several rows share the pair, the first row SQLite returns wins.
   */
  @Override
  public long getLibraryItemId(final String serverId, final String itemId) {
    final String _sql = "SELECT Id FROM local_item WHERE ServerId = ? AND ItemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    __bindString(_statement, 1, serverId);
    __bindString(_statement, 2, itemId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // No row gives 0, which is no valid Id.
      final long _result;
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

  /**
   * Returns null both when no row matches and when the row's LocalPath is NULL; the result cannot
   * tell these apart. __queryString releases the statement.
   */
  @Override
  public String getLocalPathForLibraryItem(final String serverId, final String itemId) {
    final String _sql = "SELECT LocalPath FROM local_item WHERE ServerId = ? AND ItemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    __bindString(_statement, 1, serverId);
    __bindString(_statement, 2, itemId);
    return __queryString(_statement);
  }

  @Override
  public List<String> getLibraryItemTypes(final String serverId) {
    // DISTINCT keeps one entry per type; rows with a NULL Type add a single null entry.
    final String _sql = "SELECT DISTINCT Type FROM local_item WHERE ServerId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    __bindString(_statement, 1, serverId);
    return __queryStrings(_statement);
  }

  @Override
  public String getLibraryItemType(final String serverId, final String itemId) {
    final String _sql = "SELECT Type FROM local_item WHERE ServerId = ? AND ItemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    __bindString(_statement, 1, serverId);
    __bindString(_statement, 2, itemId);
    return __queryString(_statement);
  }

  @Override
  public SyncJobStatus getSyncStatusForLibraryItem(final String serverId, final String itemId) {
    final String _sql = "SELECT Status FROM local_item WHERE ServerId = ? AND ItemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    __bindString(_statement, 1, serverId);
    __bindString(_statement, 2, itemId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // No row gives null, which callers read as "not stored".
      final SyncJobStatus _result;
      if(_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        // A stored NULL reaches Converters.fromInt as null, so for a present row the result
        // depends on that converter.
        _result = Converters.fromInt(_tmp);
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
  public LocalItem getLibraryItemWithLocalPath(final String localPath) {
    // A null localPath binds NULL, and LocalPath = NULL is never true, so the result is null. If
    // several rows share a path, the first one is returned.
    final String _sql = "SELECT * FROM local_item WHERE LocalPath = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    __bindString(_statement, 1, localPath);
    try {
      return __queryLocalItem(_statement);
    } finally {
      _statement.release();
    }
  }

  @Override
  public List<LocalItem> getItemsByStatuses(final String serverId, final int[] statuses) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM local_item WHERE ServerId = ? AND Status IN (");
    // Follows the same null and empty array rule as the other IN lists, with the status codes
    // bound from 2.
    final int _inputSize = statuses == null ? 1 : statuses.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1 + _inputSize);
    __bindString(_statement, 1, serverId);
    __bindInts(_statement, 2, statuses);
    try {
      return __queryLocalItems(_statement);
    } finally {
      _statement.release();
    }
  }

  @Override
  public List<LocalItem> getLibraryItemsByType(final String serverId, final String[] itemTypes) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM local_item WHERE ServerId = ? AND Type IN (");
    // Item types are bound as text from 2; a row with a NULL Type never matches.
    final int _inputSize = itemTypes == null ? 1 : itemTypes.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1 + _inputSize);
    __bindString(_statement, 1, serverId);
    __bindStrings(_statement, 2, itemTypes);
    try {
      return __queryLocalItems(_statement);
    } finally {
      _statement.release();
    }
  }

  /**
   * Example: a folder row with ItemId "s1" is not returned while an episode row has SeriesId "s1";
   * once that episode is deleted, it is. A folder whose ItemId is NULL finds no child, since every
   * = NULL test fails, so it is always returned. child.Id != container.Id stops a row that names
   * itself from counting as its own child.
   */
  @Override
  public List<LocalItem> getEmptyContainerItems(final String serverId) {
    // A container is a folder row (series, season, album or other parent that MediaSync stores)
    // that no other row of the server names as its parent, series, season or album.
    final String _sql = "SELECT * FROM local_item AS container WHERE container.ServerId = ? AND container.IsFolder = 1"
            + " AND NOT EXISTS (SELECT 1 FROM local_item AS child WHERE child.ServerId = container.ServerId"
            + " AND child.Id != container.Id AND (child.ParentId = container.ItemId OR child.SeriesId = container.ItemId"
            + " OR child.SeasonId = container.ItemId OR child.AlbumId = container.ItemId))";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    __bindString(_statement, 1, serverId);
    try {
      return __queryLocalItems(_statement);
    } finally {
      _statement.release();
    }
  }

  @Override
  public List<LocalItem> getAllLibraryItems() {
    final String _sql = "SELECT * FROM local_item";
    // There are no placeholders, so zero arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    try {
      return __queryLocalItems(_statement);
    } finally {
      _statement.release();
    }
  }

  @Override
  public List<LocalItem> getAllLibraryItems(final String serverId) {
    final String _sql = "SELECT * FROM local_item WHERE ServerId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    __bindString(_statement, 1, serverId);
    try {
      return __queryLocalItems(_statement);
    } finally {
      _statement.release();
    }
  }

  /**
   * Binds the converted status, then runs the UPDATE in its own transaction. If no row has the Id,
   * nothing changes. The affected row count is discarded.
   */
  @Override
  public void updateSyncStatusForItem(final long id, final SyncJobStatus status) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSyncStatusForItem.acquire();
    final Integer _tmp = Converters.syncJobStatusToInteger(status);
    if (_tmp == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindLong(1, _tmp);
    }
    _stmt.bindLong(2, id);
    try {
      // Without setTransactionSuccessful, endTransaction rolls the update back, so an exception
      // from executeUpdateDelete leaves the row unchanged.
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Released in the outer finally so the statement goes back to its holder even when the
      // transaction throws.
      __preparedStmtOfUpdateSyncStatusForItem.release(_stmt);
    }
  }

  /**
   * Returns the Id of the new row; for an item with Id 0 that is the key SQLite assigned. A
   * constraint failure throws SQLiteException before setTransactionSuccessful, so endTransaction
   * rolls the insert back.
   */
  @Override
  public long insert(final LocalItem item) throws SQLiteException {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfLocalItem.insertAndReturnId(item);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final LocalItem... item) throws SQLiteException {
    __db.assertNotSuspendingTransaction();
    // One transaction: if one row fails, none is stored.
    __db.beginTransaction();
    try {
      // The ids come back as a list, one per item in the order given.
      final List<Long> _result = __insertionAdapterOfLocalItem.insertAndReturnIdsList(item);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes by Id only, inside a transaction; an item whose Id matches no row changes nothing.
   */
  @Override
  public void delete(final LocalItem item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfLocalItem.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * All deletes share one transaction, so an exception partway through rolls back the ones already
   * done.
   */
  @Override
  public void delete(final List<LocalItem> item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfLocalItem.handleMultiple(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * All updates share one transaction, so an exception partway through rolls back the rows already
   * rewritten.
   */
  @Override
  public void update(final List<LocalItem> item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfLocalItem.handleMultiple(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Every column is written from the item, so a partial item overwrites the stored values with its
   * own, nulls included.
   */
  @Override
  public void update(final LocalItem item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfLocalItem.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs the shared DELETE in its own transaction and discards the count of removed rows.
   */
  @Override
  public void delete(final String serverId, final String itemId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    if (serverId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, serverId);
    }
    if (itemId == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, itemId);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  /**
   * Example: with rows B (ParentId A) and C (ParentId B) on server s, calling this with s and A
   * returns B and C. parentId itself is not in the result unless a loop leads back to it. Only
   * ParentId links are followed, not SeriesId, SeasonId or AlbumId.
   */
  @Override
  public List<String> getChildItemIdsRecursive(final String serverId, final String parentId) {
    // Follows ParentId down from parentId; UNION drops repeats, so a loop in the data ends.
    final String _sql = "WITH RECURSIVE children(ItemId) AS ("
            + "SELECT ItemId FROM local_item WHERE ServerId = ? AND ParentId = ?"
            + " UNION SELECT local_item.ItemId FROM local_item JOIN children ON local_item.ParentId = children.ItemId"
            + " WHERE local_item.ServerId = ?) SELECT ItemId FROM children";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    __bindString(_statement, 1, serverId);
    __bindString(_statement, 2, parentId);
    // serverId is bound a second time because the recursive step filters by server through its own
    // placeholder, and positional binding needs both.
    __bindString(_statement, 3, serverId);
    // __queryStrings reads column 0 of each row and releases the statement.
    return __queryStrings(_statement);
  }

  /**
   * Converters has static methods only, so no converter instance has to be provided.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
