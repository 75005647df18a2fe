/*
 * Inserts, updates and looks up HeartRateData rows on a database handle given by the caller, such
 * as the one DayMgr opens; it opens nothing itself.
 */
package com.zalrenix.fitland.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class HeartRateMgr {

    /**
     * DB name.
     */
    private static String DB_NAME = "sport.db";

    /**
     * DB Version.
     */
    private static int DB_VERSION = 1;

    public SQLiteDatabase db;

    public HeartRateMgr(Context context, SQLiteDatabase _db) {
        db = _db;
    }

    /**
     * 加入数据
     *
     * @param item
     */
    public void insertItem(HeartRateData item) {

        // Order matches the column list in HeartRateData.IT.
        db.execSQL(HeartRateData.IT, new Object[]{item.date, item.detail, item.max, item.min, item.avr});
    }

    /**
     * update
     *
     * @param item
     */
    public void updataItem(HeartRateData item) {

        // The date is passed again as the sixth value to select the row to update.
        db.execSQL(HeartRateData.UT, new Object[]{item.date, item.detail, item.max, item.min, item.avr, item.date});
    }

    /**
     * query
     *
     * @param date Date
     * @return HeartRateData.
     */
    public HeartRateData queryItem(String date) {
        Cursor c = db.rawQuery(HeartRateData.QT, new String[]{date});
        HeartRateData item = null;
        // Only the first match is used, and null is returned when no row has the date.
        if (c != null && c.moveToFirst()) {
            item = HeartRateData.cursorToHeartRateData(c);
        }
        if (c != null) {
            c.close();
        }
        return item;
    }
}
