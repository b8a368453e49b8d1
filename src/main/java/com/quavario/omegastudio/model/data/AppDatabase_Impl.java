/*
 * Stores and manages the SQLite database that holds one Config table, using the Room library.
 * createOpenHelper gives Room a RoomOpenHelper whose delegate creates, drops, validates and opens
 * the schema. The invalidation tracker watches the Config table so that observers learn of changes
 * to it. configDao lazily hands out one shared ConfigDao_Impl bound to this database, and
 * clearAllTables empties Config inside a transaction.
 */
package com.quavario.omegastudio.model.data;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {

    /**
     * Created lazily by configDao; volatile so the unlocked first read there sees an instance that
     * another thread fully published.
     */
    private volatile ConfigDao _configDao;

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Deleting and vacuuming block the calling thread, so a call from the main thread is
        // rejected before any work starts.
        assertNotMainThread();
        SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            _db.execSQL("DELETE FROM `Config`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            // Once the transaction has ended, a full WAL checkpoint writes the deletions into the
            // main database file. VACUUM runs only when no outer transaction is still open,
            // because SQLite refuses VACUUM inside a transaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override // androidx.room.RoomDatabase
    public InvalidationTracker createInvalidationTracker() {
        // The two empty maps mean there are no shadow tables and no views, so only the Config
        // table is tracked for changes.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "Config");
    }

    @Override // androidx.room.RoomDatabase
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate version 1 is the schema version. The first hash is the identity that
        // createAllTables stores in room_master_table, and RoomOpenHelper checks it on later opens
        // to detect a schema that does not match; the second is a legacy hash that Room also
        // accepts.
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {

            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // AUTOINCREMENT lets SQLite pick an unused id whenever the insert statement in
                // ConfigDao_Impl binds NULL for id.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Config` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `data` TEXT NOT NULL, `updateTime` TEXT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 holds the schema identity hash; INSERT OR REPLACE keeps that single row
                // current instead of adding duplicates.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '32db9245c7788b075c4a90c46fa01bc9')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `Config`");
                // Registered callbacks learn of the destructive migration after the table is
                // dropped; mCallbacks is null when none were added.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0; _i < AppDatabase_Impl.this.mCallbacks.size(); _i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0; _i < AppDatabase_Impl.this.mCallbacks.size(); _i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The open database is stored before the tracker is initialized, so the tracker
                // and the onOpen callbacks all work on this connection.
                AppDatabase_Impl.this.mDatabase = _db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0; _i < AppDatabase_Impl.this.mCallbacks.size(); _i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Drops any FTS sync triggers before a migration runs, so they cannot fire while
                // tables are altered.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                HashMap<String, TableInfo.Column> _columnsConfig = new HashMap<>(4);
                // The fourth argument is the column's position in the primary key: 1 for id and 0
                // for each column outside the key.
                _columnsConfig.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsConfig.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsConfig.put("data", new TableInfo.Column("data", "TEXT", true, 0, null, 1));
                _columnsConfig.put("updateTime", new TableInfo.Column("updateTime", "TEXT", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysConfig = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesConfig = new HashSet<>(0);
                TableInfo _infoConfig = new TableInfo("Config", _columnsConfig, _foreignKeysConfig, _indicesConfig);
                TableInfo _existingConfig = TableInfo.read(_db, "Config");
                // Any difference between the expected and the actual table, such as a missing
                // column, fails validation with a message that shows both descriptions, and Room
                // then refuses to open the database.
                if (!_infoConfig.equals(_existingConfig)) {
                    return new RoomOpenHelper.ValidationResult(false, "Config(com.quavario.omegastudio.model.data.Config).\n Expected:\n" + _infoConfig + "\n Found:\n" + _existingConfig);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "32db9245c7788b075c4a90c46fa01bc9", "90f3df5ca56590408240d52454240509")).build());
    }

    @Override // androidx.room.RoomDatabase
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> map) {
        // No auto-migrations are defined, so this method and the next return empty collections.
        return new ArrayList();
    }

    @Override // androidx.room.RoomDatabase
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override // androidx.room.RoomDatabase
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        // Maps each DAO to the type converters it needs; ConfigDao_Impl reports an empty list.
        _typeConvertersMap.put(ConfigDao.class, ConfigDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override // com.quavario.omegastudio.model.data.AppDatabase
    public ConfigDao configDao() {
        ConfigDao dao;
        // Double-checked locking: the unlocked read skips the lock once the DAO exists. The null
        // check is repeated under the lock, so two threads racing here still end up sharing one
        // instance.
        if (this._configDao != null) {
            return this._configDao;
        }
        synchronized (this) {
            if (this._configDao == null) {
                this._configDao = new ConfigDao_Impl(this);
            }
            dao = this._configDao;
        }
        return dao;
    }
}
