/*
 * Drives the screens reached from the main drawer menu under Robolectric and checks what each one
 * stores in shared preferences, shows, and sends to a stub band. Each test calls start, which
 * writes the band's address first when a band is given, then opens a screen by tapping its drawer
 * row (0 user info, 1 health goal, 2 system settings, 3 alarms, 4 camera). Widgets are worked
 * through the helpers, and every helper that clicks calls PhoneLauncher.idle afterwards. Results
 * are read back from named preference files and from the band's record of commands through last,
 * count and received.
 */
package com.zalrenix.fitland;

import static com.zalrenix.fitland.BandJobsTest.idleFor;
import static com.zalrenix.fitland.BandJobsTest.prefs;
import static com.zalrenix.fitland.BandJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import stubs.Band;
import stubs.PhoneLauncher;

/** User info, health goal, system settings, alarm clock, remote camera. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * JUnit makes a fresh test instance per method, so each test gets its own band; its address is
     * what start writes to the device_mgr preferences.
     */
    private final Band band = new Band("FitBand", "AA:BB:CC:DD:EE:01");


    /** Starts the app; with a band given, its address is saved first, so the app reconnects to it. */
    static MainActivity start(Band band) throws Exception {
        // With null no address is stored, so the app has no band to reconnect to and the test runs
        // unbound.
        if (band != null) {
            prefs("device_mgr").edit().putString("device_addr", band.address).commit();
        }
        MainActivity main = (MainActivity) PhoneLauncher.start();
        idleFor(2000);
        // For a band this requires it to be connected; for null both sides are false, and the
        // short-circuit keeps isConnected from being called on null.
        assertEquals(band != null, band != null && band.isConnected());
        return main;
    }

    static void tapRow(ListView list, int position) {
        // The row view comes from the adapter rather than the list's children, and the position
        // doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        PhoneLauncher.idle();
    }

    static ListView menu(MainActivity main) {
        return (ListView) main.mDrawer.getMenuView().findViewById(R.id.menu_listview);
    }

    /**
     * Used for every screen but the health goal, whose test builds its activity itself to drive
     * its lifecycle.
     */
    static Activity openFromMenu(MainActivity main, int position) throws Exception {
        tapRow(menu(main), position);
        return PhoneLauncher.open(main);
    }

    /**
     * Returns the clicked view for the caller; an id not on the screen throws a
     * NullPointerException at performClick.
     */
    static View click(Activity screen, int id) {
        View view = screen.findViewById(id);
        view.performClick();
        PhoneLauncher.idle();
        return view;
    }

    /**
     * setValue changes the picker without calling its value-change listener, so callers follow
     * each pick with a click on the picker's confirm button.
     */
    static void pick(Activity screen, int id, int value) {
        ((NumberPicker) screen.findViewById(id)).setValue(value);
    }

    /**
     * getButton returns null until the dialog has been created or shown, so this only works on a
     * dialog already on screen.
     */
    static void pressOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhoneLauncher.idle();
    }

    @Test
    public void userInfoIsSentOnLeavingAndSaved() throws Exception {
        MainActivity main = start(band);
        Activity info = openFromMenu(main, 0);
        click(info, R.id.gender_female_icon);
        // updateDate takes a zero-based month, so 0 is January, shown as 1985/1/1 and stored as
        // 1985-1-1.
        click(info, R.id.userinfo_birthday);
        ((DatePicker) info.findViewById(R.id.date_picker)).updateDate(1985, 0, 1);
        click(info, R.id.date_picker_confirm);
        // The expected age is the difference of years alone: in year Y it is Y - 1985, whatever
        // the month.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1985;
        assertEquals(age + " years old", text(info, R.id.userinfo_age));
        assertEquals("1985/1/1", text(info, R.id.userinfo_birthday));
        click(info, R.id.userinfo_height);
        pick(info, R.id.height_picker_value, 182);
        click(info, R.id.height_picker_confirm);
        click(info, R.id.userinfo_weight);
        pick(info, R.id.weight_picker_value, 74);
        // Unit row 1 is stored as kl, yet the weight sent below is still 74, so the number goes
        // out unconverted.
        pick(info, R.id.weight_picker_unit, 1);
        click(info, R.id.weight_picker_confirm);

        click(info, R.id.menu_back_btn);
        assertTrue(info.isFinishing());
        // The band is read only after main has taken the finished screen's result; male=0 follows
        // from the female icon.
        PhoneLauncher.returnResult(info, main);

        assertEquals("userProfile{male=0, age=" + age + ", height=182, weight=74}",
                band.last("userProfile").toString());
        SharedPreferences saved = prefs("user_info");
        assertEquals("female", saved.getString("gender", null));
        assertEquals("1985-1-1", saved.getString("birthday", null));
        assertEquals("kl", saved.getString("weight_unit", null));
        assertEquals(182, saved.getInt("height", 0));
        assertEquals(74, saved.getInt("weight", 0));
    }

    @Test
    public void healthGoalsSavedResetByDoubleTapAndStepGoalSent() throws Exception {
        MainActivity main = start(band);
        tapRow(menu(main), 1);
        // Built through a controller, not openFromMenu, so the test can pause, stop and destroy
        // this screen itself.
        ActivityController<HealthGoal> controller =
                Robolectric.buildActivity(HealthGoal.class, shadowOf(main).getNextStartedActivity()).setup();
        PhoneLauncher.idle();
        HealthGoal goal = controller.get();
        SeekBar steps = (SeekBar) goal.findViewById(R.id.step_recommand_seekbar);
        ((SeekBar) goal.findViewById(R.id.sleep_recommand_seekbar)).setProgress(90);
        // Sleep progress 90 is stored as 450 minutes and shown as 7h 30min, whereas the steps bar
        // stores its progress unchanged, as 12500 below shows.
        assertEquals(450, prefs("health_goal").getInt("recommend_sleep_time", 0));
        assertEquals("7h 30min", text(goal, R.id.health_goal_sleep));
        // Two clicks on the suggestion text reset the sleep goal to 480; the same double tap sets
        // steps back from 4000 to 10000.
        click(goal, R.id.suggestion_sleep_text);
        click(goal, R.id.suggestion_sleep_text);
        assertEquals(480, prefs("health_goal").getInt("recommend_sleep_time", 0));

        steps.setProgress(4000);
        click(goal, R.id.suggestion_sports_text);
        click(goal, R.id.suggestion_sports_text);
        assertEquals(10000, prefs("health_goal").getInt("recommend_steps", 0));
        steps.setProgress(12500);
        assertEquals(12500, prefs("health_goal").getInt("recommend_steps", 0));
        assertEquals("12500", text(goal, R.id.health_goal_step));

        click(goal, R.id.menu_back_btn);
        assertTrue(goal.isFinishing());
        // The step target is checked only after destroy, and the first unbound connection must be
        // declared inside HealthGoal, so the screen released its own binding.
        controller.pause().stop().destroy();
        assertEquals(12500, band.last("targetStep").get("steps"));
        assertEquals(HealthGoal.class, shadowOf(RuntimeEnvironment.getApplication())
                .getUnboundServiceConnections().get(0).getClass().getEnclosingClass());
        // Handing the result back to main sends exactly one more syncTime.
        int syncs = band.count("syncTime");
        PhoneLauncher.returnResult(goal, main);
        assertEquals(syncs + 1, band.count("syncTime"));
    }

    @Test
    public void systemSettingsUnitSyncRebootAndFindBand() throws Exception {
        MainActivity main = start(band);
        Activity settings = openFromMenu(main, 2);

        // Dialog row 0 is imperial, stored as em and sent as unit 0; row 1 is metric, km and unit
        // 1.
        click(settings, R.id.setting_unit_setting);
        tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), 0);
        assertEquals("em", prefs("system_setting").getString("length_unit", null));
        assertEquals(0, band.last("distanceUnit").get("unit"));
        assertEquals("Imperial (mile)", text(settings, R.id.setting_length_unit));
        click(settings, R.id.setting_unit_setting);
        tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), 1);
        assertEquals("km", prefs("system_setting").getString("length_unit", null));
        assertEquals(1, band.last("distanceUnit").get("unit"));

        click(settings, R.id.setting_sync_switch);
        assertEquals(1, prefs("system_setting").getInt("sync_enable", 0));
        assertEquals("On", text(settings, R.id.setting_sync_status));

        // Clicking restart only asks; reboot reaches the band once OK is pressed.
        click(settings, R.id.setting_restart_setting);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notice", shadowOf(ask).getTitle().toString());
        assertEquals(0, band.count("reboot"));
        pressOk(ask);
        assertEquals(1, band.count("reboot"));

        View find = settings.findViewById(R.id.setting_find_device);
        // Only a touch-down is dispatched, with no up event or click, and that alone sends
        // findDevice once.
        find.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(1, band.count("findDevice"));
    }

    @Test
    public void withoutBandRebootSaysNotBoundAndEditsAreKept() throws Exception {
        // Stored sizes exist before launch; the edits below must replace them even with no band.
        prefs("user_info").edit().putInt("height", 170).putInt("weight", 65).commit();
        MainActivity main = start(null);
        Activity settings = openFromMenu(main, 2);
        click(settings, R.id.setting_restart_setting);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // Without a bound band the restart item shows this notice instead of the Notice prompt.
        assertEquals("No band bound", shadowOf(notice).getTitle().toString());
        pressOk(notice);

        Activity info = openFromMenu(main, 0);
        click(info, R.id.userinfo_height);
        pick(info, R.id.height_picker_value, 150);
        click(info, R.id.height_picker_confirm);
        click(info, R.id.userinfo_weight);
        pick(info, R.id.weight_picker_value, 80);
        click(info, R.id.weight_picker_confirm);
        click(info, R.id.menu_back_btn);
        PhoneLauncher.returnResult(info, main);
        assertEquals(150, prefs("user_info").getInt("height", 0));
        assertEquals(80, prefs("user_info").getInt("weight", 0));
        assertEquals("150cm", text(openFromMenu(main, 0), R.id.userinfo_height));

        Activity alarm = openFromMenu(main, 3);
        setTime(alarm, R.id.alarm1_time_select, 6, 45);
        click(alarm, R.id.alarm_save);
        // The reopened alarm screen shows the time zero-padded; received being empty proves
        // nothing at all reached the unconnected band.
        assertEquals("06:45", text(openFromMenu(main, 3), R.id.alarm1_time));
        assertTrue(band.received.isEmpty());
    }

    @Test
    public void chosenLanguageIsShownByTheRestartedApp() throws Exception {
        MainActivity main = start(null);
        assertEquals("Sport", text(main, R.id.tab_tbn_home));
        Activity settings = openFromMenu(main, 2);
        click(settings, R.id.setting_language_setting);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping a row only selects it: the dialog stays open until OK, and row 2 is saved as
        // zh_TW.
        tapRow(dialog.getListView(), 2);
        assertTrue(dialog.isShowing());
        pressOk(dialog);
        assertEquals("zh_TW", prefs("system_setting").getString("language", null));

        // The settings screen restarts main with FLAG_ACTIVITY_CLEAR_TOP, and the new instance
        // shows Traditional Chinese on its tab, first drawer row and settings label.
        MainActivity restarted = (MainActivity) PhoneLauncher.open(settings);
        assertTrue((restarted.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("運動", text(restarted, R.id.tab_tbn_home));
        assertEquals("個人資料", ((TextView) menu(restarted).getAdapter().getView(0, null, null)).getText().toString());
        Activity sub = openFromMenu(restarted, 2);
        assertEquals("繁體中文", text(sub, R.id.setting_language_unit));
        click(sub, R.id.setting_language_setting);
        // OK with no row tapped keeps the stored language.
        pressOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("zh_TW", prefs("system_setting").getString("language", null));
    }

    @Test
    public void alarmsAreStoredSentAndShownAgain() throws Exception {
        MainActivity main = start(band);
        Activity alarm = openFromMenu(main, 3);
        setTime(alarm, R.id.alarm1_time_select, 7, 30);
        setTime(alarm, R.id.alarm2_time_select, 22, 5);
        assertEquals("07:30", text(alarm, R.id.alarm1_time));
        // Alarm 2's Sunday is clicked twice, so it toggles back off, and alarm 2's switch is never
        // clicked.
        for (int id : new int[]{R.id.alarm1_switch, R.id.alarm1_mon, R.id.alarm1_fri,
                R.id.alarm2_sun, R.id.alarm2_sun, R.id.alarm2_sat}) {
            click(alarm, id);
        }
        click(alarm, R.id.alarm_save);
        assertTrue(alarm.isFinishing());

        SharedPreferences saved = prefs("alarm_setting");
        assertEquals("7:30", saved.getString("alarm1_time", null));
        // 0x91 is 145, the repeat1 sent below, from alarm 1's switch, Monday and Friday; alarm 2,
        // switched off with Saturday only, gives 0x20, which is 32. Times are stored unpadded, as
        // 22:5.
        assertEquals(0x91, saved.getInt("alarm1_repeat", 0));
        assertEquals("22:5", saved.getString("alarm2_time", null));
        assertEquals(0x20, saved.getInt("alarm2_repeat", 0));
        assertEquals("alarm{id1=0, hour1=7, min1=30, repeat1=145, id2=1, hour2=22, min2=5, repeat2=32}",
                band.last("alarm").toString());

        Activity again = openFromMenu(main, 3);
        assertEquals("22:05", text(again, R.id.alarm2_time));
        // The reopened switches follow what was saved: alarm 1 on, alarm 2 off.
        assertTrue(((CheckBox) again.findViewById(R.id.alarm1_switch)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.alarm2_switch)).isChecked());
    }

    private static void setTime(Activity alarm, int id, int hour, int minute) {
        click(alarm, id);
        // The latest dialog is taken to be the time picker the click opened.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        pressOk(dialog);
    }

    /**
     * Robolectric's SoundPool shadow, remembering each pool so that what it played can be read. As
     * on Android, a load completes later (here when the main looper runs) and plays nothing before.
     */
    @Implements(SoundPool.class)
    public static class SoundPools extends ShadowSoundPool {
        /**
         * Static, so pools from earlier tests stay listed until the camera test clears it.
         */
        static final List<ShadowSoundPool> made = new ArrayList<>();
        /**
         * One flag per pool, set by its first load's posted task, so later loads on that pool do
         * not hold back their own sounds.
         */
        private boolean loaded;

        @Implementation
        protected int load(Context context, int resId, int priority) {
            made.add(this);
            new Handler(Looper.getMainLooper()).post(() -> loaded = true);
            return super.load(context, resId, priority);
        }

        /**
         * minSdk = 34 makes this override apply only at API 34 or above; a refused play returns 0
         * and skips the superclass, so nothing is recorded as played.
         */
        @Implementation(minSdk = 34)
        protected int _play(int id, float left, float right, int priority, int loop, float rate, int player) {
            return loaded ? super._play(id, left, right, priority, loop, rate, player) : 0;
        }
    }

    @Test
    @Config(shadows = SoundPools.class)
    public void cameraKeyTakesPictureWithClickAndCameraIsKept() throws Exception {
        SoundPools.made.clear();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // facing takes the id, so camera 0 faces back (CAMERA_FACING_BACK is 0) and camera 1 faces
        // front.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        MainActivity main = start(band);
        Activity camera = openFromMenu(main, 4);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        band.pressCameraKey();
        PhoneLauncher.idle();
        File[] pictures = new File(Environment.getExternalStorageDirectory() + "/SMART WATCH").listFiles();
        assertEquals(1, pictures.length);
        // The picture name is IMG_, eight digits, an underscore and six digits; the assertion
        // message shows the name found.
        assertTrue(pictures[0].getName(), pictures[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(1, SoundPools.made.size());
        // The click sound counts as played only if the posted load ran before the play.
        assertTrue(SoundPools.made.get(0).wasResourcePlayed(R.raw.camera_click));

        click(camera, R.id.camera_switch);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The default passed to getInt is the opposite of the expected value here and below, so a
        // missing key fails the check.
        assertEquals(1, prefs("camera_config").getInt("current_camera_id", 0));
        // A new camera screen reopens the camera stored last, and switching again goes back to 0.
        Activity next = openFromMenu(main, 4);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        click(next, R.id.camera_switch);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, prefs("camera_config").getInt("current_camera_id", 1));
    }
}
