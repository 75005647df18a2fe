/*
 * Lets the user set a daily step goal and a sleep goal with two seek bars, writing each change
 * straight to the "health_goal" preferences. On destroy, the step goal is also sent to the device
 * through the bound UartService, if that service has connected by then. Tapping either suggestion
 * text twice within 1.5 s resets the matching bar to a fixed value. Both texts share one flag and
 * one timer thread to detect the double tap. Sleep is stored in minutes, and the sleep bar's
 * progress is that value less 360.
 */
package com.zalrenix.fitland;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.zalrenix.fitland.db.UserSharedPerformence;
import com.zalrenix.fitland.service.BtSerializeation;
import com.zalrenix.fitland.service.UartService;

public class HealthGoal extends Activity {
    private static final String TAG = "HealthGoal";
    
    private ImageView mBacktoMenu = null;
    private TextView mRunTargetText = null;
    private TextView mSleepTargetText = null;
    /**
     * Static, so it is replaced by each onCreate and holds the most recently created instance's
     * preferences.
     */
    public static UserSharedPerformence mHealthGoalSharedperfermance = null;
    private SeekBar mRunTargetAdjust = null;
    private SeekBar mSleepTargetAdjust = null;
    private TextView mRecommandSleep;
    private TextView mRecommandSport;
    
    private UartService mService = null;
    /**
     * Written only by the step listener, which the startup setProgress also triggers when it
     * changes the bar; onDestroy sends this value.
     */
    private int mTargetStep = 0;
    
    /**
     * True means the next tap on a suggestion text is a first tap; false means a second tap within
     * the window triggers the reset.
     */
    private volatile boolean mWaitDoubleClick = true;
    /** The wait thread of the latest first tap. An older one must not re-arm the flag. */
    private volatile Thread mWaitThread = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_goal);
        
        mHealthGoalSharedperfermance = new UserSharedPerformence(this, "health_goal");
        
        mBacktoMenu = (ImageView)findViewById(R.id.menu_back_btn);
        mBacktoMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.w(TAG, "back to menu");
                finish();
            }
        });
        
        service_init();
        
        // Defaults to 10000 steps when nothing has been saved yet.
        int recommendStep = mHealthGoalSharedperfermance.GetValue("recommend_steps", 10000);
        mRunTargetText = (TextView)findViewById(R.id.health_goal_step);
        mRunTargetAdjust = (SeekBar)findViewById(R.id.step_recommand_seekbar);
        mRunTargetAdjust.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                mTargetStep = progress;
                mRunTargetText.setText("" + mTargetStep);
                // Saved on every change, including the restore at startup, so no separate save
                // step is needed.
                mHealthGoalSharedperfermance.WriteKeyValue("recommend_steps", mTargetStep);
            }
        });
        mRunTargetAdjust.setProgress(recommendStep);
        
        // Defaults to 480 minutes, which is 8 hours.
        int recommendSleepTime = mHealthGoalSharedperfermance.GetValue("recommend_sleep_time", 480);
        mSleepTargetText = (TextView)findViewById(R.id.health_goal_sleep);
        mSleepTargetAdjust = (SeekBar)findViewById(R.id.sleep_recommand_seekbar);
        mSleepTargetAdjust.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                Log.w(TAG, "recommend sleep time:" + progress);
                // The seek bar starts at 6 hours (360 minutes)
                int sleep_time = progress + 360;
                mSleepTargetText.setText(sleep_time/60 + 
                        getResources().getString(R.string.target_hour) +
                        sleep_time%60 + getResources().getString(R.string.target_min));
                
                mHealthGoalSharedperfermance.WriteKeyValue("recommend_sleep_time", sleep_time);
            }
        });
        // Inverse of the listener's offset: a stored 480 sets progress to 120.
        mSleepTargetAdjust.setProgress(recommendSleepTime - 360);
        
        // A second tap within 1.5 s resets the goal to the recommended value
        mRecommandSleep = (TextView)findViewById(R.id.suggestion_sleep_text);
        mRecommandSleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A first tap clears the flag and starts a 1.5 s timer thread; a tap while the
                // flag is false counts as the second tap, re-arms the flag and resets the goal.
                if (mWaitDoubleClick) {
                    mWaitDoubleClick = false;
                    Thread waitThread = new Thread() {
                        public void run() {
                            try {
                                // The background thread waits 1.5 s and then re-arms the flag. The
                                // flag is written both from here and from the UI thread, so only
                                // the latest first tap's thread re-arms it.
                                Thread.sleep(1500);
                                if (mWaitThread == this && !mWaitDoubleClick) {
                                    mWaitDoubleClick = true;
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // Assigned before start, so the new thread's check matches itself and any
                    // older timer thread's check fails.
                    mWaitThread = waitThread;
                    waitThread.start();
                } else {
                    mWaitDoubleClick = true;
                    // Progress 120 is 480 minutes, shown as 8 hours 0 minutes, the same as the
                    // default.
                    mSleepTargetAdjust.setProgress(120);
                }
            }
        });
        
        mRecommandSport = (TextView)findViewById(R.id.suggestion_sports_text);
        // Shares mWaitDoubleClick and mWaitThread with the sleep text, so a first tap on either
        // text arms the double tap for both.
        mRecommandSport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWaitDoubleClick) {
                    mWaitDoubleClick = false;
                    Thread waitThread = new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(1500);
                                if (mWaitThread == this && !mWaitDoubleClick) {
                                    mWaitDoubleClick = true;
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    mWaitThread = waitThread;
                    waitThread.start();
                } else {
                    mWaitDoubleClick = true;
                    // Resets the step goal to 10000, the same as the default, and the listener
                    // saves it.
                    mRunTargetAdjust.setProgress(10000);
                }
            }
        });
    }    
    
    private void service_init() {
        Intent bindIntent = new Intent(this, UartService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
  }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((UartService.LocalBinder) rawBinder).getService();
            if (!mService.initialize()) {
                 Log.e(TAG, "Unable to initialize Bluetooth");
                 finish();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mService != null) {
            // The step goal reaches the device only if the service connection has arrived; the
            // sleep goal stays in the preferences only.
            mService.writeRXCharacteristic(BtSerializeation.setTargetStep(mTargetStep));
            setResult(RESULT_OK);
        }
        unbindService(mServiceConnection);
    }
}
