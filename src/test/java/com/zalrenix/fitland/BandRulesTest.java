/*
 * Checks the byte-level rules the app rests on. UartService.checkData is run on hand-built frames.
 * Every BtSerializeation builder is sent through the service's write path to a Band object, which
 * decodes the frames back into named commands. Sport, sleep and heart-rate records the band sends
 * must be parsed into DayData, NightData and HeartRateData rows. BandJobsTest's helpers start the
 * app with a saved band.
 */
package com.zalrenix.fitland;

import static com.zalrenix.fitland.BandJobsTest.ADDR;
import static com.zalrenix.fitland.BandJobsTest.batteryIcon;
import static com.zalrenix.fitland.BandJobsTest.day;
import static com.zalrenix.fitland.BandJobsTest.prefs;
import static com.zalrenix.fitland.BandJobsTest.startWithSavedBand;
import static com.zalrenix.fitland.BandJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrenix.fitland.db.DayData;
import com.zalrenix.fitland.db.HeartRateData;
import com.zalrenix.fitland.db.NightData;
import com.zalrenix.fitland.service.BtSerializeation;
import com.zalrenix.fitland.service.UartService;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Band;
import stubs.PhoneLauncher;

/** The rules the band jobs rest on: checksum, frames both ways, chunking, and the record parse. */
@RunWith(RobolectricTestRunner.class)
public class BandRulesTest {

    @Test
    public void checksumIsCrc8Poly97OverThePayloadTheLengthByteNames() {
        // Built but not created; only checkData is called on it.
        UartService uart = Robolectric.buildService(UartService.class).get();
        byte[] frame = new byte[15];
        frame[0] = (byte) 0xAB;
        // Byte 3 holds the payload length plus 5, so 7 marks bytes 13 and 14 as the payload.
        frame[3] = 7;                                   // 2 payload bytes
        frame[13] = 0x01;
        frame[14] = (byte) 0x80;
        frame[4] = 0x71;                                // CRC-8, poly 0x97, of {01 80}, worked by hand
        assertTrue(uart.checkData(frame));
        byte[] buffer = Arrays.copyOf(frame, 100);      // the receive buffer: bytes past the frame
        buffer[15] = 0x55;                              // are not covered
        assertTrue(uart.checkData(buffer));
        // Changing a payload byte must break the checksum.
        frame[14] = 0x00;
        assertFalse(uart.checkData(frame));
        frame[3] = (byte) 200;                          // a length past the buffer: false, no throw
        assertFalse(uart.checkData(frame));
    }

    @Test
    public void everyCommandFrameReachesTheBandWholeInWritesOfAtMost20Bytes() throws Exception {
        Band band = new Band("FitBand", ADDR);
        startWithSavedBand(band);
        // Drops the sync sent after start, so the list holds only the commands below, in order.
        band.received.clear();
        String longName = new String(new char[90]).replace('\0', '张');   // 270 UTF-8 bytes
        // Each builder once, with values chosen so that every field decodes to a distinct number.
        byte[][] frames = {BtSerializeation.setUserProfile(1, 35, 180, 200),
                BtSerializeation.setTargetStep(123456),
                BtSerializeation.setAlarm(1, 7, 30, 0x1F, 2, 22, 5, 0x60),     // 21 bytes: 20 + 1
                BtSerializeation.setDistanceUnit(0), BtSerializeation.setReboot(),
                BtSerializeation.findDeviceInstra(), BtSerializeation.notifyIncommingCall("Ann"),
                BtSerializeation.nofifyMessage(), BtSerializeation.sendNotification(3),
                BtSerializeation.setSitNotification(9, 0, 18, 30, 60, 1),
                BtSerializeation.setMedicalNotification(8, 15, 20, 45, 240, 0),
                BtSerializeation.setDrinkingNotification(10, 5, 21, 0, 90, 1),
                BtSerializeation.setMeetingNotification(24, 12, 31, 23, 59, 1),
                BtSerializeation.notifyIncommingCall(longName)};
        for (byte[] frame : frames) {
            PhoneLauncher.service.writeRXCharacteristic(frame);
        }
        // For the long name, 84 characters would be 252 bytes, over the 250 limit, so the cut
        // stops at 83 characters, 249 bytes.
        assertEquals(Arrays.asList("userProfile{male=1, age=35, height=180, weight=200}",
                "targetStep{steps=123456}",
                "alarm{id1=1, hour1=7, min1=30, repeat1=31, id2=2, hour2=22, min2=5, repeat2=96}",
                "distanceUnit{unit=0}", "reboot{}", "findDevice{}", "incomingCall{name=Ann}", "message{}",
                "appNotification{app=3}",
                "longSit{startHour=9, startMin=0, endHour=18, endMin=30, period=60, on=1}",
                "medicine{startHour=8, startMin=15, endHour=20, endMin=45, period=240, on=0}",
                "drinking{startHour=10, startMin=5, endHour=21, endMin=0, period=90, on=1}",
                "meeting{year=24, month=12, day=31, hour=23, min=59, on=1}",
                "incomingCall{name=" + longName.substring(0, 83) + "}"),        // cut whole characters to 249 bytes
                band.received.stream().map(Object::toString).collect(Collectors.toList()));

        PhoneLauncher.service.writeRXCharacteristic(BtSerializeation.syncTime());   // exactly 20 bytes
        Band.Command sync = band.received.get(band.received.size() - 1);
        assertEquals("syncTime", sync.name);
        // The band's month is 1-12, so 1 is taken off for GregorianCalendar's 0-based month.
        long sent = new GregorianCalendar(sync.get("year"), sync.get("month") - 1, sync.get("day"),
                sync.get("hour"), sync.get("minute"), sync.get("second")).getTimeInMillis();
        assertEquals((double) System.currentTimeMillis(), (double) sent, 2000);    // float would round to ~131 s
    }

    @Test
    public void eachRecordTypeTheBandSendsIsParsedIntoItsRow() throws Exception {
        Band band = new Band("FitBand", ADDR);
        // A full charge must be stored as level 100 in bat_info and shown as battery_lv4.
        band.battery = 100;
        band.setSport(day(0), 1100, 300, 65535);        // 11-bit active minutes, 16-bit step counts
        band.setSport(day(1), 5, 1000);
        // Each item is hour, minute and sleep type. The night runs from 23:30 to 06:45, so an
        // item's length can cross midnight.
        band.setSleep(day(0), new int[]{23, 30, 1}, new int[]{23, 50, 2}, new int[]{1, 15, 3},
                new int[]{3, 0, 4}, new int[]{3, 10, 2}, new int[]{6, 45, 5});
        // Heart samples that include zeros, to check how zeros count toward max, min and average.
        band.setHeartRate(day(0), 0, 150, 70, 0, 80);
        band.setHeartRate(day(1), 0, 0);
        MainActivity main = startWithSavedBand(band);   // the sync after the start brings it all

        assertEquals(100, prefs("bat_info").getInt("level", -1));
        assertEquals(R.drawable.battery_lv4, batteryIcon(main));

        DayData sport = main.getmSportMgr().queryItem(day(0));
        // Steps are 300 + 65535 = 65835, a total that needs more than 16 bits.
        assertEquals("1100 65835 300:65535", sport.duration + " " + sport.currentStep + " " + sport.detail);
        assertEquals(1000, main.getmSportMgr().queryItem(day(1)).currentStep);

        NightData night = main.getmSleepMgr().queryItem(day(0));
        assertEquals("23:30-06:45", night.start + "-" + night.stop);
        assertEquals(85, night.detail.get(1).getDuration());     // 23:50 to 01:15, over midnight
        // 435 minutes is 7 h 15 min, from 23:30 to 06:45.
        assertEquals(435, night.currentSleepTime);
        assertEquals(0, night.detail.get(5).getDuration());      // the last item is not closed
        // Light 300 is the two type-2 items, 85 + 215; deep 105 is the type-3 item from 01:15 to
        // 03:00; asleep 20 is the first item, type 1.
        assertEquals("asleep 20 light 300 deep 105 wake 30 wakings 1", "asleep " + night.asleep
                + " light " + night.light + " deep " + night.deep + " wake " + night.wake
                + " wakings " + night.wake_times);

        // The average 100 is (150 + 70 + 80) / 3, with the zeros left out.
        HeartRateData heart = main.getmHeartRateMgr().queryItem(day(0));
        assertEquals("0:150:70:0:80 max 150 min 70 avr 100", heart.detail + " max " + heart.max
                + " min " + heart.min + " avr " + heart.avr);    // zeros: kept, but not min or average
        heart = main.getmHeartRateMgr().queryItem(day(1));
        // A day of only zero samples gives 0 for max, min and average.
        assertEquals("0:0 max 0 min 0 avr 0", heart.detail + " max " + heart.max + " min " + heart.min
                + " avr " + heart.avr);

        assertEquals("65835", text(main, R.id.sport_total_steps));   // sync finished: the tab redrew
    }
}
