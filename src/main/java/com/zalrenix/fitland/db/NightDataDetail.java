package com.zalrenix.fitland.db;

/**
 * One sleep item of a night: when it began, its type, its start offset from the first item and
 * its length, both in minutes. NightData keeps a list of these as JSON through Gson.
 */
public class NightDataDetail {
    private int id;
    private int hour;
    private int min;
    private int sleepType;
    private long offset;
    private int duration;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getSleepType() {
        return sleepType;
    }

    public void setSleepType(int sleepType) {
        this.sleepType = sleepType;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
