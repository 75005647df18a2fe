/*
 * Tests on Robolectric with native graphics that the four main tabs show what the database holds.
 * Each test launches the app through PhoneLauncher and stores sport, heart-rate and night records
 * through the activity's managers, the way the band service stores them. It then clicks tabs or
 * calls onResume and reads back view texts, the bar values handed to the charts, and pixels of
 * views drawn into bitmaps. The share button is checked through the intent it starts and the PNG
 * file it writes. Dates come from the device clock, so records are placed relative to today and to
 * this week's Monday.
 */
package com.zalrenix.fitland;

import static com.zalrenix.fitland.BandJobsTest.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zalrenix.fitland.db.DayData;
import com.zalrenix.fitland.db.HeartRateData;
import com.zalrenix.fitland.db.NightData;
import com.zalrenix.fitland.db.NightDataDetail;
import com.zalrenix.fitland.fragments.HeartFragment;
import com.zalrenix.fitland.fragments.HistoryFragment;
import com.zalrenix.fitland.fragments.SleepFragment;
import com.zalrenix.fitland.fragments.SportFragment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.SleepChartView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCloseGuard;

import stubs.PhoneLauncher;

/** The four tabs show what the database holds, and the Sport tab shares the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataScreensTest {
    /**
     * Milliseconds in 24 hours, used by day() to step whole days from the current time and to
     * reach noon of a parsed date.
     */
    static final long DAY = 24 * 3600 * 1000L;
    /**
     * Text colour of the chosen tab, and the colour the indicator checks look for by pixel.
     */
    static final int TEAL = Color.rgb(51, 153, 153);
    /**
     * The stage colours the sleep chart is expected to paint, searched for pixel by pixel below.
     */
    static final int YELLOW = Color.parseColor("#F5E258"), LIGHT = Color.parseColor("#20D2F6"),
            DEEP = Color.parseColor("#0D9BE3");
    /**
     * Same pattern as the stored record dates, so formatted days compare directly with the period
     * labels.
     */
    static final SimpleDateFormat YMD = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Sleep tab views read together by text(), in this order: percentage of goal, deep and total
     * hours, start, stop, deep time, light time.
     */
    static final int[] SLEEP_TEXTS = {R.id.sleep_degree, R.id.sleep_deep_total_rate, R.id.start,
            R.id.sleep_stop_end, R.id.deep, R.id.low};

    @Test
    public void tabsShowTheirFragmentAndHighlightOnlyTheChosenTab() throws Exception {
        Activity a = PhoneLauncher.start();
        int[] tabs = {R.id.tab_tbn_sleep, R.id.tab_tbn_heart, R.id.tab_tbn_history, R.id.tab_tbn_home};
        Class<?>[] shown = {SleepFragment.class, HeartFragment.class, HistoryFragment.class, SportFragment.class};
        // Counts the close-guard errors already reported, so only cursors left open while
        // switching tabs would raise the count checked at the end.
        int openBefore = ShadowCloseGuard.getErrors().size();
        for (int t = 0; t < tabs.length; t++) {
            click(a, tabs[t]);
            Fragment f = a.getFragmentManager().findFragmentById(R.id.fragment_block);
            // After each click the fragment in the shared container must be the tab's own class
            // and visible.
            assertTrue(shown[t].isInstance(f) && f.isVisible());
            for (int tab : tabs) {
                // Every tab is checked after each click: only the clicked one is teal, the other
                // three are gray.
                assertEquals(tab == tabs[t] ? TEAL : Color.GRAY, ((TextView) a.findViewById(tab)).getCurrentTextColor());
            }
        }
        // Each tab read its days from the database and closed every cursor it opened.
        assertEquals(openBefore, ShadowCloseGuard.getErrors().size());
    }

    @Test
    public void sportShowsTodaysRecordAndItsMenuButtonOpensTheDrawer() throws Exception {
        MainActivity a = (MainActivity) PhoneLauncher.start();
        // Today's record; 10000 is the goal the Sport tab shows when none is stored.
        sport(a, day(0), 7500, 5.44f, 366.9f, 95);
        // The record was stored after launch, so resume makes the Sport tab read it.
        resume(a);
        // 7500 of 10000 steps gives 75 %; 366.9 calories show cut to 366, and 95 minutes show as
        // 95 / 60 = 1.58 in sport_total_sleep.
        assertEquals("7500|366|5.44|km|1.58|75 %|10000", text(a, R.id.sport_total_steps, R.id.sport_total_cal,
                R.id.sport_total_distance, R.id.sport_fragment_distance_title, R.id.sport_total_sleep,
                R.id.sport_current_score, R.id.sport_fragment_goal));

        assertFalse(a.mDrawer.isMenuVisible());
        click(a, R.id.sport_fragment_menu);
        // Two seconds of main-looper time let the drawer finish opening before its state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(a.mDrawer.isMenuVisible());
    }

    @Test
    public void shareHandsAPngOfTheMainScreenToTheShareSheet() throws Exception {
        Activity a = PhoneLauncher.start();
        click(a, R.id.sport_fragment_share);
        // The button starts a chooser, so the send intent is read from the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The stream URI's path is opened directly as a file.
        File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(png.isFile());
        // A PNG starts with its signature, then the IHDR chunk holding width and height.
        DataInputStream in = new DataInputStream(new FileInputStream(png));
        // The first four bytes of the PNG signature.
        assertEquals(0x89504E47, in.readInt());
        // Skips the other four signature bytes, the IHDR length and its type, leaving width then
        // height.
        in.skipBytes(12);
        View main = a.findViewById(R.id.main_ui);
        // The image must have exactly the size of main_ui, so it is a capture of that view.
        assertEquals(main.getWidth() + "x" + main.getHeight(), in.readInt() + "x" + in.readInt());
        in.close();
    }

    @Test
    public void sleepShowsYesterdaysNightWithItsStageChart() throws Exception {
        MainActivity a = (MainActivity) PhoneLauncher.start();
        // Awake 20 min, deep 160, light 240, then the end mark: 420 of the 480 minutes goal.
        night(a, day(-1), "23:10", "07:05", new int[]{1, 3, 2, 5}, new int[]{20, 160, 240, 0});
        // Tonight's record is stored too; the Sleep tab shows yesterday's night, so these 480
        // minutes must not reach the texts.
        night(a, day(0), "22:00", "06:00", new int[]{3, 5}, new int[]{480, 0});
        click(a, R.id.tab_tbn_sleep);
        // 420 of 480 minutes is 87.5 %, shown as 87%; 160 deep minutes are 2.7 h of 7.0 h in all,
        // and deep 160 and light 240 minutes read 2h:40m and 4h:0m.
        assertEquals("87%|2.7h / 7.0h|23:10|07:05|2h:40m|4h:0m", text(a, SLEEP_TEXTS));
        // The dial turns three degrees per percent from 30: 87 * 3 + 30 = 291.
        assertEquals(87 * 3 + 30, a.findViewById(R.id.sleep_degree_indicator).getRotation(), 0);

        SleepChartView chart = (SleepChartView) a.findViewById(R.id.sleep_chart_view);
        // The chart's private label list holds the night's own start and stop times.
        assertEquals(Arrays.asList("23:10", "07:05"), field(chart, "xLables"));
        Bitmap b = draw(chart);
        // Along the bottom of the bars the stages follow each other over the whole axis, which
        // stands for the night's 420 minutes; awake, light and deep stand 1, 2 and 3 thirds high.
        int row = bottomRow(b, LIGHT);
        // Awake comes first, so the first yellow pixel marks the left end of the bars; light comes
        // last, so the last light pixel marks the right end.
        int start = edge(b, row, YELLOW, false), end = edge(b, row, LIGHT, true);
        // The pixel just under the first bar is taken as the axis colour.
        int axis = b.getPixel(start, row + 1);
        // The axis must span exactly from the first to the last bar pixel.
        assertEquals(start + " " + end, edge(b, row + 1, axis, false) + " " + edge(b, row + 1, axis, true));
        // Deep begins after 20 of 420 minutes: with start 100 and end 520 that is x = 100 + 420 *
        // 20 / 420 = 120, within one pixel.
        assertEquals(start + (end - start) * 20 / 420.0, edge(b, row, DEEP, false), 1);
        // Light begins after 20 awake plus 160 deep minutes, 180 of 420.
        assertEquals(start + (end - start) * 180 / 420.0, edge(b, row, LIGHT, false), 1);
        // Heights are sampled two pixels inside each stage, away from its edges; the light height
        // is taken two pixels before the end.
        int awake = height(b, start + 2, row), deep = height(b, edge(b, row, DEEP, false) + 2, row);
        // Awake, light and deep must rise in equal steps, within one pixel.
        assertEquals(deep - height(b, end - 2, row), height(b, end - 2, row) - awake, 1);
        // The start and stop labels are drawn in red under the axis, at its two ends.
        int w = b.getWidth() / 3, h = b.getHeight() - row - 2;
        // Red must appear in the left third under the axis, where the start label sits.
        assertTrue(bottomRow(Bitmap.createBitmap(b, 0, row + 2, w, h), Color.RED) >= 0);
        // Red must also appear in the right third, where the stop label sits.
        assertTrue(bottomRow(Bitmap.createBitmap(b, 2 * w, row + 2, w, h), Color.RED) >= 0);
    }

    @Test
    public void sleepDialStopsAt330PastTheGoal() throws Exception {
        MainActivity a = (MainActivity) PhoneLauncher.start();
        // 600 of 480 minutes is 125 %.
        night(a, day(-1), "21:00", "07:00", new int[]{3, 5}, new int[]{600, 0});
        click(a, R.id.tab_tbn_sleep);
        assertEquals("125%", text(a, R.id.sleep_degree));
        // 125 * 3 + 30 would be 405, but the dial stays at 330 degrees.
        assertEquals(330, a.findViewById(R.id.sleep_degree_indicator).getRotation(), 0);
    }

    @Test
    public void heartShowsTodaysReadingsAs24BarsAndTheLastNonZeroRate() throws Exception {
        MainActivity a = (MainActivity) PhoneLauncher.start();
        // Yesterday's readings must not be shown.
        heart(a, day(-1), "90:91", 90);
        // The five readings fill the first five of 24 bars, zeros included; the trailing 0 is
        // passed over when the rate shown is chosen.
        heart(a, day(0), "70:0:80:75:0", 75);
        click(a, R.id.tab_tbn_heart);
        // 75 is the last non-zero value of today's detail.
        assertEquals("75", text(a, R.id.heart_rate_avr));
        double[] expected = new double[24];
        System.arraycopy(new double[]{70, 0, 80, 75}, 0, expected, 0, 4);
        assertArrayEquals(expected, bars(a, R.id.heart_rate_chart), 0);
    }

    @Test
    public void withoutTheDaysRecordsTheTabsShowTheGoalZerosAndTheDefaultAxis() throws Exception {
        // A stored goal of 8000 replaces the default of 10000.
        prefs("health_goal").edit().putInt("recommend_steps", 8000).commit();
        MainActivity a = (MainActivity) PhoneLauncher.start();
        // Every record is for the wrong day: sport and heart for yesterday, the night for today,
        // while Sport and Heart read today and Sleep reads yesterday.
        sport(a, day(-1), 7500, 5.44f, 366.9f, 95);
        heart(a, day(-1), "70:80", 75);
        night(a, day(0), "23:10", "07:05", new int[]{3, 5}, new int[]{420, 0});
        resume(a);
        assertEquals("8000|0 %|0|0|0.00", text(a, R.id.sport_fragment_goal, R.id.sport_current_score,
                R.id.sport_total_steps, R.id.sport_total_cal, R.id.sport_total_distance));

        click(a, R.id.tab_tbn_heart);
        assertEquals("0", text(a, R.id.heart_rate_avr));
        assertArrayEquals(new double[24], bars(a, R.id.heart_rate_chart), 0);

        click(a, R.id.tab_tbn_sleep);
        // With no night the texts fall back to zeros and 00:00 times.
        assertEquals("0%|0.0h / 0.0h|00:00|00:00|0h:0m|0h:0m", text(a, SLEEP_TEXTS));
        // 0 % leaves the dial at its starting 30 degrees.
        assertEquals(30, a.findViewById(R.id.sleep_degree_indicator).getRotation(), 0);
        SleepChartView chart = (SleepChartView) a.findViewById(R.id.sleep_chart_view);
        // Default axis labels when no night is found.
        assertEquals(Arrays.asList("22:00", "08:00"), field(chart, "xLables"));
        Bitmap b = draw(chart);
        // Each search gives -1 when its colour is absent and never less, so -3 means no stage is
        // drawn at all.
        assertEquals(-3, bottomRow(b, YELLOW) + bottomRow(b, LIGHT) + bottomRow(b, DEEP));
        // The red labels are drawn even without a night.
        assertTrue(bottomRow(b, Color.RED) >= 0);
    }

    @Test
    public void historyShowsWeekAndMonthOfStepsHeartRateAndSleepWithTotals() throws Exception {
        MainActivity a = (MainActivity) PhoneLauncher.start();
        // Stores last Sunday and this Monday to Sunday; History opens on the current week.
        List<String> days = storeTwoWeeks(a);
        click(a, R.id.tab_tbn_history);
        // The week label runs from this week's Monday, days[1], to its Sunday, days[7].
        assertEquals(days.get(1) + "  ~  " + days.get(7), text(a, R.id.history_time_period));
        // Monday to Sunday hold 1000 * i steps for i = 1 to 7; last Sunday's 50000 must stay out.
        assertArrayEquals(new double[]{1000, 2000, 3000, 4000, 5000, 6000, 7000}, bars(a, R.id.chart_view), 0);
        // Week totals: 28000 steps, 0.5 * 28 = 14.00 km, 40 * 28 = 1120.0 calories, and 10 * 28 =
        // 280 minutes / 60 = 4.7.
        assertEquals("28000|14.00|km|1120.0|4.7", totals(a));
        // Packs both indicators into one number: the week is part 0 of month_week, steps part 0 of
        // the three result parts.
        assertEquals(0, underlined(a, R.id.month_week_indicator, 2) * 10 + underlined(a, R.id.sport_rst_indicator, 3));
        click(a, R.id.history_check_heart);
        // Heart bars are each day's stored rate, 59 + i.
        assertArrayEquals(new double[]{60, 61, 62, 63, 64, 65, 66}, bars(a, R.id.chart_view), 0);
        assertEquals(1, underlined(a, R.id.sport_rst_indicator, 3));
        click(a, R.id.history_check_sleep);
        // Sleep bars are each night's minutes, 399 + i.
        assertArrayEquals(new double[]{400, 401, 402, 403, 404, 405, 406}, bars(a, R.id.chart_view), 0);
        assertEquals(2, underlined(a, R.id.sport_rst_indicator, 3));

        // The month: one bar per day, at the day of the month of each stored day in it.
        Calendar c = Calendar.getInstance();
        String month = new SimpleDateFormat("yyyy-MM").format(c.getTime());
        int length = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        double[][] expected = new double[3][length];
        long steps = 0;
        for (int i = 0; i < days.size(); i++) {
            if (days.get(i).startsWith(month)) {
                // From index 8, yyyy-MM-dd holds the 1-based day of the month, so subtracting 1
                // gives the bar index.
                int d = Integer.parseInt(days.get(i).substring(8)) - 1;
                // Same values storeTwoWeeks stored for day i; days of the two weeks that fall in
                // another month are left out.
                expected[0][d] = i == 0 ? 50000 : 1000 * i;
                expected[1][d] = i == 0 ? 99 : 59 + i;
                expected[2][d] = i == 0 ? 999 : 399 + i;
                steps += (long) expected[0][d];
            }
        }
        click(a, R.id.history_month);
        // The month label runs from the 1st to the month's last day, such as 29 or 31.
        assertEquals(month + "-01  ~  " + month + "-" + length, text(a, R.id.history_time_period));
        // 10 means month is part 1 of month_week, while steps stays part 0.
        assertEquals(10, underlined(a, R.id.month_week_indicator, 2) * 10 + underlined(a, R.id.sport_rst_indicator, 3));
        assertArrayEquals(expected[0], bars(a, R.id.chart_view), 0);
        // The month total counts only the stored days inside the month.
        assertEquals("" + steps, text(a, R.id.history_walk_steps));
        click(a, R.id.history_check_heart);
        assertArrayEquals(expected[1], bars(a, R.id.chart_view), 0);
        click(a, R.id.history_check_sleep);
        assertArrayEquals(expected[2], bars(a, R.id.chart_view), 0);
    }

    @Test
    public void historyGoesToThePreviousWeekAndBackButNeverPastTheCurrentOne() throws Exception {
        MainActivity a = (MainActivity) PhoneLauncher.start();
        List<String> days = storeTwoWeeks(a);
        click(a, R.id.tab_tbn_history);
        click(a, R.id.history_priv_period);
        // monday(1) is last week's Monday, and days[0] is that week's Sunday.
        assertEquals(YMD.format(monday(1).getTime()) + "  ~  " + days.get(0), text(a, R.id.history_time_period));
        // Only last Sunday holds a record, so the first six bars are 0.
        assertArrayEquals(new double[]{0, 0, 0, 0, 0, 0, 50000}, bars(a, R.id.chart_view), 0);
        // Totals of the one day: 50000 steps, 30.00 km, 2000.0 calories, 300 / 60 = 5.0.
        assertEquals("50000|30.00|km|2000.0|5.0", totals(a));
        click(a, R.id.history_next_period);
        // The second click would go past the current week, so the label must stay on it.
        click(a, R.id.history_next_period);
        assertEquals(days.get(1) + "  ~  " + days.get(7), text(a, R.id.history_time_period));
        assertEquals("28000", text(a, R.id.history_walk_steps));
    }

    @Test
    public void historyMonthsGoBackAcrossTheYearEndAndForwardToTheCurrentMonthOnly() throws Exception {
        Activity a = PhoneLauncher.start();
        click(a, R.id.tab_tbn_history);
        click(a, R.id.history_month);
        String current = text(a, R.id.history_time_period);
        // Back 13 months from any month passes a December (month 12 of the year before) and the
        // same month a year ago.
        for (int k = 1; k <= 13; k++) {
            // Each click goes one month further back; the expected period is the 1st to the last
            // day of the month k months before today's.
            click(a, R.id.history_priv_period);
            Calendar c = Calendar.getInstance();
            // Setting the 1st before subtracting keeps a day such as the 31st from rolling into
            // the following month.
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, -k);
            String first = YMD.format(c.getTime());
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
            assertEquals(first + "  ~  " + YMD.format(c.getTime()), text(a, R.id.history_time_period));
        }
        // 14 clicks forward after 13 back: the extra one must leave the current month in place.
        for (int k = 0; k <= 13; k++) {
            click(a, R.id.history_next_period);
        }
        assertEquals(current, text(a, R.id.history_time_period));
    }

    @Test
    public void historyWeeksRunMondayToSundayAcrossTheYearEnd() throws Exception {
        Activity a = PhoneLauncher.start();
        click(a, R.id.tab_tbn_history);
        Fragment history = a.getFragmentManager().findFragmentById(R.id.fragment_block);
        // The private method that builds the week chart, called directly so that dates across a
        // year end can be given.
        Method week = HistoryFragment.class.getDeclaredMethod("createChartViewByWeek", int.class, long.class, int.class);
        week.setAccessible(true);
        String[][] cases = { // offset, a day at noon, the week it falls in
                {"0", "2026-01-01", "2025-12-29", "2026-01-04"}, // Thursday
                {"0", "2023-12-31", "2023-12-25", "2023-12-31"}, // Sunday
                {"1", "2025-01-06", "2024-12-30", "2025-01-05"}}; // Monday, a week back
        for (String[] w : cases) {
            // Noon on the given day keeps the time half a day from either midnight.
            week.invoke(history, Integer.parseInt(w[0]), YMD.parse(w[1]).getTime() + DAY / 2, 0);
            // The method leaves the period bounds in private fields, read here by reflection.
            assertEquals(w[2] + " " + w[3], field(history, "mPeriodStart") + " " + field(history, "mPeriodStop"));
        }
    }

    @Test
    public void lengthUnitEmShowsMilesOnSportAndHistory() throws Exception {
        // With length unit em, distances are shown in miles.
        prefs("system_setting").edit().putString("length_unit", "em").commit();
        MainActivity a = (MainActivity) PhoneLauncher.start();
        sport(a, day(0), 9000, 5.0f, 400f, 60);
        resume(a);
        // 5 km / 1.61 = 3.1055: the Sport tab cuts it down, History rounds it.
        assertEquals("3.10|mile", text(a, R.id.sport_total_distance, R.id.sport_fragment_distance_title));
        click(a, R.id.tab_tbn_history);
        // 400.0 calories and 60 minutes / 60 = 1.0.
        assertEquals("9000|3.11|mile|400.0|1.0", totals(a));
    }

    // ---- storing records the way UartService does ----

    static void sport(MainActivity a, String date, long steps, float km, float cal, long minutes) {
        // Builds one DayData record and inserts it through the activity's sport manager.
        DayData d = new DayData();
        d.date = date;
        d.currentStep = steps;
        d.distance = km; // km, calories and minutes, as UartService stores them
        d.calories = cal;
        d.duration = minutes;
        a.getmSportMgr().insertItem(d);
    }

    /**
     * Inserts one heart-rate record; detail holds the day's readings separated by colons, avr the
     * rate stored with them.
     */
    static void heart(MainActivity a, String date, String detail, long avr) {
        HeartRateData h = new HeartRateData();
        h.date = date;
        h.detail = detail;
        h.avr = avr;
        a.getmHeartRateMgr().insertItem(h);
    }

    /** A night of stages (1 awake, 2 light, 3 deep, 5 end) of the given minutes each. */
    static void night(MainActivity a, String date, String start, String stop, int[] types, int[] minutes) {
        // Offsets accumulate, so each stage starts where the earlier ones end: {20, 160, 240, 0}
        // start at 0, 20, 180 and 420.
        NightData n = new NightData();
        n.date = date;
        n.start = start;
        n.stop = stop;
        for (int i = 0; i < types.length; i++) {
            NightDataDetail d = new NightDataDetail();
            d.setSleepType(types[i]);
            d.setOffset(n.currentSleepTime);
            d.setDuration(minutes[i]);
            n.addDetails(d);
            // The end mark's 0 minutes leave the total unchanged; the deep and light totals count
            // only types 3 and 2.
            n.currentSleepTime += minutes[i];
            n.deep += types[i] == 3 ? minutes[i] : 0;
            n.light += types[i] == 2 ? minutes[i] : 0;
        }
        a.getmSleepMgr().insertItem(n);
    }

    /** Last week's Sunday, then this week's Monday to Sunday; returns their dates. */
    static List<String> storeTwoWeeks(MainActivity a) {
        // One day before this week's Monday is last week's Sunday, the first of the eight days.
        Calendar c = monday(0);
        c.add(Calendar.DAY_OF_MONTH, -1);
        String[] days = new String[8];
        // The calendar advances after each day is stored, so days[1] to days[7] are Monday to
        // Sunday.
        for (int i = 0; i < 8; i++, c.add(Calendar.DAY_OF_MONTH, 1)) {
            days[i] = YMD.format(c.getTime());
            // Day 0 gets values far above the rest, so its presence in a week or month is plain.
            sport(a, days[i], i == 0 ? 50000 : 1000 * i, i == 0 ? 30 : 0.5f * i, i == 0 ? 2000 : 40 * i, i == 0 ? 300 : 10 * i);
            heart(a, days[i], "60", i == 0 ? 99 : 59 + i);
            night(a, days[i], "23:00", "07:00", new int[]{2, 5}, new int[]{i == 0 ? 999 : 399 + i, 0});
        }
        return Arrays.asList(days);
    }

    static Calendar monday(int weeksBack) {
        Calendar c = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (d + 5) % 7 counts the days since
        // Monday: Thursday 5 gives 3, Sunday 1 gives 6. The time of day is kept.
        c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7) - 7 * weeksBack);
        return c;
    }

    static String day(int offset) {
        // Steps whole 24-hour spans from now; offset * DAY is computed as a long.
        return YMD.format(new Date(System.currentTimeMillis() + offset * DAY));
    }

    // ---- driving and reading the screen ----

    static void click(Activity a, int id) {
        // performClick returns true only when a click listener ran, so a view without one fails
        // here.
        assertTrue(a.findViewById(id).performClick());
        // 300 ms of main-looper time let posted work run before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The user comes back to the app: MainActivity.onResume redraws the tab shown. */
    static void resume(Activity a) {
        // Calls onResume directly, without pausing the activity first.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        PhoneLauncher.idle();
    }

    /** The texts of the views, joined by "|". */
    static String text(Activity a, int... ids) {
        // Every id must be a TextView; a separator goes before each text but the first.
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(s.length() > 0 ? "|" : "").append(((TextView) a.findViewById(id)).getText());
        }
        return s.toString();
    }

    /**
     * The five History totals in order: steps, distance, unit, calories, sleep time.
     */
    static String totals(Activity a) {
        return text(a, R.id.history_walk_steps, R.id.history__distance, R.id.history_frag_length_unit,
                R.id.history_walk_cal, R.id.history_sleep_time);
    }


    /** The bar heights the fragment handed to the one chart in the layout. */
    static double[] bars(Activity a, int layout) throws Exception {
        // The layout must hold exactly one child, a BarChart, whose private dataset is read.
        ViewGroup box = (ViewGroup) a.findViewById(layout);
        assertEquals(1, box.getChildCount());
        // Only the first series is read.
        XYSeries s = ((XYMultipleSeriesDataset) field((BarChart) box.getChildAt(0), "dataset")).getSeriesAt(0);
        double[] v = new double[s.getItemCount()];
        for (int i = 0; i < v.length; i++) {
            v[i] = s.getY(i);
        }
        return v;
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared by the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Which of the indicator's parts is drawn in teal. */
    static int underlined(Activity a, int id, int parts) {
        // Samples the middle of each equal slice at half height: 2 parts on a view 200 px wide
        // give x = 50 and 150. A second teal sample fails the test; none gives -1.
        Bitmap b = draw(a.findViewById(id));
        int found = -1;
        for (int i = 0; i < parts; i++) {
            if (b.getPixel((2 * i + 1) * b.getWidth() / (2 * parts), b.getHeight() / 2) == TEAL) {
                assertEquals(-1, found);
                found = i;
            }
        }
        return found;
    }

    static Bitmap draw(View v) {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // White behind the view, so unpainted pixels match only a search for white.
        b.eraseColor(Color.WHITE);
        v.draw(new Canvas(b));
        return b;
    }

    static int bottomRow(Bitmap b, int color) {
        // Scans rows from the bottom up and gives -1 when the colour is absent.
        int y = b.getHeight() - 1;
        while (y >= 0 && edge(b, y, color, false) < 0) {
            y--;
        }
        return y;
    }

    /** The first (or last) x of the row where the colour is drawn, -1 where it is not. */
    static int edge(Bitmap b, int y, int color, boolean last) {
        int found = -1;
        // Searching for the first match stops there; searching for the last scans the whole row.
        for (int x = 0; x < b.getWidth() && (last || found < 0); x++) {
            found = b.getPixel(x, y) == color ? x : found;
        }
        return found;
    }

    /** How many pixels of the colour at (x, row) stand above each other there. */
    static int height(Bitmap b, int x, int row) {
        int y = row;
        // Counts the run of the same colour upward from row, row itself included, so the result is
        // at least 1.
        while (y > 0 && b.getPixel(x, y - 1) == b.getPixel(x, row)) {
            y--;
        }
        return row - y + 1;
    }
}
