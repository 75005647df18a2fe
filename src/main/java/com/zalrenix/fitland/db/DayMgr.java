/*
 * Opens the sport.db database through SQLiteHelper and reads and writes DayData rows with the SQL
 * strings DayData declares. The database is opened writable once in the constructor and kept in
 * the public db field, which the other managers' constructors can accept.
 */
package com.zalrenix.fitland.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DayMgr {

    /**
     * DB name.
     */
    private static String DB_NAME = "sport.db";

    /**
     * DB Version.
     */
    private static int DB_VERSION = 1;

    /**
     * SQLHelper instance.
     */
    private SQLiteHelper dbHelper;

    public SQLiteDatabase db;

    /**
     * Init.
     *
     * @param context Context
     */
    public DayMgr(Context context) {
        dbHelper = new SQLiteHelper(context, DB_NAME, null, DB_VERSION);
        // Opened here once, so every later call reuses the same handle.
        db = dbHelper.getWritableDatabase();
    }

    /**
     * 加入数据
     *
     * @param item
     */
    public void insertItem(DayData item) {

        // Values must be in the same order as the column list in DayData.IT.
        db.execSQL(DayData.IT, new Object[]{item.target, item.currentStep, item.date, item.calories, item.distance, item.duration, item.degree, item.detail});
    }

    /**
     * update
     *
     * @param item
     */
    public void updataItem(DayData item) {
        Log.d("DayMgr", "update sport item dur:" + item.getDuration());
        // The date appears twice because DayData.UT uses it both as a new value and in its where
        // clause.
        db.execSQL(DayData.UT, new Object[]{item.target, item.currentStep, item.date, item.calories, item.distance, item.duration, item.degree, item.detail, item.date});
    }

    /**
     * query
     *
     * @param date Date
     * @return DayData.
     */
    public DayData queryItem(String date) {
        Cursor c = db.rawQuery(DayData.QT, new String[]{date});
        DayData item = null;
        // Takes only the first matching row and returns null when no row has that date; the cursor
        // is closed in both cases.
        if (c != null && c.moveToFirst()) {
            item = DayData.cursorToDayData(c);
        }
        if (c != null) {
            c.close();
        }
        return item;
    }
}
