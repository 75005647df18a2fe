/*
 * Stores and reads NightData rows on a database handle supplied by the caller. Writes go through
 * NightData's getters, so the detail list leaves as JSON text; reads copy each column by index and
 * pass that JSON back through setDetail to rebuild the list.
 */
package com.zalrenix.fitland.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SleepMgr {

    /**
     * DB name.
     */
    private static String DB_NAME = "sport.db";

    /**
     * DB Version.
     */
    private static int DB_VERSION = 1;

    public SQLiteDatabase db;

    public SleepMgr(Context context, SQLiteDatabase _db) {
        db = _db;
    }

    /**
     * 加入数据
     *
     * @param item
     */
    public void insertItem(NightData item) {

        // Values follow the column order of NightData.IT, with getDetail supplying the JSON for
        // Tdetail.
        db.execSQL(NightData.IT, new Object[]{item.getTarget(), item.getCurrentSleepTime(), item.getDate(), item.getStart(), item.getStop(), item.getAsleep(), item.getDeep(), item.getLight(), item.getWake(), item.getWake_times(), item.getDetail()});
    }

    /**
     * update
     *
     * @param item
     */
    public void updataItem(NightData item) {
        // The date appears a second time at the end for the where clause of NightData.UT.
        db.execSQL(NightData.UT, new Object[]{item.getTarget(), item.getCurrentSleepTime(), item.getDate(), item.getStart(), item.getStop(), item.getAsleep(), item.getDeep(), item.getLight(), item.getWake(), item.getWake_times(), item.getDetail(), item.getDate()});
    }

    /**
     * query
     *
     * @return NightData.
     */
    public NightData queryItem(String date) {
        Cursor c = db.rawQuery(NightData.QT, new String[]{date});
        NightData item = null;
        try {
            // Indexes follow NightData.QT; the Tdate column at index 3 is skipped because the
            // query already matched the given date.
            if (c != null && c.moveToFirst()) {
                item = new NightData();
                item.id = c.getLong(0);
                item.target = c.getLong(1);
                item.currentSleepTime = c.getLong(2);
                item.date = date;
                item.start = c.getString(4);
                item.stop = c.getString(5);
                item.asleep = c.getLong(6);
                item.deep = c.getLong(7);
                item.light = c.getLong(8);
                item.wake = c.getLong(9);
                item.wake_times = c.getLong(10);
                // Parsing can throw on malformed text, which is why the reads sit in a try whose
                // finally still closes the cursor.
                item.setDetail(c.getString(11));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Null when no row matches the date.
        return item;
    }
}
