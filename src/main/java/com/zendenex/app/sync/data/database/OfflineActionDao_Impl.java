/*
 * Room implementation of OfflineActionDao over the offline_action table. The constructor builds
 * two adapters, one holding the insert statement and one holding delete by ActionId. insert and
 * delete each run inside their own transaction. getAllByServerId binds the server id, runs a query
 * and maps each cursor row into a new OfflineAction. Dates are stored as long timestamps through
 * Converters in both directions.
 */
package com.zendenex.app.sync.data.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class OfflineActionDao_Impl implements OfflineActionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OfflineAction> __insertionAdapterOfOfflineAction;

  private final EntityDeletionOrUpdateAdapter<OfflineAction> __deletionAdapterOfOfflineAction;

  public OfflineActionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOfflineAction = new EntityInsertionAdapter<OfflineAction>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an ActionId of 0 into NULL; any other value is inserted as given. OR ABORT
        // makes a constraint violation throw.
        return "INSERT OR ABORT INTO `offline_action` (`ActionId`,`Date`,`ItemId`,`ServerId`,`PositionTicks`,`Type`,`UserId`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineAction value) {
        // Bind indexes follow the column order in the insert statement above.
        stmt.bindLong(1, value.ActionId);
        final Long _tmp;
        // A null timestamp from the converter is bound as SQL NULL.
        _tmp = Converters.dateToTimestamp(value.Date);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        if (value.ItemId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.ItemId);
        }
        if (value.ServerId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.ServerId);
        }
        // Keeps an absent position as NULL rather than 0.
        if (value.PositionTicks == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.PositionTicks);
        }
        stmt.bindLong(6, value.Type);
        if (value.UserId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.UserId);
        }
      }
    };
    this.__deletionAdapterOfOfflineAction = new EntityDeletionOrUpdateAdapter<OfflineAction>(__db) {
      @Override
      public String createQuery() {
        // Only ActionId identifies the row; other fields of the passed object are ignored.
        return "DELETE FROM `offline_action` WHERE `ActionId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineAction value) {
        stmt.bindLong(1, value.ActionId);
      }
    };
  }

  @Override
  public void insert(final OfflineAction offlineAction) {
    __db.assertNotSuspendingTransaction();
    // endTransaction in the finally block commits only if setTransactionSuccessful was reached; an
    // exception rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfOfflineAction.insert(offlineAction);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<OfflineAction> offlineActions) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes each element in one transaction, so a failure rolls back the whole batch; an empty
      // list deletes nothing.
      __deletionAdapterOfOfflineAction.handleMultiple(offlineActions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<OfflineAction> getAllByServerId(final String serverId) {
    // A null serverId is bound as NULL, and in SQL ServerId = NULL is never true, so the result is
    // then an empty list.
    final String _sql = "SELECT * FROM offline_action WHERE ServerId = ?";
    // The pooled statement is released in the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Throws if the result lacks a named column.
      final int _cursorIndexOfActionId = CursorUtil.getColumnIndexOrThrow(_cursor, "ActionId");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfPositionTicks = CursorUtil.getColumnIndexOrThrow(_cursor, "PositionTicks");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "UserId");
      // Sized from the row count to avoid resizing.
      final List<OfflineAction> _result = new ArrayList<OfflineAction>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final OfflineAction _item;
        _item = new OfflineAction();
        _item.ActionId = _cursor.getInt(_cursorIndexOfActionId);
        final Date _tmpDate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        // A NULL column passes null to the converter.
        _tmpDate = Converters.fromTimestamp(_tmp);
        _item.Date = _tmpDate;
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _item.ItemId = null;
        } else {
          _item.ItemId = _cursor.getString(_cursorIndexOfItemId);
        }
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _item.ServerId = null;
        } else {
          _item.ServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        if (_cursor.isNull(_cursorIndexOfPositionTicks)) {
          _item.PositionTicks = null;
        } else {
          _item.PositionTicks = _cursor.getLong(_cursorIndexOfPositionTicks);
        }
        _item.Type = _cursor.getInt(_cursorIndexOfType);
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _item.UserId = null;
        } else {
          _item.UserId = _cursor.getString(_cursorIndexOfUserId);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
