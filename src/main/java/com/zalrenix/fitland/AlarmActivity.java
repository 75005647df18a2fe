/*
 * Lets the user edit two alarms, each held as an hour, a minute and a repeat byte, and saves them
 * to a preferences store and to the Bluetooth service. onCreate opens the store, starts binding to
 * UartService and wires the back and save buttons. initAlarm1 and initAlarm2 then load each alarm
 * into its fields and attach listeners. The switch, day and time-picker listeners change only
 * those fields and the labels. Nothing is stored or sent until saveAlarm runs, which is the only
 * place the fields, the store and the bound service meet.
 */
package com.zalrenix.fitland;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalrenix.fitland.db.UserSharedPerformence;
import com.zalrenix.fitland.service.BtSerializeation;
import com.zalrenix.fitland.service.UartService;

public class AlarmActivity extends Activity {

	private  String TAG = "AlarmActivity";
	private Context mContext = null;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; saveAlarm reads it, and
	 * every one of these runs on the main thread.
	 */
	private UartService mService = null;
	private ImageView mBacktoMenu = null;
	private CheckBox mCheckBox = null;
	private RelativeLayout mAlarm1Time = null;
	private Button mSaveButton = null;
	/**
	 * Holds the keys alarm1_time, alarm1_repeat, alarm2_time and alarm2_repeat. Times are stored
	 * as an unpadded "hour:minute" string and repeat bytes as an int.
	 */
	private UserSharedPerformence mAlartUSP = null;
	// bits 0-6: repeat on Monday..Sunday, bit 7: alarm switched on
	private int mRepeat1 = 0;
	/**
	 * Same bit layout as mRepeat1, for the second alarm.
	 */
	private int mRepeat2 = 0;
	/**
	 * The 24-hour picker sets hours in 0-23 and minutes in 0-59; values loaded from the store are
	 * used as parsed, without a range check.
	 */
	private int mHour1 = 0;
	private int mMin1 = 0;
	private int mHour2 = 0;
	private int mMin2 = 0;
	private CheckBox mCheckBox2 = null;
	private RelativeLayout mAlarm2Time = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);
		
		// Kept so the anonymous listeners can hand the activity to TimePickerDialog.
		mContext = this;
		mAlartUSP = new UserSharedPerformence(mContext,"alarm_setting");
		
		// Binding only starts here. A save pressed before the connection arrives stores the alarms
		// but does not send them.
		service_init();
		
		mBacktoMenu = (ImageView)findViewById(R.id.menu_back_btn);
		mBacktoMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaves without saveAlarm, so edits held only in the fields are dropped.
				finish();
			}
		});
		
		Button mAlarmSave = (Button)findViewById(R.id.alarm_save);
		mAlarmSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				saveAlarm();
				finish();
			}
		});
		
		mSaveButton = (Button)findViewById(R.id.alarm_save);
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveAlarm();
				finish();
			}
		});

		
		// These fill the hour, minute and repeat fields from the store. No click can run before
		// onCreate returns, so saveAlarm always starts from loaded values.
		initAlarm1();
		initAlarm2();
		
	}
	
	/**
	 * Stores both alarms, and sends them together only while mService is bound and
	 * getBlueToothStatus() returns BluetoothProfile.STATE_CONNECTED.
	 */
	private void saveAlarm() {
		// Written without padding: hour 7 and minute 5 give "7:5", which initAlarm1 splits back
		// into 7 and 5.
		mAlartUSP.WriteKeyValue("alarm1_time", mHour1+":"+mMin1);
		mAlartUSP.WriteKeyValue("alarm1_repeat", mRepeat1);
		
		mAlartUSP.WriteKeyValue("alarm2_time", mHour2+":"+mMin2);
		mAlartUSP.WriteKeyValue("alarm2_repeat", mRepeat2);
		if(mService!=null) {
			if(mService.getBlueToothStatus() == BluetoothProfile.STATE_CONNECTED){
				// Each repeat byte carries its enable bit too. With Monday and Wednesday chosen
				// and the switch on, the value sent is 1 + 4 + 128 = 133.
				mService.writeRXCharacteristic(BtSerializeation.setAlarm(0, mHour1, mMin1, mRepeat1, 1, mHour2, mMin2, mRepeat2));
			}
		}
	}
	
	private void initAlarm1() {
		// With no stored value the default "0:0" loads the alarm as 00:00.
		StringBuffer alarm_time = new StringBuffer(mAlartUSP.getValue("alarm1_time", "0:0"));
		String[] sp = alarm_time.toString().split(":");
		// sp[1] is first read here, so a stored value with no colon throws
		// ArrayIndexOutOfBoundsException in this log call. A part that is not a number throws
		// NumberFormatException in parseInt.
		Log.w(TAG,"init alarm alarm_time:"+alarm_time+" sp[0]:"+sp[0]+" sp[1]:"+sp[1]);
		
		mHour1 = Integer.parseInt(sp[0]);
		mMin1 = Integer.parseInt(sp[1]);
		StringBuffer time = new StringBuffer();
		// Pads single digits for display, so 7 and 5 show as "07:05" while the store keeps "7:5".
		if(mHour1<10) {
			time.append("0"+mHour1);
		} else {
			time.append(""+mHour1);
		}
		time.append(":");
		if(mMin1<10) {
			time.append("0"+mMin1);
		} else {
			time.append(""+mMin1);
		}
		
		TextView alarm_1_time_text = (TextView)findViewById(R.id.alarm1_time);
		alarm_1_time_text.setText(time.toString());
		
		// A missing key gives 0: no days chosen and the switch off.
		mRepeat1 = mAlartUSP.GetValue("alarm1_repeat", 0);
		
		mCheckBox = (CheckBox)findViewById(R.id.alarm1_switch);
		// Only bit 7 changes, so the day bits survive toggling the switch.
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					mRepeat1 |= (1<<7);
				} else {
					mRepeat1 &= ~(1<<7);
				}
			}
		});
		
		// The listener is already attached, so setChecked(true) calls it and sets bit 7 again,
		// which changes nothing. When the bit is clear the checkbox keeps its layout state.
		if((mRepeat1 & (1<<7)) != 0x00) {
			mCheckBox.setChecked(true);
		}
		
		
		mAlarm1Time = (RelativeLayout)findViewById(R.id.alarm1_time_select);
		mAlarm1Time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Log.w(TAG,"mAlarm1Time onClick");
				// The dialog opens at the current field values, and the final true selects the
				// 24-hour view.
				TimePickerDialog mTimeDialog = new TimePickerDialog(
						mContext,
						new TimePickerDialog.OnTimeSetListener() {
							
							@Override
							public void onTimeSet(TimePicker arg0, int hour, int min) {
								// Only the fields and the label change here; the store is written
								// later by saveAlarm.
								mHour1 = hour;
								mMin1 = min;
								StringBuffer string_time = new StringBuffer();
								if(hour<10){
									string_time.append("0"+hour);
								} else {
									string_time.append(""+hour);
								}
								
								string_time.append(":");
								
								if(min<10) {
									string_time.append("0"+min);
								}else {
									string_time.append(""+min);
								}
								
								TextView tv_alarm1_time = (TextView)findViewById(R.id.alarm1_time);
								tv_alarm1_time.setText(string_time.toString());
							}
						},
						mHour1,
						mMin1,
						true
				);
				mTimeDialog.show();
			}
		});
		
		TextView mMon = (TextView)findViewById(R.id.alarm1_mon);
		// The "on" background is applied only when the bit is set; otherwise the layout's own
		// background stays.
		if((mRepeat1 & (1<<0)) != 0x00) {
			mMon.setBackgroundResource(R.drawable.ota_upgrade_btn);
		}
		
		mMon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips bit 0 and swaps the background to match. For example, 0x81 (Monday,
				// switched on) becomes 0x80.
				if((mRepeat1 & (1<<0)) != 0x00) {
					mRepeat1 &= ~(1<<0);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn_off);
				} else {
					mRepeat1 |= (1<<0);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn);
				}
			}
		});
		
		TextView mTue = (TextView)findViewById(R.id.alarm1_tue);
		if((mRepeat1 & (1<<1)) != 0x00) {
			mTue.setBackgroundResource(R.drawable.ota_upgrade_btn);
		}
		mTue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if((mRepeat1 & (1<<1)) != 0x00) {
					mRepeat1 &= ~(1<<1);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn_off);
				} else {
					mRepeat1 |= (1<<1);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn);
				}
			}
		});
		
		TextView mWen = (TextView)findViewById(R.id.alarm1_wen);
		if((mRepeat1 & (1<<2)) != 0x00) {
			mWen.setBackgroundResource(R.drawable.ota_upgrade_btn);
		}
		mWen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if((mRepeat1 & (1<<2)) != 0x00) {
					mRepeat1 &= ~(1<<2);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn_off);
				} else {
					mRepeat1 |= (1<<2);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn);
				}
			}
		});
		
		TextView mThu = (TextView)findViewById(R.id.alarm1_thu);
		if((mRepeat1 & (1<<3)) != 0x00) {
			mThu.setBackgroundResource(R.drawable.ota_upgrade_btn);
		}
		mThu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if((mRepeat1 & (1<<3)) != 0x00) {
					mRepeat1 &= ~(1<<3);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn_off);
				} else {
					mRepeat1 |= (1<<3);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn);
				}
			}
		});
		
		TextView mFri = (TextView)findViewById(R.id.alarm1_fri);
		if((mRepeat1 & (1<<4)) != 0x00) {
			mFri.setBackgroundResource(R.drawable.ota_upgrade_btn);
		}
		mFri.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if((mRepeat1 & (1<<4)) != 0x00) {
					mRepeat1 &= ~(1<<4);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn_off);
				} else {
					mRepeat1 |= (1<<4);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn);
				}
			}
		});
		
		TextView mSat = (TextView)findViewById(R.id.alarm1_sat);
		if((mRepeat1 & (1<<5)) != 0x00) {
			mSat.setBackgroundResource(R.drawable.ota_upgrade_btn);
		}
		mSat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if((mRepeat1 & (1<<5)) != 0x00) {
					mRepeat1 &= ~(1<<5);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn_off);
				} else {
					mRepeat1 |= (1<<5);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn);
				}
			}
		});
		
		// Sunday uses bit 6, the highest day bit, which leaves bit 7 to the switch.
		TextView mSun = (TextView)findViewById(R.id.alarm1_sun);
		if((mRepeat1 & (1<<6)) != 0x00) {
			mSun.setBackgroundResource(R.drawable.ota_upgrade_btn);
		}
		mSun.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if((mRepeat1 & (1<<6)) != 0x00) {
					mRepeat1 &= ~(1<<6);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn_off);
				} else {
					mRepeat1 |= (1<<6);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn);
				}
			}
		});
	}
	
	
	private void initAlarm2() {
		// Mirrors initAlarm1 for the second alarm with the same parsing rules. With no log line
		// before parsing, a value with no colon throws at sp[1] in the minute parse.
		StringBuffer alarm_time = new StringBuffer(mAlartUSP.getValue("alarm2_time", "0:0"));
		String[] sp = alarm_time.toString().split(":");
		
		mHour2 = Integer.parseInt(sp[0]);
		mMin2 = Integer.parseInt(sp[1]);
		StringBuffer time = new StringBuffer();
		if(mHour2<10) {
			time.append("0"+mHour2);
		} else {
			time.append(""+mHour2);
		}
		time.append(":");
		if(mMin2<10) {
			time.append("0"+mMin2);
		} else {
			time.append(""+mMin2);
		}
		
		TextView alarm_2_time_text = (TextView)findViewById(R.id.alarm2_time);
		alarm_2_time_text.setText(time.toString());
		
		// Missing key gives 0, so all days are off and the switch is off.
		mRepeat2 = mAlartUSP.GetValue("alarm2_repeat", 0);
		
		mCheckBox2 = (CheckBox)findViewById(R.id.alarm2_switch);
		// As for alarm 1, only the enable bit of mRepeat2 is touched.
		mCheckBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					mRepeat2 |= (1<<7);
				} else {
					mRepeat2 &= ~(1<<7);
				}
			}
		});
		
		if((mRepeat2 & (1<<7)) != 0x00) {
			mCheckBox2.setChecked(true);
		}
		
		
		mAlarm2Time = (RelativeLayout)findViewById(R.id.alarm2_time_select);
		mAlarm2Time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Log.w(TAG,"mAlarm1Time onClick");
				// Opens at mHour2 and mMin2 in 24-hour view; the choice goes only to the fields
				// and the alarm2 label.
				TimePickerDialog mTimeDialog = new TimePickerDialog(
						mContext,
						new TimePickerDialog.OnTimeSetListener() {
							
							@Override
							public void onTimeSet(TimePicker arg0, int hour, int min) {
								mHour2 = hour;
								mMin2 = min;
								StringBuffer string_time = new StringBuffer();
								if(hour<10){
									string_time.append("0"+hour);
								} else {
									string_time.append(""+hour);
								}
								
								string_time.append(":");
								
								if(min<10) {
									string_time.append("0"+min);
								}else {
									string_time.append(""+min);
								}
								
								TextView tv_alarm2_time = (TextView)findViewById(R.id.alarm2_time);
								tv_alarm2_time.setText(string_time.toString());
							}
						},
						mHour2,
						mMin2,
						true
				);
				mTimeDialog.show();
			}
		});
		
		TextView mMon = (TextView)findViewById(R.id.alarm2_mon);
		if((mRepeat2 & (1<<0)) != 0x00) {
			mMon.setBackgroundResource(R.drawable.ota_upgrade_btn);
		}
		
		mMon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same toggle as alarm 1, applied to mRepeat2: bit 0 for Monday through bit 6 for
				// Sunday.
				if((mRepeat2 & (1<<0)) != 0x00) {
					mRepeat2 &= ~(1<<0);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn_off);
				} else {
					mRepeat2 |= (1<<0);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn);
				}
			}
		});
		
		TextView mTue = (TextView)findViewById(R.id.alarm2_tue);
		if((mRepeat2 & (1<<1)) != 0x00) {
			mTue.setBackgroundResource(R.drawable.ota_upgrade_btn);
		}
		mTue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if((mRepeat2 & (1<<1)) != 0x00) {
					mRepeat2 &= ~(1<<1);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn_off);
				} else {
					mRepeat2 |= (1<<1);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn);
				}
			}
		});
		
		TextView mWen = (TextView)findViewById(R.id.alarm2_wen);
		if((mRepeat2 & (1<<2)) != 0x00) {
			mWen.setBackgroundResource(R.drawable.ota_upgrade_btn);
		}
		mWen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if((mRepeat2 & (1<<2)) != 0x00) {
					mRepeat2 &= ~(1<<2);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn_off);
				} else {
					mRepeat2 |= (1<<2);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn);
				}
			}
		});
		
		TextView mThu = (TextView)findViewById(R.id.alarm2_thu);
		if((mRepeat2 & (1<<3)) != 0x00) {
			mThu.setBackgroundResource(R.drawable.ota_upgrade_btn);
		}
		mThu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if((mRepeat2 & (1<<3)) != 0x00) {
					mRepeat2 &= ~(1<<3);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn_off);
				} else {
					mRepeat2 |= (1<<3);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn);
				}
			}
		});
		
		TextView mFri = (TextView)findViewById(R.id.alarm2_fri);
		if((mRepeat2 & (1<<4)) != 0x00) {
			mFri.setBackgroundResource(R.drawable.ota_upgrade_btn);
		}
		mFri.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if((mRepeat2 & (1<<4)) != 0x00) {
					mRepeat2 &= ~(1<<4);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn_off);
				} else {
					mRepeat2 |= (1<<4);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn);
				}
			}
		});
		
		TextView mSat = (TextView)findViewById(R.id.alarm2_sat);
		if((mRepeat2 & (1<<5)) != 0x00) {
			mSat.setBackgroundResource(R.drawable.ota_upgrade_btn);
		}
		mSat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if((mRepeat2 & (1<<5)) != 0x00) {
					mRepeat2 &= ~(1<<5);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn_off);
				} else {
					mRepeat2 |= (1<<5);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn);
				}
			}
		});
		
		TextView mSun = (TextView)findViewById(R.id.alarm2_sun);
		if((mRepeat2 & (1<<6)) != 0x00) {
			mSun.setBackgroundResource(R.drawable.ota_upgrade_btn);
		}
		mSun.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if((mRepeat2 & (1<<6)) != 0x00) {
					mRepeat2 &= ~(1<<6);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn_off);
				} else {
					mRepeat2 |= (1<<6);
					v.setBackgroundResource(R.drawable.ota_upgrade_btn);
				}
			}
		});
	}
	
	private Intent mIntent = null;
	/**
	 * Binding is asynchronous. mService stays null until onServiceConnected runs, and saveAlarm
	 * only stores the alarms before that.
	 */
	private void service_init() {
		// An explicit intent aimed at UartService; BIND_AUTO_CREATE creates the service if it is
		// not already running.
		Intent bindIntent = new Intent(this, UartService.class);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private  final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The cast holds only for the LocalBinder that UartService returns, so the binder must
			// come from the same process.
			mService = ((UartService.LocalBinder)rawBinder).getService();
			Log.w(TAG, "onServiceConnected mService= " + mService);
			// When Bluetooth setup fails the activity closes, and any unsaved edits are lost.
			if (!mService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
		}
        public void onServiceDisconnected(ComponentName classname) {
        		// Clearing mService makes saveAlarm skip sending after the service goes away.
        		mService = null;
        }
    };

	@Override
	protected void onDestroy() {
		// Pairs with the bindService in service_init. A normal unbind does not call
		// onServiceDisconnected, so mService is not cleared here.
		unbindService(mServiceConnection);
		super.onDestroy();
	}
}
