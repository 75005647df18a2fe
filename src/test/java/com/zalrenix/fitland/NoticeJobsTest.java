/*
 * Tests the call, SMS and app notices. Menu switches and the notices screen store their settings
 * in shared preferences, and the stub Band records each command the app sends so tests can read
 * back its fields. Before each test a contacts provider is registered that turns one number into a
 * name. call() and sms() drive the phone's state and broadcasts, while the notification listener
 * service is built directly and fed posted notifications. Delays pass by advancing the looper
 * clock with idleFor.
 */
package com.zalrenix.fitland;

import static com.zalrenix.fitland.BandJobsTest.idleFor;
import static com.zalrenix.fitland.BandJobsTest.prefs;
import static com.zalrenix.fitland.BandJobsTest.text;
import static com.zalrenix.fitland.SettingsJobsTest.click;
import static com.zalrenix.fitland.SettingsJobsTest.pressOk;
import static com.zalrenix.fitland.SettingsJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.zalrenix.fitland.service.NotificationsListenerService;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.Band;
import stubs.PhoneLauncher;

/** Call and SMS notices, the app notices screen and the notification listener. */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stub band handed to start(); tests read what the app sent through last() and count().
     */
    private final Band band = new Band("FitBand", "AA:BB:CC:DD:EE:01");

    /** The phone's contacts, holding one: Alice, 555-1234. */
    public static class Contacts extends ContentProvider {
        /**
         * Answers only lookups whose last path segment is 555-1234, with one row holding Alice;
         * other numbers get an empty cursor with the requested columns.
         */
        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            if (uri.getLastPathSegment().equals("555-1234")) {
                // The row has one value, so it fills a single requested column.
                cursor.addRow(new Object[]{"Alice"});
            }
            return cursor;
        }

        /**
         * onCreate returns true so the provider counts as started; the other operations change
         * nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
    }

    @Before
    public void contacts() {
        // Registered under the contacts authority before each test, so the app's name lookups
        // reach this provider.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
    }

    /** The phone's call state changes and Android broadcasts PHONE_STATE. */
    private void call(int state, String number) {
        // The shadow TelephonyManager reports the new state to its registered listeners, and the
        // broadcast carries the number as an extra.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        PhoneLauncher.idle();
    }

    private void sms() {
        // An ordered broadcast with no extras and no required permission.
        app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"), null);
        PhoneLauncher.idle();
    }

    @Test
    public void ringingCallSendsContactNameAfterChosenDelay() throws Exception {
        MainActivity main = start(band);
        click(main, R.id.menu_call_notice);
        // The switch stores 1 when turned on.
        assertEquals(1, prefs("main_sup").getInt("notify_call", 0));
        click(main, R.id.menu_call_notice_text);
        Activity delay = PhoneLauncher.open(main);
        NumberPicker picker = (NumberPicker) delay.findViewById(R.id.notice_delay_picker);
        picker.setValue(7);
        // The test calls the picker's listener itself after setting the value.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 7);
        // Picker value 7 stores a delay of 10 seconds, and the text states it.
        assertEquals(10, prefs("main_sup").getInt("phone_call_notify_delay", 0));
        assertEquals("The band vibrates 10 s after a call comes in", text(delay, R.id.notice_delay_rst));
        click(delay, R.id.phone_call_save);
        // Saving closes the delay screen.
        assertTrue(delay.isFinishing());

        call(TelephonyManager.CALL_STATE_RINGING, "555-1234");
        // Nothing is sent by 9 s; the name arrives at 10 s, the chosen delay.
        idleFor(9000);
        assertNull(band.last("incomingCall"));
        idleFor(1000);
        assertEquals("Alice", band.last("incomingCall").fields.get("name"));
        // Hanging up and ringing again must give a second notice.
        call(TelephonyManager.CALL_STATE_IDLE, null);
        call(TelephonyManager.CALL_STATE_RINGING, "555-1234");
        idleFor(30000);
        assertEquals(2, band.count("incomingCall"));
        // Robolectric's map of phone-state listeners registered with the TelephonyManager.
        Map<?, ?> listeners = ReflectionHelpers.getField(
                shadowOf(app.getSystemService(TelephonyManager.class)), "phoneStateRegistrations");
        assertEquals(1, listeners.size());                  // not one more per PHONE_STATE broadcast
        // Destroying the service must remove its listener.
        PhoneLauncher.service.onDestroy();
        assertEquals(0, listeners.size());
    }

    @Test
    public void unknownNumberSentShortOrUnwantedCallsNot() throws Exception {
        MainActivity main = start(band);
        click(main, R.id.menu_call_notice);
        // A number the contacts provider doesn't know is sent as the name itself.
        call(TelephonyManager.CALL_STATE_RINGING, "555-9876");
        idleFor(3000);
        assertEquals("555-9876", band.last("incomingCall").fields.get("name"));
        call(TelephonyManager.CALL_STATE_IDLE, null);

        call(TelephonyManager.CALL_STATE_RINGING, "555-1234");
        // Hanging up 2 s in, sooner than the 3 s that let the first call through, must send
        // nothing even 20 s later.
        idleFor(2000);
        call(TelephonyManager.CALL_STATE_IDLE, null);
        idleFor(20000);
        assertEquals(1, band.count("incomingCall"));

        // The second click turns the switch off and stores 0.
        click(main, R.id.menu_call_notice);
        assertEquals(0, prefs("main_sup").getInt("notify_call", 1));
        call(TelephonyManager.CALL_STATE_RINGING, "555-1234");
        idleFor(20000);
        assertEquals(1, band.count("incomingCall"));
    }

    @Test
    public void smsSendsMessageNoticeOnlyWhileOn() throws Exception {
        MainActivity main = start(band);
        click(main, R.id.menu_msg_notice);
        assertEquals(1, prefs("main_sup").getInt("notify_msg", 0));
        sms();
        assertEquals(1, band.count("message"));
        // Off again, so the second SMS sends nothing.
        click(main, R.id.menu_msg_notice);
        sms();
        assertEquals(1, band.count("message"));
    }

    /**
     * Clicks the menu entry and returns the activity it opened.
     */
    private Activity openNotices(MainActivity main) throws Exception {
        click(main, R.id.menu_msg_notice_more_text);
        return PhoneLauncher.open(main);
    }

    /**
     * Kept in the same order as APPS, whose names are the preference keys these switches store.
     */
    private static final int[] APP_SWITCHES = {R.id.more_notice_skype_cb, R.id.more_notice_whatsapp_cb,
            R.id.more_notice_facebook_cb, R.id.more_notice_wechat_cb, R.id.more_notice_qq_cb};
    private static final String[] APPS = {"skype", "whatsapp", "facebook", "wechat", "qq"};

    @Test
    public void withoutBandSwitchesFlipBackAndAccessIsOpened() throws Exception {
        // No band, and notification access is not granted, so opening the screen starts the
        // listener settings.
        Activity notices = openNotices(start(null));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(notices).getNextStartedActivity().getAction());
        for (int id : new int[]{R.id.more_notice_skype_cb, R.id.more_notice_long_sit_cb}) {
            // click returns the view; each box flips back to unchecked.
            CheckBox box = (CheckBox) click(notices, id);
            assertFalse(box.isChecked());
        }
        click(notices, R.id.medicine_notice);
        // One toast for each of the three clicks.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("The band is not connected", ShadowToast.getTextOfLatestToast());
        // Nothing was stored and no dialog opened.
        assertTrue(prefs("ntf_usp").getAll().isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void switchesStoredAndRemindersSentWhileConnected() throws Exception {
        // Marks the listener as enabled, so the screen doesn't open the access settings.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationsListenerService.class).flattenToString());
        Activity notices = openNotices(start(band));
        assertNull(shadowOf(notices).getNextStartedActivity());
        for (int i = 0; i < APPS.length; i++) {
            click(notices, APP_SWITCHES[i]);
            assertEquals(1, prefs("ntf_usp").getInt(APPS[i], 0));
        }
        for (int id : new int[]{R.id.more_notice_long_sit_cb, R.id.more_notice_medicine_cb,
                R.id.more_notice_drinking_cb}) {
            click(notices, id);
        }
        // Turning long sit on sends its default times and period.
        assertEquals("{startHour=8, startMin=0, endHour=20, endMin=0, period=1, on=1}",
                band.last("longSit").fields.toString());
        assertEquals(1, band.last("medicine").get("on"));
        assertEquals(1, band.last("drinking").get("on"));
    }

    @Test
    public void reminderDialogsSaveAndSendTimesAndPeriod() throws Exception {
        Activity notices = openNotices(start(band));
        // Only medicine is switched on, so its command carries on=1 and the others on=0.
        click(notices, R.id.more_notice_medicine_cb);
        int[] opens = {R.id.long_sit_notice, R.id.medicine_notice, R.id.drinking_notice};
        String[] pickers = {"long_sit", "medical", "drinking"};
        int[] saves = {R.id.sitting_save, R.id.sitting_save, R.id.drinking_save};
        String[] commands = {"longSit", "medicine", "drinking"};
        String[] keys = {"sit", "medical", "drinking"};
        int[] times = {9, 15, 18, 45};
        for (int r = 0; r < 3; r++) {
            click(notices, opens[r]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            String[] ends = {"_start_hour", "_start_min", "_end_hour", "_end_min"};
            for (int p = 0; p < 4; p++) {
                // Picker ids are found by name from the reminder's prefix and the four endings, as
                // in medical_start_hour.
                int id = app.getResources().getIdentifier(pickers[r] + ends[p], "id", app.getPackageName());
                ((NumberPicker) dialog.findViewById(id)).setValue(times[p]);
            }
            ((Spinner) dialog.findViewById(R.id.period_spinner)).setSelection(3);
            // Clicks save on the dialog's own button.
            dialog.findViewById(saves[r]).performClick();
            PhoneLauncher.idle();
            assertFalse(dialog.isShowing());
            int on = r == 1 ? 1 : 0;
            assertEquals("{startHour=9, startMin=15, endHour=18, endMin=45, period=3, on=" + on + "}",
                    band.last(commands[r]).fields.toString());
            // Saved keys use their own prefixes, sit, medical and drinking, followed by _period
            // and _endm.
            assertEquals(3, prefs("ntf_usp").getInt(keys[r] + "_period", 0));
            assertEquals(45, prefs("ntf_usp").getInt(keys[r] + "_endm", 0));
        }
    }

    @Test
    public void meetingSwitchSendsSameDateAsDialog() throws Exception {
        Activity notices = openNotices(start(band));
        click(notices, R.id.meeting_notice);
        Dialog meeting = ShadowDialog.getLatestDialog();
        meeting.findViewById(R.id.meeting_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so 5 is June; the band gets year 25 and month 6,
        // while the preference keeps 5.
        date.updateDate(2025, 5, 20);
        pressOk(date);
        meeting.findViewById(R.id.meeting_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 45);
        pressOk(time);
        meeting.findViewById(R.id.sitting_save).performClick();
        PhoneLauncher.idle();
        assertEquals(5, prefs("ntf_usp").getInt("mon", 0));
        String sent = "meeting{year=25, month=6, day=20, hour=9, min=45, on=";
        // Saving with the switch off sends on=0.
        assertEquals(sent + "0}", band.last("meeting").toString());

        click(notices, R.id.more_notice_meeting_cb);
        // Turning the switch on resends the same date and time with on=1.
        assertEquals(sent + "1}", band.last("meeting").toString());
    }

    private static NotificationsListenerService listener() {
        // Builds and creates the service directly, without binding it as a system listener.
        return Robolectric.buildService(NotificationsListenerService.class).create().get();
    }

    private static void post(NotificationsListenerService listener, String app, Notification notification) {
        // The package goes in as both package and op package, with id 1, uid 10123 and the current
        // user.
        listener.onNotificationPosted(new StatusBarNotification(app, app, 1, null, 10123, 0,
                notification, Process.myUserHandle(), null, 0));
    }

    @Test
    public void enabledAppPostsAreSentAsTheirCodesOthersNot() throws Exception {
        start(band);
        NotificationsListenerService listener = listener();
        String[] packages = {"com.skype.raider", "com.whatsapp", "com.facebook.orca", "com.tencent.mm",
                "com.tencent.mobileqq"};
        int[] codes = {1, 2, 3, 4, 0};
        for (int i = 0; i < codes.length; i++) {
            // Before its switch is on, a post from the app sends nothing, so the count is still i.
            post(listener, packages[i], new Notification());
            assertEquals(i, band.count("appNotification"));
            prefs("ntf_usp").edit().putInt(APPS[i], 1).commit();
            post(listener, packages[i], new Notification());
            // Each app is sent as its own code, and the last app's code is 0.
            assertEquals(codes[i], band.last("appNotification").get("app"));
        }
        Notification ongoingCall = new Notification();
        ongoingCall.category = Notification.CATEGORY_CALL;
        // A call-category notification with these flags is not sent, so the count stays at five.
        ongoingCall.flags = 98;
        post(listener, "com.whatsapp", ongoingCall);
        assertEquals(codes.length, band.count("appNotification"));
    }
}
