/*
 * Describes one day's row in the daydata table: SQL to create, insert, update and look up the
 * table, one public field per column, and formatting helpers for display. Rows are found and
 * updated by their Tdate text, so the date string acts as the key, and cursorToDayData rebuilds an
 * object from a cursor produced by QT.
 */
package com.zalrenix.fitland.db;

import android.database.Cursor;

import java.math.BigDecimal;

public class DayData {
    public static String CT = "CREATE TABLE IF NOT EXISTS daydata(" +
            "_id integer primary key," +
            "Ttarget integer," +
            "TcurrentStep integer," +
            "Tdate varchar," +
            "Tcalories float," +
            "Tdistance float," +
            "Tduration integer," +
            "Tdegree float," +
            "Tdetail varchar)";
    public static String IT = "insert" + " into daydata(Ttarget,TcurrentStep,Tdate,Tcalories,Tdistance,Tduration,Tdegree,Tdetail)" +
            " values(?,?,?,?,?,?,?,?);";
    /**
     * Nine placeholders: the first eight set every column and the last matches Tdate, so callers
     * pass the date twice and every row with that date is changed.
     */
    public static String UT = "update daydata set Ttarget=?, TcurrentStep=?, Tdate=?, Tcalories=?, Tdistance=?, Tduration=?, Tdegree=?, Tdetail=? where Tdate=?;";
    public static String QT = "select _id, Ttarget, TcurrentStep, Tdate, Tcalories, Tdistance, Tduration, Tdegree, Tdetail from daydata where Tdate = ?;";
    public long id;
    public long target;
    public long currentStep;
    public String date;
    public float calories;
    public float distance;
    public float degree;
    public long duration;
    public String detail;

    public static DayData cursorToDayData(Cursor cursor) {
        DayData dayData = new DayData();
        // Indexes follow QT's select order, so duration is read from index 6 and degree from 7;
        // changing QT's column list requires changing these reads.
        dayData.id = cursor.getLong(0);
        dayData.target = cursor.getLong(1);
        dayData.currentStep = cursor.getLong(2);
        dayData.date = cursor.getString(3);
        dayData.calories = cursor.getFloat(4);
        dayData.distance = cursor.getFloat(5);
        dayData.duration = cursor.getLong(6);
        dayData.degree = cursor.getFloat(7);
        dayData.detail = cursor.getString(8);
        return dayData;
    }

    public String getCalories() {
        BigDecimal b = new BigDecimal(calories);
        // Truncates toward zero without rounding, e.g. 123.9 gives "123".
        BigDecimal scaled = b.setScale(0, BigDecimal.ROUND_DOWN);
        return "" + scaled;
    }

    public String getDuration() {
        String hh = "";
        // Splits duration by 60 into two parts and zero-pads each, e.g. 75 gives "01H:15M" and 605
        // gives "10H:05M".
        if (duration / 60 < 10) {
            hh = "0" + duration / 60;
        } else {
            hh = "" + duration / 60;
        }
        String mm = "";
        if (duration % 60 < 10) {
            mm = "0" + duration % 60;
        } else {
            mm = "" + duration % 60;
        }
        return hh + "H:" + mm + "M";
    }

    public long getCurrentStep() {
        return currentStep;
    }
}
