// Stand-in for the ShareSDK share library's ShareSDK entry point: sharing here goes through
// Android's own share sheet, which needs no start-up, so initSDK has nothing to do.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }
}
