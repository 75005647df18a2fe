/*
 * Shows a live camera preview and takes a picture whenever a local broadcast with the take-photo
 * action arrives. It also plays a click sound, saves the JPEG in a "SMART WATCH" folder on
 * external storage and asks the media scanner to index it. The camera opens in onResume with the
 * id saved in "camera_config". CameraPreview's surface callbacks start the preview and stop and
 * release the camera when the surface goes away. Tapping the switch icon swaps between cameras 0
 * and 1, reopening the camera, replacing the preview view and saving the new id. The receiver and
 * the sound pool exist only between onResume and onPause.
 */
package com.zalrenix.fitland;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrenix.fitland.db.UserSharedPerformence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RemoteCamera extends Activity implements View.OnClickListener {

    private CameraPreview mCameraPreview = null;
    private Camera mCamera = null;
    /**
     * Saved on every switch and read back on each resume, so the screen reopens on the camera last
     * chosen.
     */
    private int mCurrentCameraId = 0; /* 0:back camera 1 front camera */
    private FrameLayout mCameraView = null;
    private ImageView mCameraSwitch = null;
    private UserSharedPerformence mUsp = null;
    private SoundPool mSoundPool = null;
    private int mClickSoundId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // The receiver and the sound pool live from onResume to onPause, so photo requests are
        // handled only while the screen is in front.
        registerBr();
        // The click is loaded here, well before a photo request, because loading is asynchronous
        // and a sound that is still loading does not play.
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        mClickSoundId = mSoundPool.load(getApplicationContext(), R.raw.camera_click, 1);
        // The layout is rebuilt on every resume, so the preview frame is empty before the new
        // CameraPreview is added to it.
        setContentView(R.layout.activity_remote_camera);
        mUsp = new UserSharedPerformence(getApplicationContext(), "camera_config");
        mCurrentCameraId = mUsp.GetValue("current_camera_id", 0);
        mCameraSwitch = (ImageView)findViewById(R.id.camera_switch);
        mCameraSwitch.setOnClickListener(this);
        // A new camera is opened on each resume. The previous one is released in
        // CameraPreview.surfaceDestroyed when its surface goes away.
        mCamera = Camera.open(mCurrentCameraId);

        mCameraPreview = new CameraPreview(this, mCamera);
        mCameraView = (FrameLayout)findViewById(R.id.camera_preview);
        mCameraView.addView(mCameraPreview);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registration happens again in onResume, so a photo request that arrives while paused is
        // not received.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTakePhotoReceiver);
        // A new pool and sound id are created on the next resume; the id from the released pool is
        // not reused.
        mSoundPool.release();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTakePhotoReceiver);
        super.onDestroy();
    }

    private void registerBr(){
        IntentFilter filter = new IntentFilter("com.nordicsemi.nrfUART.ACTION_TAKE_PHOTO");
        LocalBroadcastManager.getInstance(this).registerReceiver(mTakePhotoReceiver, filter);
    }

    private final BroadcastReceiver mTakePhotoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("RemoteCamera", "onReceive:" + action);
            if (action.equals("com.nordicsemi.nrfUART.ACTION_TAKE_PHOTO")) {
                if(mCamera != null){
                    // Only the JPEG callback is given, with no shutter or raw callback. Taking a
                    // picture stops the preview, so mPicture restarts it.
                    mCamera.takePicture(null, null, mPicture);
                }
                /* play the camera click sound */
                mSoundPool.play(mClickSoundId,1, 1, 0, 0, 1);
            }
        }
    };

    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            /* 1: image */
            File pictureFile = getOutputMediaFile(1);
            // getOutputMediaFile returns null when the folder cannot be created; the picture is
            // then dropped and the preview is not restarted.
            if (pictureFile == null){
                Log.d("RemoteCamera", "Error creating media file, check storage permissions: ");
                return;
            }
            // The second argument, false, makes the file readable by everyone, not just its owner.
            pictureFile.setReadable(true, false);

            // The stream is closed and the preview restarted even when the write fails.
            try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                fos.write(data);
                // The scan request adds the new file to the media store so other apps can list it.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(pictureFile));
                getApplicationContext().sendBroadcast(intent);
            } catch (FileNotFoundException e) {
                Log.d("RemoteCamera", "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.d("RemoteCamera", "Error accessing file: " + e.getMessage());
            } finally {
                camera.startPreview();
            }
        }
    };

    /* type 1: image, type 2: video */
    private static File getOutputMediaFile(int type){
        // The folder is made on first use; the code stops here if mkdirs fails.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                + "/SMART WATCH");
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }
        // The stamp has one-second resolution. Two pictures taken in the same second get the same
        // name, and the second write replaces the first file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;
        if (type == 1){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == 2) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }
        return mediaFile;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.camera_switch:
                // With a single camera the tap does nothing. Only ids 0 and 1 are handled, so any
                // other current id is left as it is.
                if(Camera.getNumberOfCameras() > 1){
                    switch (mCurrentCameraId) {
                        case 0: /* switch to front */
                            if(mCamera != null) {
                                // The current camera is stopped and released before the other one
                                // opens, so only one camera is held at a time.
                                mCamera.stopPreview();
                                mCamera.release();
                            }
                            mCamera = Camera.open(1);
                            mCameraPreview = new CameraPreview(getApplicationContext(), mCamera);
                            // Removing the old view destroys its surface. Its surfaceDestroyed
                            // then acts on the camera already released above, and that method
                            // swallows the resulting exception.
                            mCameraView.removeAllViews();
                            mCameraView.addView(mCameraPreview);
                            mCurrentCameraId = 1;
                            break;
                        case 1:
                            if(mCamera != null) {
                                mCamera.stopPreview();
                                mCamera.release();
                            }
                            mCamera = Camera.open(0);
                            mCameraPreview = new CameraPreview(getApplicationContext(), mCamera);
                            mCameraView.removeAllViews();
                            mCameraView.addView(mCameraPreview);
                            mCurrentCameraId = 0;
                            break;
                    }
                    mUsp.WriteKeyValue("current_camera_id", mCurrentCameraId);
                }
                break;
        }

    }

    /**
     * An inner class, because the constructor calls the activity's updatePreviewSize, which needs
     * the window manager.
     */
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder mHolder;
        private Camera mCamera;

        public CameraPreview(Context context, Camera camera) {
            super(context);
            mCamera = camera;
            // Turns the preview by 90 degrees, which is also why updatePreviewSize swaps the
            // camera's width and height.
            mCamera.setDisplayOrientation(90);
            mHolder = getHolder();
            // The surface size is fixed before the callback is added, so the first surfaceChanged
            // already sees the final size.
            updatePreviewSize(camera,mHolder);
            mHolder.addCallback(this);
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        public void surfaceCreated(SurfaceHolder holder) {
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (IOException e) {
                Log.d("RemoteCamera", "Error setting camera preview: " + e.getMessage());
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // Any exception is ignored, including the one from a camera that onClick has already
            // released.
            try {
                mCamera.stopPreview();
                mCamera.release();
            }catch (Exception e){}
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // Nothing can be shown until the surface exists.
            if (mHolder.getSurface() == null) {
                return;
            }

            // The preview may not be running yet, so a failure to stop it is ignored before the
            // display is reattached.
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
            }
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (Exception e) {
                Log.d("RemoteCamera", "Error starting camera preview: " + e.getMessage());
            }
        }
    }

    /**
     * Camera preview sizes are landscape, and with the 90-degree turn the camera's height runs
     * across the screen. The surface height is therefore previewWidth × screenWidth /
     * previewHeight. For example, a 640×480 preview on a 1080-pixel-wide screen gives 640 × 1080 /
     * 480 = 1440.
     */
    private void updatePreviewSize(Camera camera,SurfaceHolder mHolder){
        int width;
        Camera.Parameters p = camera.getParameters();
        Camera.Size mPreviewSize = p.getPreviewSize();
        Log.d("RemoteCamera","camera width:"+mPreviewSize.width+"  height:"+mPreviewSize.height);
        Display dis = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        dis.getSize(point);
        width = point.x;
        Log.d("RemoteCamera","screen width:"+point.x+"  height:"+point.y);
        // Multiplying before dividing keeps the integer result exact wherever the division comes
        // out even; any remainder is cut off.
        int preview_Hight = mPreviewSize.width*width/mPreviewSize.height;
        Log.d("RemoteCamera","width:"+width+"  height:"+preview_Hight);
        mHolder.setFixedSize(width, preview_Hight);
    }
}
