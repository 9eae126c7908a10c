/*
 * Wraps a SQLiteOpenHelper to insert, update, delete and list GamePeriod rows by _id. Each call
 * asks the helper for the database at that moment: writable for changes and readable for the
 * query. Only SQLiteException is caught.
 */
package com.ss.union.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ss.union.core.db.model.GamePeriod;
import com.ss.union.network.Logger;

import java.util.Stack;

/**
 * Play-time periods in the table game_period. Values go in as bound parameters; a database error
 * is logged and answered with -1, 0 or an empty stack.
 */
public class PeriodStore {
    public static final String TABLE = "game_period";
    private static final String TAG = "PeriodStore";
    private final SQLiteOpenHelper helper;

    public PeriodStore(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public long insert(long start, long end) {
        try {
            // SQLiteDatabase.insert itself also returns -1 when the row is not written, so -1 does
            // not say whether an exception happened.
            return helper.getWritableDatabase().insert(TABLE, null, values(start, end));
        } catch (SQLiteException e) {
            Logger.e(TAG, "insert failed", e);
            return -1;
        }
    }

    public int update(long id, long start, long end) {
        try {
            // Returns the number of rows changed, so an id with no row gives 0, the same as a
            // failure.
            return helper.getWritableDatabase().update(TABLE, values(start, end), "_id = ?", new String[]{String.valueOf(id)});
        } catch (SQLiteException e) {
            Logger.e(TAG, "update failed", e);
            return 0;
        }
    }

    public int delete(long id) {
        try {
            return helper.getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
        } catch (SQLiteException e) {
            Logger.e(TAG, "delete failed", e);
            return 0;
        }
    }

    /**
     * All stored periods, newest pushed first, so the oldest is on top.
     */
    public Stack<GamePeriod> queryAll() {
        Stack<GamePeriod> periods = new Stack<>();
        Cursor cursor = null;
        try {
            // Rows come newest first and are pushed in that order. For starts 300, 200 and 100,
            // pop returns 100 first.
            cursor = helper.getReadableDatabase().query(TABLE, new String[]{"_id", "start_time", "end_time"},
                    null, null, null, null, "start_time DESC");
            while (cursor.moveToNext()) {
                periods.push(new GamePeriod(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)));
            }
        } catch (SQLiteException e) {
            Logger.e(TAG, "query failed", e);
        } finally {
            // The cursor is closed in finally, so it is released even when reading fails partway.
            if (cursor != null) {
                cursor.close();
            }
        }
        // After an error the stack still holds any rows pushed before it, so the result can be
        // partial rather than empty.
        return periods;
    }

    private static ContentValues values(long start, long end) {
        ContentValues values = new ContentValues();
        values.put("start_time", start);
        values.put("end_time", end);
        return values;
    }
}
