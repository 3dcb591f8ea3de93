package app.filter.dao;

import android.database.Cursor;

import com.pelvenia.color.paint.filto.bean.BeanFilterCategory;

import e.q.k_2;
import e.q.n;
import e.q.q;
import e.q.t.c;
import e.s.a.f_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Room-style DAO for the BeanFilterCategory table; every write runs inside a database transaction
 * so a failed batch leaves no partial rows.
 */
public final class FilterCategoryDaoImpl implements FilterCategoryDao {
  public final k_2 database;

  public final e.q.b<BeanFilterCategory> insertionAdapter;

  public final q deleteStatement;

  public FilterCategoryDaoImpl(k_2 __db) {
    this.database = __db;
    this.insertionAdapter = new e.q.b<BeanFilterCategory>(__db) {
      @Override
      public String d() {
        // INSERT OR REPLACE means a category with an existing id overwrites the stored row instead
        // of failing, so re-inserting the same list is idempotent.
        return "INSERT OR REPLACE INTO `BeanFilterCategory` (`id`,`language`,`name`,`groupName`,`sequence`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void g(f_2 statement, BeanFilterCategory value) {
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
    this.deleteStatement = new q(__db) {
      @Override
      public String d() {
        final String _query = "delete from BeanFilterCategory";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<BeanFilterCategory> items) {
    // The transaction is committed only when the insert finishes without throwing; the finally
    // block ends it either way, so an exception rolls back the whole list.
    database.b();
    database.c();
    try {
      insertionAdapter.h(items);
      database.r();
    } finally {
      database.g();
    }
  }

  @Override
  public List<BeanFilterCategory> getSortedCategories() {
    // Rows come back in ascending sequence; rows with equal sequence have no guaranteed relative
    // order.
    final String _sql = "select * from BeanFilterCategory order by sequence asc";
    final n _statement = n.a(_sql, 0);
    database.b();
    final Cursor _cursor = c.b(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = e.q.t.b.b(_cursor, "id");
      final int _cursorIndexOfLanguage = e.q.t.b.b(_cursor, "language");
      final int _cursorIndexOfName = e.q.t.b.b(_cursor, "name");
      final int _cursorIndexOfGroupName = e.q.t.b.b(_cursor, "groupName");
      final int _cursorIndexOfSequence = e.q.t.b.b(_cursor, "sequence");
      // An empty table yields an empty list, never null.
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
      return _result;
    } finally {
      // Cursor and query statement are released even if mapping a row throws.
      _cursor.close();
      _statement.q();
    }
  }

  @Override
  public void clear() {
    database.b();
    // The prepared delete statement is acquired here and handed back in the finally block so it
    // can be reused.
    final f_2 _stmt = deleteStatement.a();
    database.c();
    try {
      _stmt.executeUpdateDelete();
      database.r();
    } finally {
      database.g();
      deleteStatement.f(_stmt);
    }
  }
}
