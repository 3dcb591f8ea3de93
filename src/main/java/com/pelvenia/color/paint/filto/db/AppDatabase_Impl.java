package com.pelvenia.color.paint.filto.db;

import app.filter.dao.FilterCategoryDao;
import app.filter.dao.FilterCategoryDaoImpl;
import e.q.h_2;
import e.q.k_2;
import e.q.m;
import e.q.t.e_2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Generated Room database for the single BeanFilterCategory table; the identity hash written at
 * creation must match the one passed to the open callback or opening fails.
 */
public final class AppDatabase_Impl extends AppDatabase {
    public volatile FilterCategoryDao _filterCategoryDao;

    @Override
    public h_2 e() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new h_2(this, _shadowTablesMap, _viewTables, "BeanFilterCategory");
    }

    @Override
    public e.s.a.c f(e.q.a configuration) {
        final m _openCallback = new m(configuration, new m.a(1) {
            @Override
            public void a(e.s.a.b _db) {
                // Column types, NOT NULL flags and defaults here must equal the expected schema
                // built in g, otherwise validation reports a mismatch after creation.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `BeanFilterCategory` (`id` INTEGER NOT NULL, `language` TEXT NOT NULL DEFAULT '', `name` TEXT NOT NULL DEFAULT '', `groupName` TEXT NOT NULL DEFAULT '', `sequence` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 holds the schema identity hash that is checked against on later opens.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '66b27c6db73e8eb543ce09d150662ddb')");
            }

            @Override
            public void b(e.s.a.b _db) {
                // Drops the table so it can be recreated from scratch; existing rows are lost.
                _db.execSQL("DROP TABLE IF EXISTS `BeanFilterCategory`");
                if (AppDatabase_Impl.this.g != null) {
                    for (int _i = 0, _size = AppDatabase_Impl.this.g.size(); _i < _size; _i++) {
                        ((k_2.b) AppDatabase_Impl.this.g.get(_i)).b(_db);
                    }
                }
            }

            @Override
            public void c(e.s.a.b _db) {
                if (AppDatabase_Impl.this.g != null) {
                    for (int _i = 0, _size = AppDatabase_Impl.this.g.size(); _i < _size; _i++) {
                        ((k_2.b) AppDatabase_Impl.this.g.get(_i)).a(_db);
                    }
                }
            }

            @Override
            public void d(e.s.a.b _db) {
                // The handle is stored before m runs so anything m triggers already sees the open
                // database.
                AppDatabase_Impl.this.a_4 = _db;
                AppDatabase_Impl.this.m(_db);
                if (AppDatabase_Impl.this.g != null) {
                    for (int _i = 0, _size = AppDatabase_Impl.this.g.size(); _i < _size; _i++) {
                        ((k_2.b) AppDatabase_Impl.this.g.get(_i)).c(_db);
                    }
                }
            }

            @Override
            public void e(e.s.a.b _db) {
            }

            @Override
            public void f(e.s.a.b _db) {
                e.q.t.c.a(_db);
            }

            @Override
            public m.b g(e.s.a.b _db) {
                final HashMap<String, e_2.a> _columnsBeanFilterCategory = new HashMap<String, e_2.a>(5);
                _columnsBeanFilterCategory.put("id", new e_2.a("id", "INTEGER", true, 1, null, 1));
                _columnsBeanFilterCategory.put("language", new e_2.a("language", "TEXT", true, 0, "''", 1));
                _columnsBeanFilterCategory.put("name", new e_2.a("name", "TEXT", true, 0, "''", 1));
                _columnsBeanFilterCategory.put("groupName", new e_2.a("groupName", "TEXT", true, 0, "''", 1));
                _columnsBeanFilterCategory.put("sequence", new e_2.a("sequence", "INTEGER", true, 0, "0", 1));
                final HashSet<e_2.b> _foreignKeysBeanFilterCategory = new HashSet<e_2.b>(0);
                final HashSet<e_2.d_2> _indicesBeanFilterCategory = new HashSet<e_2.d_2>(0);
                final e_2 _infoBeanFilterCategory = new e_2("BeanFilterCategory", _columnsBeanFilterCategory, _foreignKeysBeanFilterCategory, _indicesBeanFilterCategory);
                final e_2 _existingBeanFilterCategory = e_2.a(_db, "BeanFilterCategory");
                // Any difference in columns, foreign keys or indices fails validation, and the
                // message lists expected and found schemas side by side.
                if (!_infoBeanFilterCategory.equals(_existingBeanFilterCategory)) {
                    return new m.b(false, "BeanFilterCategory(com.pelvenia.color.paint.filto.bean.BeanFilterCategory).\n"
                            + " Expected:\n" + _infoBeanFilterCategory + "\n"
                            + " Found:\n" + _existingBeanFilterCategory);
                }
                return new m.b(true, null);
            }
        }, "66b27c6db73e8eb543ce09d150662ddb", "89ca3e52eed81d8d06f57007a096f4ef");
        final e.s.a.c.b.a _sqliteConfig = e.s.a.c.b.a(configuration.b);
        _sqliteConfig.c(configuration.c);
        _sqliteConfig.b(_openCallback);
        final e.s.a.c.b _sqliteConfig2 = _sqliteConfig.a();
        final e.s.a.c _helper = configuration.a.a(_sqliteConfig2);
        return _helper;
    }

    @Override
    public FilterCategoryDao t() {
        // Double-checked lazy init; the field is volatile so a DAO built under the lock is fully
        // visible to threads reading it outside the lock.
        if (_filterCategoryDao != null) {
            return _filterCategoryDao;
        } else {
            synchronized(this) {
                if(_filterCategoryDao == null) {
                    _filterCategoryDao = new FilterCategoryDaoImpl(this);
                }
                return _filterCategoryDao;
            }
        }
    }
}
