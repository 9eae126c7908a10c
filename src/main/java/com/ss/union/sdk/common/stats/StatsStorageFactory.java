/*
 * Lazily builds one PeriodStore over a SQLiteOpenHelper for the statistics database. On first
 * open, the helper creates the table PeriodStore.TABLE with an id column and start and end time
 * columns. The synchronized getter keeps a single instance per process.
 */
package com.ss.union.sdk.common.stats;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ss.union.core.db.PeriodStore;

/**
 * Owns the statistics database ss_stats.db and hands out its one PeriodStore.
 */
public final class StatsStorageFactory {
    private static PeriodStore periodStore;

    private StatsStorageFactory() {
    }

    public static synchronized PeriodStore getPeriodStore(Context context) {
        if (periodStore == null) {
            // Uses the application context so the process-wide instance does not hold on to an
            // activity.
            periodStore = new PeriodStore(new StatsDbHelper(context.getApplicationContext()));
        }
        return periodStore;
    }

    private static class StatsDbHelper extends SQLiteOpenHelper {
        StatsDbHelper(Context context) {
            // Schema version 1; onCreate runs only when the database file does not exist yet.
            super(context, "ss_stats.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + PeriodStore.TABLE
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, start_time INTEGER, end_time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
