/*
 * Implements the app's Room database with a single table, BeanFilterCategory, which has id,
 * language, name, group name and sequence columns. Room calls createOpenHelper to get an open
 * helper whose delegate creates, drops, opens and validates that schema. createInvalidationTracker
 * tells Room which table its observers watch. On open, the handle is stored in mDatabase and the
 * tracker starts, and registered callbacks hear of create, open and destructive migration events.
 * The DAO is built on first request and then shared.
 */
package com.pelvenia.color.paint.filto.db;

import app.filter.dao.FilterCategoryDao;
import app.filter.dao.FilterCategoryDaoImpl;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile so that the unlocked null check in getFilterCategoryDao sees an instance fully
     * built by another thread.
     */
    public volatile FilterCategoryDao _filterCategoryDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // With no shadow tables and no views, the tracker watches only BeanFilterCategory, which
        // is named directly in the constructor.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "BeanFilterCategory");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // 1 is the schema version. The two hash strings after the delegate are checked by
        // RoomOpenHelper against the identity hash stored in room_master_table, to catch an
        // on-disk schema this code does not expect.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Column types, NOT NULL flags and defaults here must equal the expected schema
                // built in onValidateSchema, otherwise validation reports a mismatch after creation.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `BeanFilterCategory` (`id` INTEGER NOT NULL, `language` TEXT NOT NULL DEFAULT '', `name` TEXT NOT NULL DEFAULT '', `groupName` TEXT NOT NULL DEFAULT '', `sequence` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))");
                // room_master_table keeps one row, id 42, holding the identity hash. INSERT OR
                // REPLACE leaves it at one row if creation runs again.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '66b27c6db73e8eb543ce09d150662ddb')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `BeanFilterCategory`");
                // mCallbacks is null when no callbacks were registered. Otherwise each one is told
                // that the data was wiped.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The handle is stored before internalInitInvalidationTracker runs so anything it
                // triggers already sees the open database.
                AppDatabase_Impl.this.mDatabase = _db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsBeanFilterCategory = new HashMap<String, TableInfo.Column>(5);
                // Arguments are name, type, NOT NULL, primary key position and default. id is the
                // only key column, at position 1, and the others have 0. The defaults repeat the
                // CREATE TABLE text: '' for the text columns and 0 for sequence.
                _columnsBeanFilterCategory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsBeanFilterCategory.put("language", new TableInfo.Column("language", "TEXT", true, 0, "''", 1));
                _columnsBeanFilterCategory.put("name", new TableInfo.Column("name", "TEXT", true, 0, "''", 1));
                _columnsBeanFilterCategory.put("groupName", new TableInfo.Column("groupName", "TEXT", true, 0, "''", 1));
                _columnsBeanFilterCategory.put("sequence", new TableInfo.Column("sequence", "INTEGER", true, 0, "0", 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysBeanFilterCategory = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesBeanFilterCategory = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoBeanFilterCategory = new TableInfo("BeanFilterCategory", _columnsBeanFilterCategory, _foreignKeysBeanFilterCategory, _indicesBeanFilterCategory);
                // Reads the live table's columns, foreign keys and indices. Any difference, such
                // as a missing column or a changed default, makes equals fail, and the result
                // reports both layouts.
                final TableInfo _existingBeanFilterCategory = TableInfo.read(_db, "BeanFilterCategory");
                if (!_infoBeanFilterCategory.equals(_existingBeanFilterCategory)) {
                    return new RoomOpenHelper.ValidationResult(false, "BeanFilterCategory(com.pelvenia.color.paint.filto.bean.BeanFilterCategory).\n"
                            + " Expected:\n" + _infoBeanFilterCategory + "\n"
                            + " Found:\n" + _existingBeanFilterCategory);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "66b27c6db73e8eb543ce09d150662ddb", "89ca3e52eed81d8d06f57007a096f4ef");
        final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        _sqliteConfig.name(configuration.name);
        _sqliteConfig.callback(_openCallback);
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig.build());
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, because the delete, checkpoint and VACUUM below
        // block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `BeanFilterCategory`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs after endTransaction so the checkpoint sees the committed delete, and the
            // cursor is closed at once. VACUUM cannot run inside a transaction, so it is skipped
            // while a caller still holds an outer one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public FilterCategoryDao getFilterCategoryDao() {
        // Double-checked locking: once the DAO is built, the fast path skips the lock. The second
        // check inside the lock stops two threads from each creating an implementation.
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
