/*
 * Holds one day's heart-rate summary (max, min, avr and a detail string) and the SQL for the
 * heartratedata table, keyed by its Tdate text like the other tables in this package;
 * cursorToHeartRateData expects a cursor laid out as QT selects.
 */
package com.zalrenix.fitland.db;

import android.database.Cursor;

public class HeartRateData {
    public static String CT = "CREATE TABLE IF NOT EXISTS heartratedata(" +
            "_id integer primary key," +
            "Tdate varchar," +
            "Tdetail varchar," +
            "Tmax integer," +
            "Tmin integer," +
            "Tavr integer)";
    public static String IT = "insert" + " into heartratedata(Tdate,Tdetail,Tmax,Tmin,Tavr)" +
            " values(?,?,?,?,?);";
    /**
     * Six placeholders: five column values, then the date again for the where clause.
     */
    public static String UT = "update heartratedata set Tdate=?, Tdetail=?, Tmax=?, Tmin=?, Tavr=? where Tdate=?;";
    public static String QT = "select _id, Tdate, Tdetail, Tmax, Tmin, Tavr from heartratedata where Tdate = ?;";

    public long id;
    public String date;
    public String detail;
    public long max;
    public long min;
    public long avr;

    public static HeartRateData cursorToHeartRateData(Cursor cursor) {
        HeartRateData heartRateData = new HeartRateData();
        // Indexes 0 to 5 match the column order in QT.
        heartRateData.id = cursor.getLong(0);
        heartRateData.date = cursor.getString(1);
        heartRateData.detail = cursor.getString(2);
        heartRateData.max = cursor.getLong(3);
        heartRateData.min = cursor.getLong(4);
        heartRateData.avr = cursor.getLong(5);
        return heartRateData;
    }

    public String getDetail() {
        return detail;
    }

    public long getAvr() {
        return avr;
    }
}
