/*
 * Stand-in for the phone's launcher and activity manager: the host's part that Robolectric does
 * not play by itself. It starts the launcher activity that the manifest names, the way Android
 * would, with UartService created and handed to bindService; it opens the activities the app
 * starts and hands their results back; run as `mvn test -Dtest=PhoneLauncher` it starts the app
 * and saves a PNG of the screen to target/screen.png.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zalrenix.fitland.service.UartService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhoneLauncher {
    public static UartService service;

    /** Taps the app's icon: the activity whose intent filter is MAIN/LAUNCHER is started. */
    public static Activity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        service = Robolectric.buildService(UartService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UartService.class), service.onBind(new Intent()));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(app, found.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        idle();
        return activity;
    }

    /** Runs what is due on the main thread, as Android's looper would. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity that `from` started last, as the activity manager would. */
    public static Activity open(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        idle();
        return activity;
    }

    /** Hands a finished activity's result back to the one that started it for a result. */
    public static void returnResult(Activity child, Activity parent) {
        ShadowActivity shadow = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** Draws the window of an activity into a PNG file. */
    public static Bitmap screenshot(Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File(path).getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launch() throws Exception {
        Activity activity = start();
        screenshot(activity, "target/screen.png");
        System.out.println("Started " + activity.getClass().getName() + "; screen saved to target/screen.png");
    }
}
