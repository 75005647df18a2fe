/*
 * Checks how MainActivity starts, hands out screens and cleans up under Robolectric. The first
 * test launches through PhoneLauncher and checks the sport tab, the six drawer rows and the
 * service binding; the second lets screens end without a usable result. The last two use
 * mainBeforeServiceBinds, which keeps UartService from binding, to check that main takes taps and
 * broadcasts before a service arrives and that destroyed instances leave one binding and one
 * overlay window behind.
 */
package com.zalrenix.fitland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrenix.fitland.service.UartService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.PhoneLauncher;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSportTabWithDrawerAndBoundService() throws Exception {
        MainActivity main = (MainActivity) PhoneLauncher.start();

        // The sport tab opens first with a step goal of 10000; its tab text is rgb(51, 153, 153)
        // while the history tab is gray.
        assertEquals("10000", ((TextView) main.findViewById(R.id.sport_fragment_goal)).getText().toString());
        assertEquals(Color.rgb(51, 153, 153), ((TextView) main.findViewById(R.id.tab_tbn_home)).getCurrentTextColor());
        assertEquals(Color.GRAY, ((TextView) main.findViewById(R.id.tab_tbn_history)).getCurrentTextColor());

        ListView menu = (ListView) main.mDrawer.getMenuView().findViewById(R.id.menu_listview);
        // Expected rows in order; each must carry this text and a left compound drawable.
        int[] titles = {R.string.menu_user_info, R.string.menu_health_target, R.string.menu_sys_setting,
                R.string.menu_device_clock, R.string.menu_romote_camera, R.string.menu_find_device};
        assertEquals(titles.length, menu.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            TextView row = (TextView) menu.getAdapter().getView(i, null, menu);
            assertEquals(main.getString(titles[i]), row.getText().toString());
            assertNotNull(row.getCompoundDrawables()[0]);
        }

        // Main must hold the very service PhoneLauncher started, through exactly one connection,
        // and that service runs in the foreground with a notification.
        assertSame(PhoneLauncher.service, main.getService());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertNotNull(shadowOf(PhoneLauncher.service).getLastForegroundNotification());
    }

    @Test
    public void screensThatEndWithoutResultLeaveMainNotBound() throws Exception {
        MainActivity main = (MainActivity) PhoneLauncher.start();
        // Set after main has started, so only the connect screen finds Bluetooth missing; it
        // finishes at once and main stays not bound.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);      // a phone without Bluetooth
        main.mDrawer.getMenuView().findViewById(R.id.menu_device_manage).performClick();
        Activity connect = PhoneLauncher.open(main);
        assertTrue(connect.isFinishing());
        PhoneLauncher.returnResult(connect, main);
        assertEquals(main.getString(R.string.home_not_bind), BandJobsTest.text(main, R.id.device_status));

        // User info ending with no result: Android then hands back no data.
        ListView menu = (ListView) main.mDrawer.getMenuView().findViewById(R.id.menu_listview);
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        // RESULT_CANCELED comes back with null data; the test passes as long as main's result
        // handling copes with that.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    }

    /** The service's binding never completes here, as in the moments before it binds. */
    static ActivityController<MainActivity> mainBeforeServiceBinds() {
        Application app = RuntimeEnvironment.getApplication();
        // Declaring the component unbindable makes bindService to UartService fail, so main never
        // gets a service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, UartService.class));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void beforeTheServiceBindsMainTakesTapsAndBroadcasts() throws Exception {
        ActivityController<MainActivity> controller = mainBeforeServiceBinds();
        MainActivity main = controller.get();
        main.mDrawer.getMenuView().findViewById(R.id.menu_device_manage).performClick();
        // With no service, the device-manage item still starts BtConnectActivity.
        assertEquals(BtConnectActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The service, already running for another client, reports a band.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED"));
        PhoneLauncher.idle();
        assertEquals(main.getString(R.string.home_not_bind), BandJobsTest.text(main, R.id.device_status));
        controller.destroy();                     // LocalBroadcastManager outlives the test
    }

    @Test
    public void destroyedScreensReleaseBindingReceiverAndOverlay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = mainBeforeServiceBinds();
        MainActivity first = controller.get();
        controller.recreate();                                        // as on rotation
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.nordicsemi.nrfUART.UPDATE_BATTERY_INFO"));
        PhoneLauncher.idle();
        // The battery broadcast after recreate must leave the replaced first instance's icon at 0.
        assertEquals(0, BandJobsTest.batteryIcon(first));
        Robolectric.buildActivity(BtConnectActivity.class).setup().destroy();
        // After a connect screen has been set up and destroyed, one service connection is still
        // bound.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Exactly one LinearLayout window must remain in the window manager after the recreate and
        // the connect screen's destroy.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        int overlays = 0;
        for (View window : windows.getViews()) {
            overlays += window instanceof LinearLayout ? 1 : 0;
        }
        assertEquals(1, overlays);
        controller.destroy();
    }
}
