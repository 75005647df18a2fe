// Stand-in for the ShareSDK share library's ShareSDK entry point: sharing here goes through
// Android's own share sheet, so starting up only keeps the application context.
package cn.sharesdk.framework;

import android.content.Context;

/**
 * Starts the share library once for the app.
 */
public class ShareSDK {

    private static Context sContext;

    private ShareSDK() {
    }

    public static void initSDK(Context context) {
        sContext = context.getApplicationContext();
    }
}
