/*
 * Models one night's sleep record and its nightdata table. Scalar fields map straight to columns,
 * while the list of NightDataDetail entries is kept in memory and stored as one JSON text column:
 * getDetail serializes it with Gson for writing, and setDetail replaces it by parsing the column
 * text on reading. Rows are keyed by their Tdate string.
 */
package com.zalrenix.fitland.db;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class NightData {
    public static String CT = "CREATE TABLE IF NOT EXISTS nightdata(" +
            "_id integer primary key," +
            "Ttarget integer," +
            "TcurrentSleepTime integer," +
            "Tdate varchar," +
            "Tstart varchar," +
            "Tstop varchar," +
            "Tasleep integer," +
            "Tdeep integer," +
            "Tlight integer," +
            "Twake integer," +
            "TwakeTimes integer," +
            "Tdetail varchar)";
    public static String IT = "insert" + " into nightdata(Ttarget,TcurrentSleepTime,Tdate,Tstart,Tstop,Tasleep,Tdeep,Tlight,Twake,TwakeTimes,Tdetail)" +
            " values(?,?,?,?,?,?,?,?,?,?,?);";
    /**
     * Twelve placeholders; the last repeats the date for the where clause.
     */
    public static String UT = "update nightdata set Ttarget=?, TcurrentSleepTime=?, Tdate=?, Tstart=?, Tstop=?, Tasleep=?, Tdeep=?, Tlight=?, Twake=?, TwakeTimes=?, Tdetail=? where Tdate=?;";
    public static String QT = "select _id, Ttarget, TcurrentSleepTime, Tdate, Tstart, Tstop, Tasleep, Tdeep, Tlight, Twake, TwakeTimes, Tdetail from nightdata where Tdate = ?;";

    public long id;
    public long target;
    public long currentSleepTime;
    public String date;
    /**
     * Starts empty so addDetails can append at once; setDetail replaces this list rather than
     * merging into it.
     */
    public ArrayList<NightDataDetail> detail = new ArrayList<NightDataDetail>();
    /**
     * Defaults kept until a row is loaded or a caller sets them.
     */
    public String start = "00:00";
    public String stop = "00:00";
    public long asleep;
    public long deep;
    public long light;
    public long wake;
    public long wake_times;

    public NightData() {
    }

    public void addDetails(NightDataDetail data) {
        detail.add(data);
    }

    public String getDate() {
        return date;
    }


    public String getStart() {
        return start;
    }


    public String getStop() {
        return stop;
    }

    public long getAsleep() {
        return asleep;
    }

    public long getDeep() {
        return deep;
    }

    public long getLight() {
        return light;
    }

    public long getWake() {
        return wake;
    }

    public long getWake_times() {
        return wake_times;
    }

    public void setDetail(String detail) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass carries the full generic type, so Gson builds
        // NightDataDetail elements instead of generic maps.
        this.detail = gson.fromJson(detail, new TypeToken<ArrayList<NightDataDetail>>() {
        }.getType());
    }

    public String getDetail() {
        Gson gson = new Gson();
        // Produces the text written to Tdetail; an empty list gives "[]".
        return gson.toJson(detail);
    }

    public long getTarget() {
        return target;
    }

    public long getCurrentSleepTime() {
        return currentSleepTime;
    }
}
