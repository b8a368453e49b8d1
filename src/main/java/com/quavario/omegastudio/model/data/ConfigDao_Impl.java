/*
 * Implements ConfigDao by running SQL against the Config table through Room. Each operation is
 * wrapped in CoroutinesRoom.execute, which suspends the caller while the database work runs. The
 * constructor prepares reusable statements for insert, update, delete by id and delete all, all
 * bound to one RoomDatabase. Write methods run their statement inside a transaction, and read
 * methods turn cursor rows into Config objects. The methods return Object because Kotlin's suspend
 * calling convention returns either the result or a suspension marker.
 */
package com.quavario.omegastudio.model.data;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class ConfigDao_Impl implements ConfigDao {
    /**
     * The database handed in by AppDatabase_Impl.configDao; every statement, query and transaction
     * below goes through it.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<Config> __insertionAdapterOfConfig;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    private final SharedSQLiteStatement __preparedStmtOfDeleteById;
    private final EntityDeletionOrUpdateAdapter<Config> __updateAdapterOfConfig;

    public ConfigDao_Impl(RoomDatabase __db2) {
        this.__db = __db2;
        this.__insertionAdapterOfConfig = new EntityInsertionAdapter<Config>(__db2) {

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new id. For
                // example, inserting Config(0, ...) into an empty table stores id 1. Any other id
                // is inserted as given, and OR ABORT fails the statement if a row with that id
                // already exists.
                return "INSERT OR ABORT INTO `Config` (`id`,`name`,`data`,`updateTime`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement stmt, Config value) {
                stmt.bindLong(1, (long) value.getId());
                // The schema declares name, data and updateTime NOT NULL, so each getter's value
                // is bound as text with no null branch.
                stmt.bindString(2, value.getName());
                stmt.bindString(3, value.getData());
                stmt.bindString(4, value.getUpdateTime());
            }
        };
        this.__updateAdapterOfConfig = new EntityDeletionOrUpdateAdapter<Config>(__db2) {

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // OR ABORT ends the statement on a constraint error. If no row has the entity's
                // id, the update changes nothing and raises no error.
                return "UPDATE OR ABORT `Config` SET `id` = ?,`name` = ?,`data` = ?,`updateTime` = ? WHERE `id` = ?";
            }

            @Override // androidx.room.EntityDeletionOrUpdateAdapter
            public void bind(SupportSQLiteStatement stmt, Config value) {
                stmt.bindLong(1, (long) value.getId());
                stmt.bindString(2, value.getName());
                stmt.bindString(3, value.getData());
                stmt.bindString(4, value.getUpdateTime());
                // The id is bound twice, once in SET and once in WHERE, so the row keeps its key:
                // SET id = 5 ... WHERE id = 5.
                stmt.bindLong(5, (long) value.getId());
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db2) {

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // Shared statements are compiled once and reused; deleteById and deleteAll borrow
                // the cached one with acquire and hand it back with release.
                return "DELETE FROM config WHERE id = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db2) {

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM config";
            }
        };
    }

    /**
     * This DAO uses no type converters; AppDatabase_Impl.getRequiredTypeConverters reports this
     * empty list for it.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override // com.quavario.omegastudio.model.data.ConfigDao
    public Object insert(final Config config, Continuation<? super Unit> continuation) {
        // true tells CoroutinesRoom that the callable runs in a transaction, so it is dispatched
        // to the database's transaction executor.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {

            @Override
            public Unit call() throws Exception {
                // setTransactionSuccessful is reached only when insert returns normally; if insert
                // throws, endTransaction in the finally block rolls the change back.
                ConfigDao_Impl.this.__db.beginTransaction();
                try {
                    ConfigDao_Impl.this.__insertionAdapterOfConfig.insert(config);
                    ConfigDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ConfigDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // com.quavario.omegastudio.model.data.ConfigDao
    public Object update(final Config config, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {

            @Override
            public Unit call() throws Exception {
                ConfigDao_Impl.this.__db.beginTransaction();
                try {
                    // handle runs the UPDATE for this one entity; the changed-row count it
                    // produces is not passed back to the caller.
                    ConfigDao_Impl.this.__updateAdapterOfConfig.handle(config);
                    ConfigDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ConfigDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // com.quavario.omegastudio.model.data.ConfigDao
    public Object deleteById(final int id, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {

            @Override
            public Unit call() throws Exception {
                // The shared statement is acquired and bound before the transaction starts. The
                // outer finally releases it, so it goes back to the cache even when the delete
                // throws. An id with no matching row deletes nothing and raises no error.
                SupportSQLiteStatement _stmt = ConfigDao_Impl.this.__preparedStmtOfDeleteById.acquire();
                _stmt.bindLong(1, (long) id);
                try {
                    ConfigDao_Impl.this.__db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        ConfigDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        ConfigDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    ConfigDao_Impl.this.__preparedStmtOfDeleteById.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override // com.quavario.omegastudio.model.data.ConfigDao
    public Object deleteAll(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {

            @Override
            public Unit call() throws Exception {
                // The same order as deleteById: acquire, transaction, release in the outer
                // finally. No value is bound, so every row is removed.
                SupportSQLiteStatement _stmt = ConfigDao_Impl.this.__preparedStmtOfDeleteAll.acquire();
                try {
                    ConfigDao_Impl.this.__db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        ConfigDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        ConfigDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    ConfigDao_Impl.this.__preparedStmtOfDeleteAll.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override // com.quavario.omegastudio.model.data.ConfigDao
    public Object getAll(Continuation<? super List<Config>> continuation) {
        // The query is taken from Room's pool before the coroutine starts and released in the
        // finally after the cursor closes, so each call uses it exactly once.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM config", 0);
        // false marks this as a read outside a transaction. The cancellation signal lets the
        // running query stop when the calling coroutine is cancelled.
        return CoroutinesRoom.execute(this.__db, false, DBUtil.createCancellationSignal(), new Callable<List<Config>>() {

            @Override
            public List<Config> call() throws Exception {
                Cursor _cursor = DBUtil.query(ConfigDao_Impl.this.__db, _statement, false, null);
                try {
                    // Column indexes are looked up by name once, before the loop;
                    // getColumnIndexOrThrow fails at once if a column is missing instead of
                    // reading the wrong one.
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                    int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
                    // The list is sized to the row count, so an empty table gives an empty list
                    // rather than null.
                    List<Config> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        _result.add(new Config(_cursor.getInt(_cursorIndexOfId), _cursor.getString(_cursorIndexOfName), _cursor.getString(_cursorIndexOfData), _cursor.getString(_cursorIndexOfUpdateTime)));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override // com.quavario.omegastudio.model.data.ConfigDao
    public Object getById(int id, Continuation<? super Config> continuation) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM config WHERE id = ?", 1);
        _statement.bindLong(1, (long) id);
        return CoroutinesRoom.execute(this.__db, false, DBUtil.createCancellationSignal(), new Callable<Config>() {

            @Override
            public Config call() throws Exception {
                Cursor _cursor = DBUtil.query(ConfigDao_Impl.this.__db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                    int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
                    Config config = null;
                    // id is the primary key, so at most one row matches. The result stays null
                    // when none does.
                    if (_cursor.moveToFirst()) {
                        config = new Config(_cursor.getInt(_cursorIndexOfId), _cursor.getString(_cursorIndexOfName), _cursor.getString(_cursorIndexOfData), _cursor.getString(_cursorIndexOfUpdateTime));
                    }
                    return config;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override // com.quavario.omegastudio.model.data.ConfigDao
    public Object getByName(String name, Continuation<? super Config> continuation) {
        // name has no unique constraint, so several rows can match. Only the first row the cursor
        // returns is kept, and the query sets no order; the result is null when nothing matches.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM config WHERE name = ?", 1);
        _statement.bindString(1, name);
        return CoroutinesRoom.execute(this.__db, false, DBUtil.createCancellationSignal(), new Callable<Config>() {

            @Override
            public Config call() throws Exception {
                Cursor _cursor = DBUtil.query(ConfigDao_Impl.this.__db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                    int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
                    Config config = null;
                    if (_cursor.moveToFirst()) {
                        config = new Config(_cursor.getInt(_cursorIndexOfId), _cursor.getString(_cursorIndexOfName), _cursor.getString(_cursorIndexOfData), _cursor.getString(_cursorIndexOfUpdateTime));
                    }
                    return config;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }
}
