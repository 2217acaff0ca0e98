package com.melmevan.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/** SQLite on the device, driven through {@link Db}'s value-based contract. */
public final class AndroidDb implements Db {
    private final SQLiteDatabase db;

    public AndroidDb(Context context) {
        // Opens or creates the file in the app's private database storage. foreign_keys is a
        // per-connection SQLite setting, so it is switched on right after opening.
        db = context.openOrCreateDatabase("melmevan.db", Context.MODE_PRIVATE, null);
        db.execSQL("PRAGMA foreign_keys=ON");
    }

    /**
     * Binds by 1-based position. null binds NULL; Long, Integer and Boolean bind as integers (true
     * 1, false 0); any other type, Double included, binds as its String.valueOf text. A null array
     * binds nothing.
     */
    private static void bind(SQLiteStatement statement, Object[] args) {
        if (args == null) return;
        for (int index = 0; index < args.length; index++) {
            Object arg = args[index];
            int position = index + 1;
            if (arg == null) statement.bindNull(position);
            else if (arg instanceof Long) statement.bindLong(position, (Long) arg);
            else if (arg instanceof Integer) statement.bindLong(position, (Integer) arg);
            else if (arg instanceof Boolean) statement.bindLong(position, (Boolean) arg ? 1 : 0);
            else statement.bindString(position, String.valueOf(arg));
        }
    }

    @Override
    public void exec(String sql, Object... args) {
        // The statement is closed in finally, so it is released even when binding or execution
        // throws.
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            bind(statement, args);
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    @Override
    public long insert(String sql, Object... args) {
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            bind(statement, args);
            // executeInsert returns the new row's id, or -1 when no row was inserted.
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    @Override
    public Rows query(String sql, Object... args) {
        // Unlike exec and insert, query hands every non-null argument to rawQuery as its
        // String.valueOf text.
        String[] bound = null;
        if (args != null) {
            bound = new String[args.length];
            for (int index = 0; index < args.length; index++) {
                bound[index] = args[index] == null ? null : String.valueOf(args[index]);
            }
        }
        Cursor cursor = db.rawQuery(sql, bound);
        try {
            int count = cursor.getColumnCount();
            String[] columns = new String[count];
            for (int index = 0; index < count; index++) columns[index] = cursor.getColumnName(index);
            List<Object[]> rows = new ArrayList<>();
            while (cursor.moveToNext()) {
                Object[] row = new Object[count];
                for (int index = 0; index < count; index++) {
                    // Each cell keeps its stored SQLite type: integers become Long, floats Double,
                    // blobs byte arrays, and text String. The whole result is copied before the
                    // cursor is closed.
                    switch (cursor.getType(index)) {
                        case Cursor.FIELD_TYPE_NULL: row[index] = null; break;
                        case Cursor.FIELD_TYPE_INTEGER: row[index] = cursor.getLong(index); break;
                        case Cursor.FIELD_TYPE_FLOAT: row[index] = cursor.getDouble(index); break;
                        case Cursor.FIELD_TYPE_BLOB: row[index] = cursor.getBlob(index); break;
                        default: row[index] = cursor.getString(index);
                    }
                }
                rows.add(row);
            }
            return new Rows(columns, rows);
        } finally {
            cursor.close();
        }
    }

    /**
     * Starts the transaction in SQLite's non-exclusive (immediate) mode.
     */
    @Override public void begin() { db.beginTransactionNonExclusive(); }

    @Override
    public void commit() {
        // Marking success before endTransaction is what makes it commit; rollback calls
        // endTransaction alone, which discards the changes.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override public void rollback() { db.endTransaction(); }

    @Override
    public int userVersion() {
        Rows rows = query("PRAGMA user_version");
        // A missing row reads as version 0.
        return rows.isEmpty() ? 0 : rows.integer(0, "user_version");
    }

    @Override public void setUserVersion(int version) { db.execSQL("PRAGMA user_version=" + version); }

    /** The undecorated database handle. */
    public SQLiteDatabase raw() { return db; }

    public void close() {
        // A full checkpoint copies the write-ahead log into the main file before closing. Failures
        // in either step are swallowed, so close never throws a RuntimeException.
        try { DatabaseUtils.longForQuery(db, "PRAGMA wal_checkpoint(FULL)", null); } catch (RuntimeException ignored) {}
        try { db.close(); } catch (RuntimeException ignored) {}
    }
}
