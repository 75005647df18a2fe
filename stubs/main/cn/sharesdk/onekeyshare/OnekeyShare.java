// Stand-in for the ShareSDK share library's OnekeyShare: shares a picture of a view through
// Android's share sheet.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shares a picture of one view as a PNG file.
 */
public class OnekeyShare {

    private static final String TAG = "OnekeyShare";

    private View mView;
    private boolean mSilent;

    public void setViewToShare(View view) {
        mView = view;
    }

    /**
     * When silent, the picture is sent without first showing the chooser of apps.
     */
    public void setSilent(boolean silent) {
        mSilent = silent;
    }

    /**
     * Draws the view into a PNG in the cache folder (the external one when there is one, so the
     * receiving app can read it) and starts the send.
     */
    public void show(Context context) {
        Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
        mView.draw(new Canvas(bitmap));
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        File file = new File(dir, "share.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Could not write " + file, e);
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        context.startActivity(mSilent ? send : Intent.createChooser(send, null));
    }
}
