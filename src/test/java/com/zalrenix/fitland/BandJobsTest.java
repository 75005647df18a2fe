/*
 * Runs the app end to end under Robolectric. Each test starts MainActivity through PhoneLauncher
 * and connects a Band object, either through the device-manage screen or from an address saved in
 * the device_mgr preferences. It then acts as the user or the band would and checks what the band
 * received, what the database rows hold and what the screens show. Time moves only when the main
 * looper is idled, so idleFor advances the clock by set amounts to reach delays such as the 1 s
 * sync after binding and the 3 s reconnect. BandRulesTest reuses several of these static helpers.
 */
package com.zalrenix.fitland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrenix.fitland.db.DayData;
import com.zalrenix.fitland.service.NotificationsListenerService;
import com.zalrenix.fitland.service.UartService;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import stubs.Band;
import stubs.PhoneLauncher;

/** The band jobs as a user starts them, through the band stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BandJobsTest {
    /**
     * Address every Band in these tests advertises; after a bind it is also the value expected
     * under device_addr.
     */
    static final String ADDR = "AA:BB:CC:DD:EE:01";

    /**
     * Runs main-looper tasks that fall due within ms of simulated time, so posted delays fire in
     * order without real waiting.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Date back days before now, in the yyyy-MM-dd form the stored rows are looked up by; day(0)
     * is today and day(1) yesterday. It uses a fixed 86400000 ms day in the default time zone.
     */
    static String day(int back) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - back * 86400000L));
    }

    /**
     * Reads a TextView's text by id under any root view, such as a list row made from an adapter.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Resource id of the right-hand compound drawable on the drawer's connect entry, or 0 when
     * none is set, so tests can compare it with the battery_lv drawables.
     */
    static int batteryIcon(MainActivity main) {
        TextView bat = (TextView) main.findViewById(R.id.menu_device_manage_connect);
        return bat.getCompoundDrawables()[2] == null ? 0 : shadowOf(bat.getCompoundDrawables()[2]).getCreatedFromResId();
    }

    /** Device manage from the drawer; the scan has started and the band advertised. */
    static Activity openDeviceManage(MainActivity main, Band band) throws Exception {
        // The drawer click starts device manage and PhoneLauncher.open creates it. The 1 s idle
        // lets the scan begin, and only then does the band advertise so the running scan sees it.
        main.mDrawer.getMenuView().findViewById(R.id.menu_device_manage).performClick();
        Activity connect = PhoneLauncher.open(main);
        idleFor(1000);
        band.advertise();
        PhoneLauncher.idle();
        return connect;
    }

    static void tapFirstDevice(Activity connect) {
        ListView list = (ListView) connect.findViewById(R.id.device_list);
        // performItemClick needs a row view, so one is made from the adapter for position 0 and
        // passed with position and id 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        PhoneLauncher.idle();
        PhoneLauncher.idle();
    }

    static MainActivity bind(Band band) throws Exception {
        MainActivity main = (MainActivity) PhoneLauncher.start();
        Activity connect = openDeviceManage(main, band);
        tapFirstDevice(connect);
        // Hands the closing connect screen's result back to MainActivity, as the system would when
        // it finishes.
        PhoneLauncher.returnResult(connect, main);
        return main;
    }

    /** The app started with the band saved as bound; the sync 1 s after binding has run. */
    static MainActivity startWithSavedBand(Band band) throws Exception {
        // With an address saved, the start reaches the band without the device-manage screen. The
        // 1100 ms idle covers the 1 s sync delay plus a margin.
        prefs("device_mgr").edit().putString("device_addr", band.address).commit();
        MainActivity main = (MainActivity) PhoneLauncher.start();
        idleFor(1100);
        return main;
    }

    @Test
    public void deviceManageBindsUnbindsAndRebinds() throws Exception {
        Band band = new Band("FitBand", ADDR);
        // A 30 % charge, which after binding must show as the battery_lv1 icon.
        band.battery = 30;
        MainActivity main = (MainActivity) PhoneLauncher.start();
        Activity connect = openDeviceManage(main, band);
        ListView list = (ListView) connect.findViewById(R.id.device_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("FitBand " + ADDR, text(row, R.id.device_name) + " " + text(row, R.id.device_address));

        tapFirstDevice(connect);
        assertTrue(band.notificationsOn);
        // A first bind sends the user profile before the time sync. With nothing saved, the
        // profile goes out as male=0, age=0, 170 cm and 65 kg.
        assertEquals("userProfile{male=0, age=0, height=170, weight=65}", band.received.get(0).toString());
        assertEquals("syncTime", band.received.get(1).name);
        assertEquals(ADDR, prefs("device_mgr").getString("device_addr", null));
        assertTrue(connect.isFinishing());
        PhoneLauncher.returnResult(connect, main);
        assertEquals(main.getString(R.string.home_bond), text(main, R.id.device_status));
        assertEquals(R.drawable.battery_lv1, batteryIcon(main));

        // Unbind: the band is let go, the screen searches again, and no reconnect follows.
        main.mDrawer.getMenuView().findViewById(R.id.menu_device_manage).performClick();
        Activity manage = PhoneLauncher.open(main);
        // Opened while a band is bound, the screen receives bt_status true in its intent.
        assertTrue(manage.getIntent().getBooleanExtra("bt_status", false));
        manage.findViewById(R.id.device_ctr_button).performClick();
        PhoneLauncher.idle();
        assertFalse(band.isConnected());
        assertEquals(main.getString(R.string.home_not_bind), text(main, R.id.device_status));
        assertEquals(0, batteryIcon(main));
        // 4 s outlasts the 3 s reconnect delay, so this shows an unbind is not handled like a
        // dropped link.
        idleFor(4000);
        assertFalse(band.isConnected());
        band.advertise();
        band.advertise();                                // again before the first one is listed
        PhoneLauncher.idle();
        // Two adverts from one address must still give a single list row.
        assertEquals(1, ((ListView) manage.findViewById(R.id.device_list)).getAdapter().getCount());

        // A second bind of the same band sends the time but not the profile again.
        tapFirstDevice(manage);
        assertTrue(band.isConnected());
        // The counts run over the whole test: one profile from the first bind, and one time sync
        // per bind.
        assertEquals(1, band.count("userProfile"));
        assertEquals(2, band.count("syncTime"));
        assertTrue(manage.isFinishing());
    }

    @Test
    public void deviceManageScansOnceTheUserTurnsBluetoothOn() throws Exception {
        Band band = new Band("FitBand", ADDR);
        MainActivity main = (MainActivity) PhoneLauncher.start();
        // Bluetooth is off at first, so opening the screen has to ask the system to enable it
        // instead of scanning.
        BluetoothAdapter adapter = ((BluetoothManager) main.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        main.mDrawer.getMenuView().findViewById(R.id.menu_device_manage).performClick();
        Activity connect = PhoneLauncher.open(main);
        Intent askOn = shadowOf(connect).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, askOn.getAction());
        shadowOf(adapter).setEnabled(true);
        // The adapter is turned on before the screen gets RESULT_OK for the enable request; the
        // band then advertises and must be listed.
        shadowOf(connect).receiveResult(askOn, Activity.RESULT_OK, null);
        PhoneLauncher.idle();
        band.advertise();
        PhoneLauncher.idle();
        assertEquals(1, ((ListView) connect.findViewById(R.id.device_list)).getAdapter().getCount());
    }

    @Test
    public void linkDroppedAndRegainedWhileDeviceManageIsOpen() throws Exception {
        Band band = new Band("FitBand", ADDR);
        MainActivity main = startWithSavedBand(band);
        main.mDrawer.getMenuView().findViewById(R.id.menu_device_manage).performClick();
        Activity manage = PhoneLauncher.open(main);
        // The link drops while the manage screen is open. After 3100 ms, past the 3 s reconnect
        // delay, notifications must be on again and the screen must still be open.
        band.dropLink();
        idleFor(3100);
        assertTrue(band.notificationsOn);
        assertFalse(manage.isFinishing());
    }

    @Test
    public void sportSyncStoresOneRowPerDateToastsOnceAndRedraws() throws Exception {
        // An 8000-step goal, later used as the row's target and as the base of the percent score.
        prefs("health_goal").edit().putInt("recommend_steps", 8000).commit();
        Band band = new Band("FitBand", ADDR);
        // setSport takes the date, the active minutes and then the step counts of the day's parts,
        // so 3000 + 4500 gives 7500 steps.
        band.setSport(day(0), 95, 3000, 4500);
        MainActivity main = bind(band);                       // the bind's time sync brings 7500
        assertEquals(7500, main.getmSportMgr().queryItem(day(0)).currentStep);
        assertEquals(0, ShadowToast.shownToastCount());      // a sync the user did not ask for

        band.setSport(day(0), 120, 6000, 4000);
        // The sync button sends another time sync, and the band answers it with the new sport
        // record.
        main.findViewById(R.id.sport_fragment_sync).performClick();
        PhoneLauncher.idle();
        PhoneLauncher.idle();
        assertEquals(2, band.count("syncTime"));
        DayData row = main.getmSportMgr().queryItem(day(0));
        assertEquals("6000:4000", row.detail);
        assertEquals(10000, row.currentStep);
        assertEquals(120, row.duration);
        assertEquals(8000, row.target);
        assertEquals(5.44f, row.distance, 0.001f);            // 170 cm * 32 * steps * 1e-7
        assertEquals(366.33f, row.calories, 0.01f);           // 65 kg * 1.036 * 170 * 0.32 * steps * 1e-5
        assertEquals(125f, row.degree, 0f);                   // 100 * 10000 / 8000
        // A second sync of the same date must replace the row, not add one beside it.
        assertEquals(1, main.getmSportMgr().db.rawQuery("select * from daydata where Tdate=?",
                new String[]{day(0)}).getCount());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.setting_sync_finish), ShadowToast.getTextOfLatestToast());
        assertEquals("10000", text(main, R.id.sport_total_steps));
        assertEquals("125 %", text(main, R.id.sport_current_score));

        main.findViewById(R.id.tab_tbn_home).performClick();  // a tab click syncs too, without a toast
        PhoneLauncher.idle();
        assertEquals(3, band.count("syncTime"));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void badOrCutFramesStoreNothingAndSplitFramesAreJoined() throws Exception {
        Band band = new Band("FitBand", ADDR);
        MainActivity main = startWithSavedBand(band);
        band.setSport(day(1), 10, 1000, 2000, 3000);
        byte[] frame = band.sportFrame(day(1));
        // Sends the frame in 7-byte pieces, with the last piece shorter, so the app has to join
        // them before it can check and parse.
        for (int i = 0; i < frame.length; i += 7) {
            band.send(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 7)));
        }
        PhoneLauncher.idle();
        assertEquals("1000:2000:3000", main.getmSportMgr().queryItem(day(1)).detail);

        band.setSport(day(2), 10, 1000, 2000, 3000);
        frame = band.sportFrame(day(2));
        // Flipping one bit of the CRC byte must make the checksum fail.
        frame[4] ^= 1;
        band.send(frame);
        band.setSport(day(3), 10, 1000, 2000, 3000);
        // Only the first 20 bytes go out: a frame cut short that never completes.
        band.send(Arrays.copyOf(band.sportFrame(day(3)), 20));
        PhoneLauncher.idle();
        // Neither the bad-checksum frame nor the cut frame may leave a row for its date.
        assertNull(main.getmSportMgr().queryItem(day(2)));
        assertNull(main.getmSportMgr().queryItem(day(3)));
    }

    @Test
    public void droppedLinkIsReconnectedAfterThreeSeconds() throws Exception {
        Band band = new Band("FitBand", ADDR);
        MainActivity main = startWithSavedBand(band);
        band.dropLink();
        PhoneLauncher.idle();
        assertEquals(main.getString(R.string.home_not_bind), text(main, R.id.device_status));
        // 2900 ms is still short of the 3 s reconnect delay; the 200 ms after it passes the delay.
        idleFor(2900);
        assertFalse(band.isConnected());
        idleFor(200);
        assertTrue(band.isConnected());
        assertEquals(main.getString(R.string.home_bond), text(main, R.id.device_status));
    }

    @Test
    public void startReconnectsTheSavedBand() throws Exception {
        Band band = new Band("FitBand", ADDR);
        MainActivity main = startWithSavedBand(band);
        assertTrue(band.isConnected());
        assertTrue(band.notificationsOn);
        assertEquals(main.getString(R.string.home_bond), text(main, R.id.device_status));
        assertEquals(1, band.received.size());            // no profile: only the sync 1 s after binding
        assertEquals("syncTime", band.received.get(0).name);
        assertNotEquals(0, shadowOf(PhoneLauncher.service).getLastForegroundNotificationId());  // 0: not foreground
    }

    @Test
    public void lastUnbindClosesTheLinkAndDestroyDropsReceiversAndSecondTimer() throws Exception {
        Band band = new Band("FitBand", ADDR);
        startWithSavedBand(band);
        // Unbinding the last client must close the band link before the service is destroyed.
        PhoneLauncher.service.onUnbind(new Intent());
        assertFalse(band.isConnected());
        PhoneLauncher.service.onDestroy();
        // Cleared by hand after onDestroy. A timer that kept running would set it again within the
        // 2 s idle.
        NotificationsListenerService.mService = null;
        idleFor(2000);
        assertNull(NotificationsListenerService.mService);    // the 1 s message sets it again
        // No receiver whose class name starts with UartService's, which includes its inner
        // classes, may stay registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().noneMatch(
                r -> r.getBroadcastReceiver().getClass().getName().startsWith(UartService.class.getName())));
    }

    @Test
    public void findDeviceSendsOnlyWhileConnected() throws Exception {
        Band band = new Band("FitBand", ADDR);
        MainActivity main = startWithSavedBand(band);
        ListView menu = (ListView) main.mDrawer.getMenuView().findViewById(R.id.menu_listview);
        // Position 5 of the drawer menu is the find-device entry; a tap while connected sends
        // exactly one findDevice.
        menu.performItemClick(menu.getAdapter().getView(5, null, menu), 5, 5);
        assertEquals(1, band.count("findDevice"));
        band.dropLink();
        PhoneLauncher.idle();
        // With the link down, the same tap must add nothing to the count.
        menu.performItemClick(menu.getAdapter().getView(5, null, menu), 5, 5);
        assertEquals(1, band.count("findDevice"));
    }

    @Test
    public void findPhoneKeyVibratesFiveTimes() throws Exception {
        Band band = new Band("FitBand", ADDR);
        startWithSavedBand(band);
        ShadowVibrator vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication()
                .getSystemService(Context.VIBRATOR_SERVICE));
        // The band's find-phone key must make the phone vibrate five times, 600 ms each.
        band.pressFindPhoneKey();
        PhoneLauncher.idle();
        int times = 0;
        for (int step = 0; step < 10; step++) {        // one look every 400 ms
            if (vibrator.isVibrating()) {
                times++;
                assertEquals(600, vibrator.getMilliseconds());
                // Clears the vibrator's shadow state so each pulse is counted only once.
                ShadowVibrator.reset();
            }
            idleFor(400);
        }
        assertEquals(5, times);
    }

    /**
     * The app reads the minute from the wall clock, which Robolectric does not move, in the phone's
     * time zone: a zone whose offset puts the clock at minute 00 (or 30) right now is a phone at
     * that minute.
     */
    @Test
    public void clockTickSyncsTimeWhileConnectedButNotAtMinute00() throws Exception {
        // The app reads the wall-clock minute, which Robolectric leaves still, in the default time
        // zone.
        Band band = new Band("FitBand", ADDR);
        startWithSavedBand(band);
        TimeZone phoneZone = TimeZone.getDefault();
        try {
            // A tick at minute 00 sends nothing; the one syncTime counted is the one sent 1 s
            // after start.
            tickAtMinute(0);
            assertEquals(1, band.count("syncTime"));
            // A tick at minute 30 while connected sends a time sync.
            tickAtMinute(30);
            assertEquals(2, band.count("syncTime"));
            band.dropLink();
            // With the link down, the minute-30 tick must send nothing.
            tickAtMinute(30);
            assertEquals(2, band.count("syncTime"));
        } finally {
            // Restores the zone so the rest of the run sees the phone's own time zone.
            TimeZone.setDefault(phoneZone);
        }
    }

    private static void tickAtMinute(int minute) throws InterruptedException {
        // If the clock is in the last second of a minute, waits past the edge so the minute read
        // next still holds when the broadcast is handled.
        if (System.currentTimeMillis() % 60000 > 59000) {
            Thread.sleep(1500);                         // not on a minute's edge
        }
        // Current UTC minute. An offset of (minute - utcMinute) minutes moves local time onto the
        // wanted minute: at UTC minute 47, asking for 30 gives -17 min and local minute 30.
        int utcMinute = (int) (System.currentTimeMillis() / 60000 % 60);
        TimeZone.setDefault(new SimpleTimeZone((minute - utcMinute) * 60000, "minute" + minute));
        // ACTION_TIME_TICK is the system's once-a-minute broadcast; PhoneLauncher.idle lets the
        // app handle it before the count is read.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        PhoneLauncher.idle();
    }
}
