/*
 * Forwards notifications from a fixed set of messaging app packages to a Bluetooth device as
 * single numeric codes, through a UartService held in a static field. Each app is gated by its own
 * flag in the "ntf_usp" preference store. Forwarding only happens after setUartService has
 * supplied the service and while it reports a connected state. The static helpers check whether
 * this app is an enabled notification listener and open the settings screen where the user grants
 * that access.
 */
package com.zalrenix.fitland.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import com.zalrenix.fitland.db.UserSharedPerformence;

@TargetApi(18)
public class NotificationsListenerService extends NotificationListenerService {

	/**
	 * Shared across instances; stays null until setUartService runs, and every branch checks it,
	 * so notifications are dropped silently while it is null or disconnected.
	 */
	public static UartService mService = null;
	private UserSharedPerformence mNtfUsp;
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.w("NLS", "onBind");
		return super.onBind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		Log.w("NLS", "onCreate");
		// Only starts UartService without binding to it, so mService still depends on
		// setUartService.
		Intent ble_intent = new Intent(this, UartService.class);
		startService(ble_intent);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.w("NLS", "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		Log.w("NLS", "onLowMem");
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.w("NLS", "onTaskRemoved");
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		// send notification to ble

		mNtfUsp = new UserSharedPerformence(this, "ntf_usp");
	
		// A flag defaults to 0, meaning off until set to 1. Branches are exclusive and checked in
		// order; the groups send codes 1, 2, 3, 4 and 0.
		if((sbn.getPackageName().equals("com.skype.raider") || sbn.getPackageName().equals("com.skype.rover")) && mNtfUsp.GetValue("skype", 0) == 1){
			if (mService != null && mService.getBlueToothStatus() == BluetoothProfile.STATE_CONNECTED) {
				mService.writeRXCharacteristic(BtSerializeation.sendNotification(1));
			}
		}else if(sbn.getPackageName().equals("com.whatsapp") && mNtfUsp.GetValue("whatsapp", 0) == 1){
			if (mService != null && mService.getBlueToothStatus() == BluetoothProfile.STATE_CONNECTED){
				
				// skip ongoing call notifications
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !(Notification.CATEGORY_CALL.equals(sbn.getNotification().category) && sbn.getNotification().flags == 98)){
					mService.writeRXCharacteristic(BtSerializeation.sendNotification(2));
				}
				
			}
		}else if(sbn.getPackageName().equals("com.facebook.orca")  && mNtfUsp.GetValue("facebook", 0) == 1){
			if (mService != null && mService.getBlueToothStatus() == BluetoothProfile.STATE_CONNECTED)
				mService.writeRXCharacteristic(BtSerializeation.sendNotification(3));
		}else if((sbn.getPackageName().equals("com.tencent.mm") || sbn.getPackageName().equals("com.weipin1.mm")||sbn.getPackageName().equals("com.weipin2.mm")) && mNtfUsp.GetValue("wechat", 0) == 1 ){
			if (mService != null && mService.getBlueToothStatus() == BluetoothProfile.STATE_CONNECTED){
				Log.w("NLS", "notify wechat");
				mService.writeRXCharacteristic(BtSerializeation.sendNotification(4));
			}
		}else if(sbn.getPackageName().equals("com.tencent.mobileqq") && mNtfUsp.GetValue("qq", 0) == 1){
			if (mService != null && mService.getBlueToothStatus() == BluetoothProfile.STATE_CONNECTED)
				mService.writeRXCharacteristic(BtSerializeation.sendNotification(0));
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}

	public static boolean isEnabled(Context context) {

		String pkgName = context.getPackageName();
		// The setting holds colon-separated flattened component names; a null or empty value
		// yields false.
		final String flat = Settings.Secure.getString(
				context.getContentResolver(), "enabled_notification_listeners");
		Log.w("NLS", "get setting content:" + flat);
		if (!TextUtils.isEmpty(flat)) {
			final String[] cns = flat.split(":");
			for (int i = 0; i < cns.length; i++) {
				final ComponentName cn = ComponentName.unflattenFromString(cns[i]);
				// Matches on package only, so any listener component of this app counts;
				// unparseable entries give null and are skipped.
				if (cn != null && TextUtils.equals(pkgName, cn.getPackageName())) {
					return true;
				}
			}
		}
		return false;
	}

	public static void openNotificationAccess(Context context) {
		// Below API 22 the same action string is given as a literal.
		String ACTION_NOTIFICATION_LISTENER_SETTINGS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
				: "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

		context.startActivity(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS));
	}

	public static void setUartService(UartService uartService) {
		mService = uartService;
	}
}
