/*
 * Runs the app's main screen: a side drawer menu, four tabs that swap sport, sleep, heart and
 * history fragments into one container, and a link to a bound UartService that talks to the
 * Bluetooth device. onCreate runs a fixed order: language, data managers and preferences, drawer
 * menu, main view, then receiver registration and service binding. Broadcasts from the service and
 * results from launched screens update the bind-status text and battery icon and refresh whichever
 * fragment is shown. Tab clicks, a delayed handler message and the health-goal result send the
 * BtSerializeation.syncTime() packet, but only while the service reports a connected device. The
 * public getters at the end hand the shared database managers and the service to other code
 * holding this activity.
 */
package com.zalrenix.fitland;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.zalrenix.fitland.adapters.MenuAdapter;
import com.zalrenix.fitland.adapters.MenuItem;
import com.zalrenix.fitland.db.DayMgr;
import com.zalrenix.fitland.db.HeartRateMgr;
import com.zalrenix.fitland.db.SleepMgr;
import com.zalrenix.fitland.db.UserSharedPerformence;
import com.zalrenix.fitland.fragments.HeartFragment;
import com.zalrenix.fitland.fragments.HistoryFragment;
import com.zalrenix.fitland.fragments.SleepFragment;
import com.zalrenix.fitland.fragments.SportFragment;
import com.zalrenix.fitland.service.BtSerializeation;
import com.zalrenix.fitland.service.UartService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.simonvt.menudrawer.MenuDrawer;

public class MainActivity extends FragmentActivity implements View.OnClickListener,
		HeartFragment.OnFragmentInteractionListener, HistoryFragment.OnFragmentInteractionListener,
		SleepFragment.OnFragmentInteractionListener, SportFragment.OnFragmentInteractionListener {
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult;
	 * ALARM_SETTING_ACTIVITY is never started with a result here, and its case does nothing.
	 */
	public final int ALARM_SETTING_ACTIVITY = 1;
	public final int USERINFO_SETTING_ACTIVITY = 2;
	public final int BT_CONNECTION_ACTIVITY = 3;
	public final int HEALTH_GOAL_ACTIVITY = 4;
	/**
	 * The three managers share one database handle: the sleep and heart-rate managers are built
	 * from mSportMgr.db, so mSportMgr must exist first.
	 */
	private DayMgr mSportMgr;
	private SleepMgr mSleepMgr;
	private HeartRateMgr mHeartRateMgr;
	private FragmentManager mFragmentManager;
	private TextView mHomeBtn, mSleepBtn, mHeartBtn, mHistoryBtn;
	private SportFragment mSportFragment;
	private SleepFragment mSleepFragment;
	private HeartFragment mHeartFragment;
	private HistoryFragment mHistoryFragment;
	/**
	 * Holds the fragment last placed in fragment_block; onResume and the sync-complete broadcast
	 * compare it by identity with the fragment fields to pick which one to refresh, and the
	 * history fragment is never refreshed that way.
	 */
	private Fragment mCurrentFragment;
	public MenuDrawer mDrawer;
	/**
	 * Becomes true only after services are discovered and TX notification is enabled, or from
	 * BtConnectActivity's result; the device-manage click reads it and forwards it as "bt_status".
	 */
	private boolean mBtConnectStatus = false;
	private TextView mDeviceBindStatus;
	private TextView mBatterInfo = null;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected, so every use checks it
	 * first.
	 */
	private UartService mService;
	/**
	 * Device address saved under "device_addr"; when present, the service connects to it as soon
	 * as it is bound.
	 */
	private String mConnectedDevice = null;
	private Toast mToast = null;
	/**
	 * Public so other code can request one sync-finished toast; the receiver clears it after
	 * showing the toast.
	 */
	public boolean mNeedToast = false;
	private Handler mHandler;
	private UserSharedPerformence mMainSUP = null;
	private UserSharedPerformence mDeviceUSP = null;
	/**
	 * Added as its own window in createFloatView and removed again in onDestroy.
	 */
	private LinearLayout mFloatLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the language is applied before any layout is inflated, initData runs
		// before initMenu because prepareMenuView reads mMainSUP, and service_init comes last so
		// the receiver and connection callbacks find views and managers ready.
		super.onCreate(savedInstanceState);
		Log.w("MainActivity", "onCreate");
		applyLanguage();
		initData();
		initMenu();
		initMainView();
		service_init();
	}

	/**
	 * Applies the language saved by the system settings screen ("zh_CN", "en_US" or "zh_TW") to
	 * the app's resources before any view is inflated. With none saved, the phone's language stays.
	 */
	private void applyLanguage() {
		String language = new UserSharedPerformence(this, "system_setting").getValue("language", null);
		if (language != null) {
			// For example "zh_CN" splits into "zh" and "CN", giving Locale("zh", "CN").
			String[] parts = language.split("_");
			Configuration config = getResources().getConfiguration();
			config.locale = new Locale(parts[0], parts[1]);
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
			// The application context is updated too, so strings fetched through
			// getApplicationContext(), such as the sync toast, also use the chosen language.
			getApplicationContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}
	}

	private void service_init() {

		// Registered through LocalBroadcastManager, so only broadcasts sent through the same
		// in-process manager arrive; this happens before binding, so it is in place before the
		// service can report anything.
		LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());

		Intent bindIntent = new Intent(this, UartService.class);
		// BIND_AUTO_CREATE starts the service if it is not running; the binder arrives later,
		// asynchronously, in mServiceConnection.
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Releases the overlay, the receiver and the binding that onCreate added.
		((WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE)).removeView(mFloatLayout);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
		unbindService(mServiceConnection);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Refreshes the visible fragment each time the activity returns to the front; nothing is
		// refreshed when the history tab is shown.
		super.onResume();
		if (mCurrentFragment == mSportFragment) {
			Log.w("MainActivity", "update sport fragment");
			mSportFragment.updateSportFragment();
		} else if (mCurrentFragment == mSleepFragment) {
			Log.w("MainActivity", "update sleep fragment");
			mSleepFragment.updateSleepFragment();
		} else if (mCurrentFragment == mHeartFragment) {
			Log.w("MainActivity", "update heart fragment");
			mHeartFragment.updataHeartFragment();
		}
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The cast holds only for the in-process LocalBinder that UartService returns.
			mService = ((UartService.LocalBinder) rawBinder).getService();
			Log.w("MainActivity", "onServiceConnected mService= " + mService);
			// Failing to initialize Bluetooth closes the activity.
			if (!mService.initialize()) {
				Log.e("MainActivity", "Unable to initialize Bluetooth");
				finish();
			}
			if (null != mConnectedDevice)
				mService.connect(mConnectedDevice);
			// The service gets the same managers, so whatever it stores lands in the database the
			// fragments read.
			mService.setDayMgr(mSportMgr, mSleepMgr, mHeartRateMgr);
			// Sends message 0 one second later; the handler then writes the time packet only if a
			// connection exists by then.
			mHandler.sendEmptyMessageDelayed(0, 1000);
		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	/**
	 * Reads the "level" from "bat_info" (75 when unset) and picks an icon by integer division: 75
	 * / 25 = 3 gives battery_lv3, 100 gives battery_lv4 and 24 gives battery_lv0.
	 */
	private void updateBatInfo() {
		UserSharedPerformence usp = new UserSharedPerformence(this, "bat_info");
		int level = usp.GetValue("level", 75);

		if (null != mBatterInfo) {
			// Clears the notice text so only the icon shows on the right.
			mBatterInfo.setText("");

			Drawable drawable = getResources().getDrawable(bat_lv_res[level / 25]);
			// setCompoundDrawables draws nothing for a drawable whose bounds were never set, so
			// the bounds are set to its minimum size first.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			mBatterInfo.setCompoundDrawables(null, null, drawable, null);
		}
	}

	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each handled action returns early; ACTION_DATA_AVAILABLE is deliberately ignored
			// here.
			String action = intent.getAction();
			Log.w("MainActivity", "onReceive:" + action);
			if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")) {
				return;
			}
			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) {
				// The bound status and battery icon appear only when enabling TX notification
				// succeeds; otherwise the screen keeps its current status.
				if (mService != null && mService.enableTXNotification()) {
					mDeviceBindStatus.setText(R.string.home_bond);
					mBtConnectStatus = true;
					updateBatInfo();
				}
				return;
			}

			if (action.equals("com.nordicsemi.nrfUART.UPDATE_BATTERY_INFO")) {
				updateBatInfo();
				return;
			}

			if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_SYNC_COMPLITED")) {
				if (mNeedToast) {
					// One Toast is created and then reused, so repeated syncs replace the text
					// rather than queueing new toasts.
					if (null == mToast) {
						mToast = Toast.makeText(getApplicationContext(), R.string.setting_sync_finish, Toast.LENGTH_SHORT);
					} else {
						mToast.setText(R.string.setting_sync_finish);
					}
					mToast.show();
					mNeedToast = false;
				}
				// After a sync, the shown fragment reloads from the database so new data appears.
				if (mCurrentFragment == mSportFragment) {
					Log.w("MainActivity", "update sport fragment");
					mSportFragment.updateSportFragment();
				} else if (mCurrentFragment == mSleepFragment) {
					Log.w("MainActivity", "update sleep fragment");
					mSleepFragment.updateSleepFragment();
				} else if (mCurrentFragment == mHeartFragment) {
					Log.w("MainActivity", "update heart fragment");
					mHeartFragment.updataHeartFragment();
				}
				return;
			}

			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
				// On disconnect, the status text returns to "not bound" and the battery icon is
				// replaced by the bind notice.
				mBtConnectStatus = false;
				mDeviceBindStatus.setText(R.string.home_not_bind);
				mBatterInfo.setText(R.string.menu_bind_notice);
				mBatterInfo.setCompoundDrawables(null, null, null, null);
			}
		}
	};

	/**
	 * Every action that onReceive compares against must be listed here or it never arrives.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_SYNC_COMPLITED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.nordicsemi.nrfUART.UPDATE_BATTERY_INFO");
		return intentFilter;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ALARM_SETTING_ACTIVITY:
			break;
		case USERINFO_SETTING_ACTIVITY: {
			int height, weight;
			if (data == null)
				break;
			// The result must carry a byte array "value" of at least 16 bytes; it is also the
			// packet written to the device below.
			byte[] ui_data = data.getExtras().getByteArray("value");
			// The & 0xff reads the byte as unsigned, so a stored byte of -76 becomes a height of
			// 180.
			height = ui_data[14] & 0xff;
			weight = ui_data[15] & 0xff;
			// Short-circuit order matters here: null check, then connection state, then the write.
			// The user-info screen has saved the values already; they are saved here again only
			// when the packet was actually handed to the device.
			if (mService != null && mService.getBlueToothStatus() == BluetoothProfile.STATE_CONNECTED && mService.writeRXCharacteristic(ui_data)) {
				UserSharedPerformence usp = new UserSharedPerformence(this, "user_info");
				usp.WriteKeyValue("weight", weight);
				usp.WriteKeyValue("height", height);
			}
			break;
		}
		case BT_CONNECTION_ACTIVITY:
			// A missing result or extra counts as disconnected.
			mBtConnectStatus = data != null && data.getExtras().getBoolean("connect_status", false);
			// A connected result shows the bound text and the current battery icon; anything else
			// shows the bind notice with no icon.
			if(mBtConnectStatus){
				mDeviceBindStatus.setText(R.string.home_bond);
				updateBatInfo();
			}
			else{
				mDeviceBindStatus.setText(R.string.home_not_bind);
				mBatterInfo.setText(R.string.menu_bind_notice);
				mBatterInfo.setCompoundDrawables(null, null, null, null);
			}
			break;

		case HEALTH_GOAL_ACTIVITY:
			// The health-goal result data is not read; returning from that screen only resends the
			// time packet when connected.
			if (mService != null && mService.getBlueToothStatus() == BluetoothProfile.STATE_CONNECTED) {
				mService.writeRXCharacteristic(BtSerializeation.syncTime());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Wires up the drawer's menu view; it needs mMainSUP from initData and runs after setMenuView
	 * so the menu views can be found.
	 */
	private void prepareMenuView() {
		View v = mDrawer.getMenuView();

		RelativeLayout connect = (RelativeLayout) v.findViewById(R.id.menu_device_manage);
		connect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.w("MainActivity", "connect device");
				// When not marked connected, the service is told to disconnect before the
				// connection screen opens.
				if (!mBtConnectStatus && mService != null) {
					mService.disconnect();
				}
				Intent intent = new Intent(MainActivity.this, BtConnectActivity.class);
				intent.putExtra("bt_status", mBtConnectStatus);
				startActivityForResult(intent, BT_CONNECTION_ACTIVITY);
			}
		});

		mDeviceBindStatus = (TextView) findViewById(R.id.device_status);
		mBatterInfo = (TextView) findViewById(R.id.menu_device_manage_connect);

		// The item order must match the case numbers in onItemClick: 0 user info, 1 health target,
		// 2 system settings, 3 device clock, 4 remote camera, 5 find device.
		List<Object> mMenuItems = new ArrayList<Object>();
		mMenuItems.add(new MenuItem(getString(R.string.menu_user_info), R.drawable.menu_user_info));
		mMenuItems.add(new MenuItem(getString(R.string.menu_health_target), R.drawable.menu_target));
		mMenuItems.add(new MenuItem(getString(R.string.menu_sys_setting), R.drawable.menu_sys_setting));
		mMenuItems.add(new MenuItem(getString(R.string.menu_device_clock), R.drawable.menu_device_clock));
		mMenuItems.add(new MenuItem(getString(R.string.menu_romote_camera), R.drawable.menu_camera));
		mMenuItems.add(new MenuItem(getString(R.string.menu_find_device), R.drawable.iconfont_fangdiu));
		ListView listView = (ListView) v.findViewById(R.id.menu_listview);
		listView.setAdapter(new MenuAdapter(this, mMenuItems));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent;
				switch (position) {
				case 0:
					Log.w("MainActivity", "start MyInfo Activity");
					intent = new Intent(MainActivity.this, UserInfoInfoActivity.class);
					// Only positions 0 and 1 are started for a result; positions 2 and 3 return
					// nothing to onActivityResult.
					startActivityForResult(intent, USERINFO_SETTING_ACTIVITY);
					break;
				case 1:
					Log.w("MainActivity", "start HealthGoal Activity");
					intent = new Intent(MainActivity.this, HealthGoal.class);
					startActivityForResult(intent, HEALTH_GOAL_ACTIVITY);
					break;
				case 2:
					Log.w("MainActivity", "start SystemSetting Activity");
					intent = new Intent(MainActivity.this, SystemSettingActivity.class);
					startActivity(intent);
					break;
				case 3:
					Log.w("MainActivity", "start alarm setting activity");
					intent = new Intent(MainActivity.this, AlarmActivity.class);
					startActivity(intent);
					break;
				case 4:
					// The remote camera screen opens only when the phone reports a camera;
					// otherwise a long toast is shown.
					if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
						intent = new Intent(MainActivity.this, RemoteCamera.class);
						startActivity(intent);
					} else {
						Toast.makeText(getApplicationContext(), "Your device didn't support camera", Toast.LENGTH_LONG).show();
					}
					break;
				case 5:
					// Without a connection, tapping "find device" does nothing.
					if (mService != null && mService.getBlueToothStatus() == BluetoothProfile.STATE_CONNECTED) {
						mService.writeRXCharacteristic(BtSerializeation.findDeviceInstra());
					}
				default:
					break;
				}
			}
		});

		final CheckBox mCheckBox;
		// The call-notice switch is stored as 1 or 0 under "notify_call" in "main_sup", defaulting
		// to 0 (off).
		int isChecked = mMainSUP.GetValue("notify_call", 0);

		RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.menu_view_phone_call);
		mCheckBox = (CheckBox) v.findViewById(R.id.menu_call_notice);
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				mMainSUP.WriteKeyValue("notify_call", (isChecked == true) ? 1 : 0);
			}
		});
		// The listener is attached first, so when the stored value is 1 this call fires it and
		// writes 1 back; a stored 0 leaves the unchecked box unchanged and writes nothing.
		mCheckBox.setChecked(isChecked == 1);

		TextView mNoticeCallText = (TextView) findViewById(R.id.menu_call_notice_text);
		mNoticeCallText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, PhoneCallNoticeActivity.class);
				startActivity(intent);
			}

		});

		CheckBox mMsgCb;
		// Same 1/0 scheme as the call notice, under "notify_msg".
		int isEnable = mMainSUP.GetValue("notify_msg", 0);
		mMsgCb = (CheckBox) v.findViewById(R.id.menu_msg_notice);
		mMsgCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mMainSUP.WriteKeyValue("notify_msg", (isChecked == true) ? 1 : 0);
			}
		});
		mMsgCb.setChecked((isEnable == 1));
		TextView moreNtf = (TextView) v.findViewById(R.id.menu_msg_notice_more_text);
		moreNtf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, NotificationActivity.class));
			}
		});
	}

	private void initMenu() {
		// With the OVERLAY type, the menu slides over the content rather than pushing it; the menu
		// view is set before prepareMenuView so its child views can be found.
		mDrawer = MenuDrawer.attach(this, MenuDrawer.Type.OVERLAY);
		mDrawer.setMenuView(R.layout.menu_view);
		prepareMenuView();
		// Tab buttons and fragment_block live in activity_main, which the drawer sets as content
		// here, before initMainView looks them up.
		mDrawer.setContentView(R.layout.activity_main);
		mDrawer.peekDrawer(0, 0);
	}

	/**
	 * Indexed by level / 25, so the five entries cover levels 0 to 124.
	 */
	private int[] bat_lv_res = { R.drawable.battery_lv0, R.drawable.battery_lv1, R.drawable.battery_lv2, R.drawable.battery_lv3,
			R.drawable.battery_lv4 };

	private void initData() {
		// ShareSDK is initialised with the application context, which outlives this activity.
		ShareSDK.initSDK(getApplicationContext());
		mSportMgr = new DayMgr(getApplicationContext());
		mSleepMgr = new SleepMgr(getApplicationContext(), mSportMgr.db);
		mHeartRateMgr = new HeartRateMgr(getApplicationContext(), mSportMgr.db);

		mMainSUP = new UserSharedPerformence(this, "main_sup");
		mDeviceUSP = new UserSharedPerformence(this, "device_mgr");
		// Null when no device was saved, which skips the auto-connect in onServiceConnected.
		mConnectedDevice = mDeviceUSP.getValue("device_addr", null);
		// Created on the main thread, so the handler uses the main looper and handleMessage runs
		// on the UI thread; only what == 0 does anything.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					if (mService != null && mService.getBlueToothStatus() == BluetoothProfile.STATE_CONNECTED)
						mService.writeRXCharacteristic(BtSerializeation.syncTime());
					break;

				default:
					break;
				}
				super.handleMessage(msg);
			}

		};

	}

	/**
	 * Adds float_layout as a separate window through the application's WindowManager, so it is not
	 * part of the activity's own window; onDestroy must remove it through the same service.
	 */
	private void createFloatView() {
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

		WindowManager mWindowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
		Log.i("MainActivity", "mWindowManager1--->" + getWindowManager());
		Log.i("MainActivity", "mWindowManager2--->" + getWindow().getWindowManager());
		Log.i("MainActivity", "mWindowManager3--->" + mWindowManager);
		// TYPE_PHONE places the view above ordinary app windows, top-left at 0,0 and sized to its
		// content.
		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		wmParams.format = PixelFormat.RGBA_8888;

		// Without focus, key events and input focus keep going to the activity beneath.
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		wmParams.x = 0;
		wmParams.y = 0;


		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		LayoutInflater inflater = getLayoutInflater();
		mFloatLayout = (LinearLayout) inflater.inflate(R.layout.float_layout, null);

		mWindowManager.addView(mFloatLayout, wmParams);

	}

	private void initMainView() {
		createFloatView();
		// This is the platform FragmentManager, matching the android.app.Fragment type of the
		// fragment fields.
		mFragmentManager = getFragmentManager();
		mHomeBtn = (TextView) findViewById(R.id.tab_tbn_home);
		mHomeBtn.setOnClickListener(this);
		mSleepBtn = (TextView) findViewById(R.id.tab_tbn_sleep);
		mSleepBtn.setOnClickListener(this);
		mHeartBtn = (TextView) findViewById(R.id.tab_tbn_heart);
		mHeartBtn.setOnClickListener(this);
		mHistoryBtn = (TextView) findViewById(R.id.tab_tbn_history);
		mHistoryBtn.setOnClickListener(this);
		// Each fragment is created once and reused, which keeps the identity checks against
		// mCurrentFragment valid.
		mSportFragment = SportFragment.newInstance(null, null);
		mSleepFragment = SleepFragment.newInstance(null, null);
		mHeartFragment = HeartFragment.newInstance(null, null);
		mHistoryFragment = HistoryFragment.newInstance(null, null);
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		// The sport tab is the start screen, so it is recorded as current before the transaction
		// commits.
		mCurrentFragment = mSportFragment;
		fragmentTransaction.replace(R.id.fragment_block, mSportFragment);
		fragmentTransaction.commit();
		resetBtn();
		Drawable drawable = getResources().getDrawable(R.drawable.tab_btn_sport_pressed);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		mHomeBtn.setCompoundDrawables(null, drawable, null, null);
		// Color.rgb(51, 153, 153) marks the selected tab; resetBtn paints the rest gray.
		mHomeBtn.setTextColor(Color.rgb(51, 153, 153));
	}

	private void resetBtn() {
		Drawable drawable = getResources().getDrawable(R.drawable.tab_btn_sport_normal);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		mHomeBtn.setCompoundDrawables(null, drawable, null, null);
		mHomeBtn.setTextColor(Color.GRAY);

		drawable = getResources().getDrawable(R.drawable.tab_btn_sleep_normal);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		mSleepBtn.setCompoundDrawables(null, drawable, null, null);
		mSleepBtn.setTextColor(Color.GRAY);

		drawable = getResources().getDrawable(R.drawable.tab_btn_heart_normal);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		mHeartBtn.setCompoundDrawables(null, drawable, null, null);
		mHeartBtn.setTextColor(Color.GRAY);

		drawable = getResources().getDrawable(R.drawable.tab_btn_history_normal);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		mHistoryBtn.setCompoundDrawables(null, drawable, null, null);
		mHistoryBtn.setTextColor(Color.GRAY);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back sends the task to the background instead of finishing, so the service binding,
			// receiver and overlay stay alive; with false, the task moves only when this activity
			// is its root.
			moveTaskToBack(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onClick(View view) {
		Drawable drawable;

		// Every tab is first reset to its normal icon and gray text, then the clicked one is
		// highlighted.
		resetBtn();
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		Fragment fragment = null;
		switch (view.getId()) {
		case R.id.tab_tbn_home:
			fragment = mSportFragment;
			drawable = getResources().getDrawable(R.drawable.tab_btn_sport_pressed);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			mHomeBtn.setCompoundDrawables(null, drawable, null, null);
			mHomeBtn.setTextColor(Color.rgb(51, 153, 153));
			break;
		case R.id.tab_tbn_sleep:
			fragment = mSleepFragment;
			drawable = getResources().getDrawable(R.drawable.tab_btn_sleep_pressed);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			mSleepBtn.setCompoundDrawables(null, drawable, null, null);
			mSleepBtn.setTextColor(Color.rgb(51, 153, 153));
			break;
		case R.id.tab_tbn_heart:
			fragment = mHeartFragment;
			drawable = getResources().getDrawable(R.drawable.tab_btn_heart_pressed);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			mHeartBtn.setCompoundDrawables(null, drawable, null, null);
			mHeartBtn.setTextColor(Color.rgb(51, 153, 153));
			break;
		case R.id.tab_tbn_history:
			fragment = mHistoryFragment;
			drawable = getResources().getDrawable(R.drawable.tab_btn_history_pressed);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			mHistoryBtn.setCompoundDrawables(null, drawable, null, null);
			mHistoryBtn.setTextColor(Color.rgb(51, 153, 153));
			break;
		default:
			break;
		}
		// Even a click on the tab already shown replaces the fragment again and resends the time
		// packet.
		mCurrentFragment = fragment;
		fragmentTransaction.replace(R.id.fragment_block, fragment);
		fragmentTransaction.commit();
		// Each tab switch also resends the time packet when a connection exists.
		if (mService != null && mService.getBlueToothStatus() == BluetoothProfile.STATE_CONNECTED) {
			mService.writeRXCharacteristic(BtSerializeation.syncTime());
		}
	}

	public SleepMgr getmSleepMgr() {
		return mSleepMgr;
	}

	public DayMgr getmSportMgr() {
		return mSportMgr;
	}

	public HeartRateMgr getmHeartRateMgr() {
		return mHeartRateMgr;
	}

	/**
	 * Returns null before the service is bound and after it disconnects.
	 */
	public UartService getService() {
		return mService;
	}
}
