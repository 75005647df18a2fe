package com.zalrenix.fitland.service;

import java.nio.charset.Charset;
import java.util.Calendar;

/**
 * Builds the command frames the app writes to the band. A frame has the layout of the band's own
 * frames that UartService reads: byte 0 is 0xAB, byte 3 the frame length less 8 (5 + payload
 * length), byte 4 the CRC-8 of the payload (UartService.getCheckNum from 0), byte 8 the command
 * group, byte 10 the key, bytes 11 and 12 the payload length big-endian, and the payload from
 * byte 13. Other header bytes are 0. Values wider than a byte go big-endian.
 *
 * Groups and keys (group 3 is the band's data, keys 1 to 7, sent the other way):
 * group 1, settings: 1 time sync (year high, year low, month 1-12, day, hour, minute, second),
 * 2 user profile (bit 7 male and age 0-127, height, weight), 3 step target (4 bytes),
 * 4 alarms (id, hour, minute, repeat mask for each of two alarms), 5 distance unit (1 km, 0 miles),
 * 6 reboot (no payload), 7 find device (no payload);
 * group 2, notices: 1 incoming call (caller name in UTF-8), 2 message (no payload),
 * 3 app notification (app code), 4 long sit, 5 medicine and 6 drinking reminders (start hour,
 * start minute, end hour, end minute, period, on), 7 meeting (year less 2000, month 1-12, day,
 * hour, minute, on).
 */
public class BtSerializeation {

    private static byte[] frame(int group, int key, byte[] payload) {
        byte[] data = new byte[13 + payload.length];
        byte crc = 0;
        for (byte b : payload) {
            crc = UartService.getCheckNum(b, crc);
        }
        data[0] = (byte) 0xAB;
        data[3] = (byte) (5 + payload.length);
        data[4] = crc;
        data[8] = (byte) group;
        data[10] = (byte) key;
        data[11] = (byte) (payload.length >> 8);
        data[12] = (byte) payload.length;
        System.arraycopy(payload, 0, data, 13, payload.length);
        return data;
    }

    private static byte[] bytes(int... values) {
        byte[] payload = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            payload[i] = (byte) values[i];
        }
        return payload;
    }

    public static byte[] syncTime() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        return frame(1, 1, bytes(year >> 8, year, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
    }

    public static byte[] setUserProfile(int isMale, int age, int height, int weight) {
        return frame(1, 2, bytes((isMale != 0 ? 0x80 : 0) | (age & 0x7F), height, weight));
    }

    public static byte[] setTargetStep(int steps) {
        return frame(1, 3, bytes(steps >> 24, steps >> 16, steps >> 8, steps));
    }

    public static byte[] setAlarm(int id1, int hour1, int min1, int repeat1, int id2, int hour2, int min2, int repeat2) {
        return frame(1, 4, bytes(id1, hour1, min1, repeat1, id2, hour2, min2, repeat2));
    }

    public static byte[] setDistanceUnit(int unit) {
        return frame(1, 5, bytes(unit));
    }

    public static byte[] setReboot() {
        return frame(1, 6, bytes());
    }

    public static byte[] findDeviceInstra() {
        return frame(1, 7, bytes());
    }

    /**
     * The name is cut, a character at a time, to the 250 bytes that the length byte can carry.
     */
    public static byte[] notifyIncommingCall(String name) {
        byte[] utf8 = name.getBytes(Charset.forName("UTF-8"));
        while (utf8.length > 250) {
            name = name.substring(0, name.length() - 1);
            utf8 = name.getBytes(Charset.forName("UTF-8"));
        }
        return frame(2, 1, utf8);
    }

    public static byte[] nofifyMessage() {
        return frame(2, 2, bytes());
    }

    public static byte[] sendNotification(int appCode) {
        return frame(2, 3, bytes(appCode));
    }

    public static byte[] setSitNotification(int startHour, int startMin, int endHour, int endMin, int period, int on) {
        return frame(2, 4, bytes(startHour, startMin, endHour, endMin, period, on));
    }

    public static byte[] setMedicalNotification(int startHour, int startMin, int endHour, int endMin, int period, int on) {
        return frame(2, 5, bytes(startHour, startMin, endHour, endMin, period, on));
    }

    public static byte[] setDrinkingNotification(int startHour, int startMin, int endHour, int endMin, int period, int on) {
        return frame(2, 6, bytes(startHour, startMin, endHour, endMin, period, on));
    }

    public static byte[] setMeetingNotification(int year, int month, int day, int hour, int min, int on) {
        return frame(2, 7, bytes(year, month, day, hour, min, on));
    }
}
