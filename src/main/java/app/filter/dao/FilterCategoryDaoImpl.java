/*
 * Stores filter categories in a Room table and reads them back sorted. insertAll writes a whole
 * list in one transaction with insert-or-replace semantics. getSortedCategories maps every row
 * into a BeanFilterCategory in ascending sequence order, and clear empties the table. The
 * constructor builds the database handle, one reusable insert adapter and one reusable delete
 * statement, and every call shares them. Each method asserts it is not inside a suspending
 * transaction before it touches the database.
 */
package app.filter.dao;

import android.database.Cursor;

import com.pelvenia.color.paint.filto.bean.BeanFilterCategory;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class FilterCategoryDaoImpl implements FilterCategoryDao {
  public final RoomDatabase database;

  /**
   * Compiled once and reused for every element. With INSERT OR REPLACE, a row that conflicts on a
   * unique or primary key replaces the stored row instead of aborting the insert.
   */
  public final EntityInsertionAdapter<BeanFilterCategory> insertionAdapter;

  public final SharedSQLiteStatement deleteStatement;

  public FilterCategoryDaoImpl(RoomDatabase __db) {
    this.database = __db;
    this.insertionAdapter = new EntityInsertionAdapter<BeanFilterCategory>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `BeanFilterCategory` (`id`,`language`,`name`,`groupName`,`sequence`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, BeanFilterCategory value) {
        // Bind positions follow the column order of the query: 1 is id, 2 language, 3 name, 4
        // groupName and 5 sequence. The three string columns bind SQL NULL explicitly when their
        // getter returns null.
        statement.bindLong(1, value.getId());
        if (value.getLanguage() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getLanguage());
        }
        if (value.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getName());
        }
        if (value.getGroupName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getGroupName());
        }
        statement.bindLong(5, value.getSequence());
      }
    };
    // Deletes every row because it has no WHERE clause. Being shared, repeated clear calls reuse
    // one compiled statement through acquire and release.
    this.deleteStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from BeanFilterCategory";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<BeanFilterCategory> items) {
    database.assertNotSuspendingTransaction();
    // The whole list goes in one transaction. If any insert throws, endTransaction runs without
    // setTransactionSuccessful and rolls every row back. An empty list commits an empty
    // transaction.
    database.beginTransaction();
    try {
      insertionAdapter.insert(items);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<BeanFilterCategory> getSortedCategories() {
    final String _sql = "select * from BeanFilterCategory order by sequence asc";
    // The query has no parameters, so it has zero bind arguments. The statement is released in the
    // finally block after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop, and throw if a column is
      // missing. A renamed column therefore fails here instead of reading the wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "groupName");
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
      final List<BeanFilterCategory> _result = new ArrayList<BeanFilterCategory>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BeanFilterCategory _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpLanguage;
        _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpGroupName;
        _tmpGroupName = _cursor.getString(_cursorIndexOfGroupName);
        final int _tmpSequence;
        _tmpSequence = _cursor.getInt(_cursorIndexOfSequence);
        _item = new BeanFilterCategory(_tmpId,_tmpLanguage,_tmpName,_tmpGroupName,_tmpSequence);
        _result.add(_item);
      }
      // An empty table gives an empty list, not null.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void clear() {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteStatement.acquire();
    // The statement is acquired before the transaction begins and released in finally even if the
    // delete throws, so the shared statement always goes back.
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteStatement.release(_stmt);
    }
  }
}
