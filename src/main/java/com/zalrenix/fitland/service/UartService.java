/*
 * Runs as a foreground Android service that holds a Bluetooth LE GATT link to a wearable band,
 * rebuilds the band's framed notifications into whole packets, and decodes battery, step, sleep
 * and heart-rate records into the day, sleep and heart-rate managers. It also writes phone events
 * (incoming call, SMS, clock sync) back to the band. onCreate starts the foreground notification,
 * builds mHandler and registers the call, tick and SMS receivers; initialize and
 * tryToConnectDevice then open a connection, whose callback discovers services and posts
 * BT_CONNECT_SETNOTIFICATION to the handler given by setBtConnectActivityHandler. Each TX
 * notification goes through processRcvData, then checkData where a checksum applies, then
 * parseRcvData, which needs setDayMgr to have been called. mBluetoothGatt, mBluetoothDeviceAddress
 * and mConnectionState are shared by the GATT callback thread and the main-thread handler and
 * receivers.
 */
package com.zalrenix.fitland.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalrenix.fitland.BtConnectActivity;
import com.zalrenix.fitland.MainActivity;
import com.zalrenix.fitland.R;
import com.zalrenix.fitland.db.DayData;
import com.zalrenix.fitland.db.DayMgr;
import com.zalrenix.fitland.db.HeartRateData;
import com.zalrenix.fitland.db.HeartRateMgr;
import com.zalrenix.fitland.db.NightData;
import com.zalrenix.fitland.db.NightDataDetail;
import com.zalrenix.fitland.db.SleepMgr;
import com.zalrenix.fitland.db.UserSharedPerformence;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

/**
 * Clients bind through LocalBinder and call connect, disconnect, enableTXNotification and
 * writeRXCharacteristic directly on this instance.
 */
public class UartService extends Service {
	private final static String TAG = UartService.class.getSimpleName();

	/**
	 * Standard Bluetooth assigned numbers: 0x1804 is the Tx Power service and 0x2A07 its Tx Power
	 * Level characteristic.
	 */
	public final static UUID TX_POWER_UUID = UUID
			.fromString("00001804-0000-1000-8000-00805f9b34fb");
	public final static UUID TX_POWER_LEVEL_UUID = UUID
			.fromString("00002a07-0000-1000-8000-00805f9b34fb");

	/**
	 * Standard assigned numbers for the Firmware Revision String characteristic (0x2A26) inside
	 * the Device Information service (0x180A).
	 */
	public final static UUID FIRMWARE_REVISON_UUID = UUID
			.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	public final static UUID DIS_UUID = UUID
			.fromString("0000180a-0000-1000-8000-00805f9b34fb");

	/**
	 * The Client Characteristic Configuration descriptor; enableTXNotification writes
	 * ENABLE_NOTIFICATION_VALUE to it so the band starts sending TX notifications.
	 */
	public final static UUID CCCD = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Vendor UUIDs on the Bluetooth base UUID: the service holds both characteristics,
	 * RX_CHAR_UUID is the one writeRXCharacteristic writes and TX_CHAR_UUID the one whose
	 * notifications reach onCharacteristicChanged.
	 */
	public final static UUID RX_SERVICE_UUID = UUID
			.fromString("00000001-0000-1000-8000-00805f9b34fb");
	public final static UUID RX_CHAR_UUID = UUID
			.fromString("00000002-0000-1000-8000-00805f9b34fb");
	public final static UUID TX_CHAR_UUID = UUID
			.fromString("00000003-0000-1000-8000-00805f9b34fb");

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Holds a BluetoothProfile state constant; the initial 0 equals STATE_DISCONNECTED. connect
	 * sets CONNECTING, the GATT callback sets CONNECTED or DISCONNECTED, and the TIME_TICK clock
	 * sync writes only while it is CONNECTED.
	 */
	private int mConnectionState = 0;

	/**
	 * Read on every disconnect: while false and an address is known, the callback schedules a
	 * reconnect three seconds later, so a caller that wants to stay disconnected must set it to
	 * true before calling disconnect.
	 */
	public boolean mDisconnectByUser = false;
	/**
	 * Remaining vibration pulses; parseRcvData sets it to 5 and each handler message 2 spends one.
	 */
	private int mViberTimes = 0;

	private BluetoothGattCallback mGattCallback = null;
	private Handler mBtConnectActivityHandler = null;

	/**
	 * Reassembly buffer for one frame of at most 100 bytes; mNullBuffer stays zero and is copied
	 * over it to wipe the previous frame when a new header arrives.
	 */
	private byte[] mBtRecData = new byte[100];
	private byte[] mNullBuffer = new byte[100];
	/**
	 * 0 while waiting for a chunk that starts with 0xAB, 1 while continuation chunks are appended
	 * at received_content_length until length_to_receive falls to zero or below; isDataReady is
	 * cleared on each call and set only by the chunk that completes a frame.
	 */
	private int mRcvDataState = 0;
	private int received_content_length = 0;
	private int length_to_receive = 0;
	private boolean isDataReady = false;

	private DayMgr mDayMgr = null;
	public SleepMgr mSleepMgr = null;
	private HeartRateMgr mHeartRateMgr;
	private Handler mHandler = null;
	private BroadcastReceiver mCallReceiver = null;
	private BroadcastReceiver mMsgReceiver = null;
	private PhoneStateListener mPhoneListener = null;
	int timePast = 0;

	private final IBinder mBinder = new LocalBinder();

	/**
	 * A fresh callback is built on every connect call; its handlers run on a Binder thread, not
	 * the main thread, and write this service's shared fields.
	 */
	private BluetoothGattCallback createGattCallback() {
		return new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status,
					int newState) {
				String intentAction;
				// Service discovery starts only after the connected broadcast;
				// onServicesDiscovered continues the setup.
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					intentAction = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
					mConnectionState = BluetoothProfile.STATE_CONNECTED;
					broadcastUpdate(intentAction);
					gatt.discoverServices();
					Log.w(TAG, "Connected to GATT server.");
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					intentAction = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
					mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
					Log.w(TAG, "Disconnected from GATT server.");
					broadcastUpdate(intentAction);
					// close() below nulls mBluetoothDeviceAddress, so the address is saved first
					// and restored afterwards; the delayed handler message then finds it and calls
					// connect with a new BluetoothGatt. If the user asked for the disconnect or no
					// address is known, the link is only closed.
					if ((!mDisconnectByUser) && (mBluetoothDeviceAddress != null)) {
						Log.e(TAG, "auto reconnect");
						String addr = mBluetoothDeviceAddress;
						gatt.close();
						close();
						mBluetoothDeviceAddress = addr;
						mHandler.sendEmptyMessageDelayed(268505088, 3 * 1000);
					} else {
						gatt.close();
						close();
					}
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				// On success posts BT_CONNECT_SETNOTIFICATION to the handler given by
				// setBtConnectActivityHandler, when one is set, and broadcasts
				// services-discovered; on failure it only logs.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					Log.w(TAG, "mBluetoothGatt = " + mBluetoothGatt);
					Message msg = new Message();
					msg.what = BtConnectActivity.BT_CONNECT_SETNOTIFICATION;
					if (mBtConnectActivityHandler != null) {
						mBtConnectActivityHandler.sendMessage(msg);
					}

					broadcastUpdate("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
				} else {
					Log.w(TAG, "onServicesDiscovered received: " + status);
				}
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic) {
				// A notification may hold only part of a frame; processRcvData appends it and sets
				// isDataReady only when the frame is complete, so parsing waits for the last
				// chunk.
				byte btData[] = characteristic.getValue();
				processRcvData(btData);
				if (isDataReady) {
					Log.d(TAG, "rcv a completed data");
					// Sport, sleep and heart rate packets carry a checksum
					if (mBtRecData[10] == 2
							|| mBtRecData[10] == 3
							|| mBtRecData[10] == 5) {
						// Byte 10 is the record type that parseRcvData switches on; a checked
						// frame that fails the checksum is dropped without any broadcast, and
						// other types are parsed unchecked.
						if (checkData(mBtRecData)) {
							parseRcvData(mBtRecData);
						}
					} else {
						parseRcvData(mBtRecData);
					}

				}
			}
		};
	}

	/**
	 * Byte 4 holds the expected value and byte 3 the length; the checked span starts at byte 13
	 * and covers byte 3 minus 5 bytes, folded through getCheckNum from 0. Example: byte 3 = 9
	 * covers bytes 13 to 16. A span past the buffer returns false; a length under 5 gives an empty
	 * span, so the result is whether byte 4 is 0.
	 */
	public boolean checkData(byte[] data) {
		byte crc = 0, checkNum;
		checkNum = data[4];
		int offsetfirst = 13;
		int dataLen = data[3] & 0xff;
		dataLen -= 5;
		if (offsetfirst + dataLen > data.length) {
			return false;
		}
		for (int i = offsetfirst; i < offsetfirst + dataLen; i++) {
			crc = getCheckNum(data[i], crc);
		}
		Log.e(TAG, "length:" + dataLen);
		Log.e(TAG, "checkNum:" + checkNum);
		Log.e(TAG, "crc:" + crc);
		return checkNum == crc;
	}

	/**
	 * One byte step of an MSB-first CRC-8 with polynomial 0x97 and no final XOR: the byte is XORed
	 * in, then eight times the register shifts left and XORs the polynomial when bit 7 was set.
	 * Example: data 0x01 with crc 0 reaches 0x80 after seven rounds and the eighth gives 0x97. The
	 * bit-7 test works on the sign-extended int, and the compound shift narrows back to a byte.
	 */
	static byte getCheckNum(byte data, byte crc) {
		byte POLY = (byte) 0x97;
		crc ^= data;
		for (int i = 0; i < 8; i++) {
			if ((crc & 0x80) != 0)
				crc = (byte) ((byte) (crc << 1) ^ POLY);
			else
				crc <<= 1;
		}
		return crc;
	}

	/**
	 * A header chunk starts with 0xAB and byte 3 gives the payload length; the full frame is that
	 * plus 8 bytes. Example: a 20-byte header chunk with byte 3 = 30 expects 38 bytes, leaves 18
	 * outstanding and switches to state 1, and an 18-byte chunk then completes the frame. In state
	 * 0 a chunk without 0xAB is ignored.
	 */
	private void processRcvData(byte[] btData) {
		isDataReady = false;
		if (btData == null || btData.length == 0)
			return;
		switch (mRcvDataState) {
		case 0:
			if (btData[0] == (byte) 0xAB) {
				if (btData.length > mBtRecData.length) {
					isDataReady = false;
					break;
				}
				received_content_length = 0;
				// Zeroing the whole buffer first keeps bytes from an earlier, longer frame out of
				// the checksum span and the parsed fields.
				System.arraycopy(mNullBuffer, 0, mBtRecData,
						received_content_length, 100);
				System.arraycopy(btData, 0, mBtRecData,
						received_content_length, btData.length);
				received_content_length += btData.length;
				length_to_receive = btData[3] + 8;
				length_to_receive -= btData.length;
				// A frame that fits in one chunk is ready at once and the state stays 0.
				if (length_to_receive <= 0) {
					mRcvDataState = 0;
					received_content_length = 0;
					isDataReady = true;
				} else {
					mRcvDataState = 1;
					isDataReady = false;
				}
			}
			break;
		case 1:
			// A continuation that would overrun the 100-byte buffer abandons the frame and returns
			// to waiting for a header; the bytes already collected are not used.
			if (btData.length > mBtRecData.length - received_content_length) {
				mRcvDataState = 0;
				received_content_length = 0;
				isDataReady = false;
				break;
			}
			System.arraycopy(btData, 0, mBtRecData, received_content_length,
					btData.length);
			received_content_length += btData.length;
			length_to_receive -= btData.length;
			// received_content_length is left as is here; the next header chunk resets it to 0.
			if (length_to_receive <= 0) {
				mRcvDataState = 0;
				isDataReady = true;
			} else {
				isDataReady = false;
			}
			break;
		}
	}

	/**
	 * Handles only frames with the 0xAB header and byte 8 equal to 3; byte 10 picks the record
	 * type and each payload starts at byte 13. Other frames and unknown type values do nothing.
	 */
	private void parseRcvData(byte[] data) {
		if (data[0] == (byte) 0xAB
				&& data[8] == 3) {
			Log.w(TAG, "parseRcvData data[0]=" + data[0] + "  data[8]"
					+ data[8] + "  data[10]="
					+ data[10]);
			switch (data[10]) {
			case 1: {
				// Byte 13 read unsigned (0 to 255) is stored under "level" in the bat_info
				// preferences before the broadcast, so listeners can read it when notified.
				int batLevel = data[13] & 0xff;
				Log.w(TAG, "update battery info:" + batLevel);
				UserSharedPerformence batUSP = new UserSharedPerformence(this,
						"bat_info");
				batUSP.WriteKeyValue("level", batLevel);

				broadcastUpdate("com.nordicsemi.nrfUART.UPDATE_BATTERY_INFO");
				break;
			}
			case 2: {
				UserSharedPerformence myInfoSharedPerformence = new UserSharedPerformence(
						getApplicationContext(), "user_info");
				String gender = myInfoSharedPerformence.getValue(
						"gender", "male");
				Boolean isMan = gender.equals("female") ? false : true;

				int height = myInfoSharedPerformence.GetValue(
						"height",
						170);
				int weight = myInfoSharedPerformence.GetValue(
						"weight",
						65);

				myInfoSharedPerformence = new UserSharedPerformence(
						getApplicationContext(), "health_goal");
				int targetStep = myInfoSharedPerformence.GetValue(
						"recommend_steps",
						10000);
				String sport_data = "";
				int year, mon, day;
				// Bits 6..1 of byte 13 give the year after 2000, bit 0 of byte 13 with bits 7..5
				// of byte 14 the month, and bits 4..0 of byte 14 the day. Example: bytes 0x30 and
				// 0x4F give year 24, month 2, day 15, written below as "2024-02-15". The sleep and
				// heart-rate cases decode the date the same way.
				year = (data[13] & 0x7E) >> 1;
				mon = ((data[13] & 0x01) << 3)
						| ((data[14] & 0xE0) >> 5);
				day = (data[14] & 0x1F);
				// Activity time is 11 bits: byte 15 supplies the high eight and bits 7..5 of byte
				// 16 the low three; bits 4..0 of byte 16 give the number of step entries, 0 to 31.
				long activi_time = ((long) (data[15] & 0xFF) << 3)
						| ((long) (data[16] & 0xE0) >> 5);
				long sport_item_count = (data[16] & 0x1F);

				long step = 0;
				int sport_data_pos = 17;
				int currentSteps = 0;
				// Each entry is a big-endian 16-bit step count from byte 17 on; the counts are
				// summed and joined with colons, so entries 120, 0 and 340 give detail "120:0:340"
				// and 460 steps.
				for (int i = 0; i < sport_item_count; i++) {
					step = (((long) data[sport_data_pos] & 0xFF) << 8)
							| ((long) data[sport_data_pos + 1] & 0xFF);
					sport_data += step;
					sport_data_pos += 2;

					currentSteps += step;
					if (i < sport_item_count - 1) {
						sport_data += ":";
					}
				}

				DayData dayData = new DayData();
				String tmpMon, tmpDay;
				if (mon < 10) {
					tmpMon = "0" + mon;
				} else {
					tmpMon = "" + mon;
				}

				if (day < 10) {
					tmpDay = "0" + day;
				} else {
					tmpDay = "" + day;
				}

				String date = "20" + year + "-" + tmpMon + "-" + tmpDay;
				dayData.date = date;
				dayData.id = (new Random( 1000)).nextInt();
				dayData.duration = activi_time;
				dayData.currentStep = currentSteps;
				dayData.target = targetStep;
				dayData.detail = sport_data;
				// Derived from the stored height and weight, falling back to 170 and 65. Example:
				// height 170 and 10000 steps give distance 170*32*10000*1e-7 = 5.44, and weight 65
				// gives calories 65*1.036*170*0.32*10000*1e-5, about 366.3. degree is an integer
				// percent of the target, so 7500 of 10000 steps gives 75.
				dayData.distance = (float) (height * 32 * currentSteps * 0.0000001);
				dayData.calories = (float) (weight * 1.036 * height * 0.32 * currentSteps * 0.00001);
				dayData.degree = 100 * currentSteps / targetStep;
				// The date string is the key: a date already stored goes through updataItem, a new
				// one through insertItem.
				if (mDayMgr.queryItem(date) == null) {
					mDayMgr.insertItem(dayData);
				} else {
					mDayMgr.updataItem(dayData);
				}
				broadcastUpdate("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");

				break;
			}
			case 3: {
				Log.w(TAG, "process sleep data");
				UserSharedPerformence usp = new UserSharedPerformence(
						getApplicationContext(), "health_goal");
				// Sleep target from the health_goal preferences, 480 when unset.
				long targetSleepTime = usp.GetValue(
						"recommend_sleep_time", 480);
				long offset = 0;

				int year, mon, day;
				year = (data[13] & 0x7E) >> 1;
				mon = ((data[13] & 0x01) << 3)
						| ((data[14] & 0xE0) >> 5);
				day = (data[14] & 0x1F);
				// Byte 15 gives the number of two-byte sleep entries that start at byte 16.
				int sleep_count_item = data[15];
				String tmpMon, tmpDay;
				if (mon < 10) {
					tmpMon = "0" + mon;
				} else {
					tmpMon = "" + mon;
				}

				if (day < 10) {
					tmpDay = "0" + day;
				} else {
					tmpDay = "" + day;
				}

				String date = "20" + year + "-" + tmpMon + "-" + tmpDay;
				NightData nightData = new NightData();
				int sleep_start_hour = 0, sleep_start_min = 0, sleep_end_hour = 0, sleep_end_min = 0;
				offset = 0;
				int pos = 16;
				int wake_times = 0, wake = 0, light = 0, deep = 0, asleep = 0;
				// The second bound stops before an entry would run past the buffer. Each entry
				// packs the hour in bits 7..3 of its first byte, the minute across bits 2..0 of
				// the first and 7..5 of the second, and the type in bits 3..0 of the second; type
				// 1 sets the start time and type 5 the stop time.
				for (int i = 0; i < sleep_count_item
						&& i * 2 + pos + 1 < data.length; i++) {
					NightDataDetail detail = new NightDataDetail();
					int start_hour = (data[i * 2 + pos] & 0xF8) >> 3;
					int start_min = ((data[i * 2 + pos] & 0x07) << 3)
							| ((data[i * 2 + pos + 1] & 0xE0) >> 5);
					int sleep_type = data[i * 2 + pos + 1] & 0xF;
					if (sleep_type == 1) {
						sleep_start_hour = start_hour;
						sleep_start_min = start_min;
					} else if (sleep_type == 5) {
						sleep_end_hour = start_hour;
						sleep_end_min = start_min;
					}

					// Each entry's time closes the previous entry's segment: its duration is the
					// difference, with 24 hours added when the hour goes backwards past midnight.
					// Example: previous 23:30, this one 01:15 gives (1 + 24 - 23) * 60 + (15 - 30)
					// = 105 minutes. offset accumulates these, so each detail carries minutes
					// since the first entry and the sum becomes currentSleepTime.
					if (nightData.detail.size() > 0) {
						NightDataDetail tmp = nightData.detail
								.get(i - 1);
						int sleep_time = 0;
						if (start_hour - tmp.getHour() < 0) {
							sleep_time = start_hour + 24 - tmp.getHour();
						} else {
							sleep_time = start_hour - tmp.getHour();
						}
						sleep_time = sleep_time * 60
								+ (start_min - tmp.getMin());
						tmp.setDuration(sleep_time);
						offset += sleep_time;
						// A segment is counted by the previous entry's type: type 1 adds to wake
						// while asleep holds the latest such segment, 2 adds to light, 3 to deep,
						// and 4 adds to wake and counts one waking; any other type adds only to
						// the total.
						switch (tmp.getSleepType()) {
						case 1:
							asleep = sleep_time;
							wake += sleep_time;
							break;
						case 2:
							light += sleep_time;
							break;
						case 3:
							deep += sleep_time;
							break;
						case 4:
							wake += sleep_time;
							wake_times += 1;
							break;
						}
					}
					detail.setId(i);
					detail.setHour(start_hour);
					detail.setMin(start_min);
					detail.setSleepType(sleep_type);
					detail.setOffset(offset);
					nightData.addDetails(detail);
				}
				nightData.date = date;
				nightData.target = targetSleepTime;
				nightData.currentSleepTime = offset;
				String sHour, sMin;
				// Start and stop are written as zero-padded HH:MM; without a type 1 or type 5
				// entry they stay 00:00.
				if (sleep_start_hour < 10) {
					sHour = "0" + sleep_start_hour;
				} else {
					sHour = "" + sleep_start_hour;
				}

				if (sleep_start_min < 10) {
					sMin = "0" + sleep_start_min;
				} else {
					sMin = "" + sleep_start_min;
				}

				nightData.start = "" + sHour + ":" + sMin;

				if (sleep_end_hour < 10) {
					sHour = "0" + sleep_end_hour;
				} else {
					sHour = "" + sleep_end_hour;
				}

				if (sleep_end_min < 10) {
					sMin = "0" + sleep_end_min;
				} else {
					sMin = "" + sleep_end_min;
				}

				nightData.stop = "" + sHour + ":" + sMin;
				nightData.deep = deep;
				nightData.asleep = asleep;
				nightData.light = light;
				nightData.wake = wake;
				nightData.wake_times = wake_times;

				// Same date-keyed update-or-insert as the step record.
				if (mSleepMgr.queryItem(date) != null) {
					mSleepMgr.updataItem(nightData);
				} else {
					mSleepMgr.insertItem(nightData);
				}

				broadcastUpdate("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");

				break;
			}
			// Type 4 carries no payload; it only signals the end of a sync.
			case 4:
				broadcastUpdate("com.nordicsemi.nrfUART.ACTION_DATA_SYNC_COMPLITED");
				break;
			case 5: {
				Log.w(TAG, "process heart bit data");
				String heart_data = "";
				int year, mon, day;
				year = (data[13] & 0x7E) >> 1;
				mon = ((data[13] & 0x01) << 3)
						| ((data[14] & 0xE0) >> 5);
				day = (data[14] & 0x1F);
				// The reading count is bits 4..0 of byte 16, and the readings are one unsigned
				// byte each from byte 17 on.
				long heartrate_item_count = (data[16] & 0x1F);

				String tmpMon, tmpDay;
				if (mon < 10) {
					tmpMon = "0" + mon;
				} else {
					tmpMon = "" + mon;
				}

				if (day < 10) {
					tmpDay = "0" + day;
				} else {
					tmpDay = "" + day;
				}

				String date = "20" + year + "-" + tmpMon + "-" + tmpDay;

				long heartrate = 0;
				// max is the largest reading; min takes the first reading and then the smallest
				// nonzero one; avr divides the sum by the number of nonzero readings, zeros adding
				// nothing. Example: 0, 70, 80 give max 80, min 70 and avr 150 / 2 = 75. All zeros
				// leave avr 0.
				long maxHeartRate = 0, minHeartRate = 0, avrHeartRate = 0;
				int heart_rate_data_pos = 17;
				int i = 0;
				int total_item = 0;
				for (i = 0; i < heartrate_item_count; i++) {
					heartrate = ((long) data[heart_rate_data_pos + i] & 0xFF);
					heart_data += heartrate;

					if (i < heartrate_item_count - 1) {
						heart_data += ":";
					}

					if (maxHeartRate < heartrate) {
						maxHeartRate = heartrate;
					}

					if (minHeartRate == 0) {
						minHeartRate = heartrate;
					}

					if ((minHeartRate > heartrate) && (heartrate != 0)) {
						minHeartRate = heartrate;
					}

					avrHeartRate += heartrate;
					if (heartrate != 0x00) {
						total_item += 1;
					}
				}

				HeartRateData heartData = new HeartRateData();
				heartData.date = date;
				heartData.detail = heart_data;
				heartData.max = maxHeartRate;
				heartData.min = minHeartRate;
				Log.d(TAG, "heart data:" + heart_data);
				if (total_item != 0) {
					heartData.avr = avrHeartRate / total_item;
				} else {
					heartData.avr = 0;
				}

				if (mHeartRateMgr.queryItem(date) != null) {
					mHeartRateMgr.updataItem(heartData);
				} else {
					mHeartRateMgr.insertItem(heartData);
				}
				break;
			}
			case 6:
				broadcastUpdate("com.nordicsemi.nrfUART.ACTION_TAKE_PHOTO");
				Log.w(TAG, "take photo....");
				break;
			case 7:
				// Starts five vibration pulses through handler message 2.
				mViberTimes = 5;
				mHandler.sendEmptyMessage(2);
				break;
			}
		}
	}

	/**
	 * Sends a local broadcast with no extras, so only receivers registered with
	 * LocalBroadcastManager in this process see it, and the action name is the whole message.
	 */
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void setBtConnectActivityHandler(Handler btConnectActivityHandler) {
		mBtConnectActivityHandler = btConnectActivityHandler;
	}

	/**
	 * Must run before record frames arrive: parseRcvData uses the three managers without a null
	 * check.
	 */
	public void setDayMgr(DayMgr mDayMgr, SleepMgr sleepMgr, HeartRateMgr heartMgr) {
		this.mDayMgr = mDayMgr;
		this.mSleepMgr = sleepMgr;
		this.mHeartRateMgr = heartMgr;
	}

	/**
	 * Resolves a number to a contact display name through PhoneLookup; returns null when the query
	 * yields no cursor or no match, and closes the cursor before returning.
	 */
	private String getContactName(Context context, String phoneNumber) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Cursor cursor = cr.query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
				null, null, null);
		if (cursor == null) {
			return null;
		}
		String contactName = null;
		if (cursor.moveToFirst()) {
			contactName = cursor
					.getString(cursor
							.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return contactName;
	}

	/**
	 * Keeps the service in the foreground under notification id 1, whose tap opens MainActivity;
	 * the periodic handler message reposts it every second.
	 */
	private void startForgeGround() {
		Notification notification = new Notification(R.drawable.device_manager_icon,
				"Fitland", System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(this, "Fitland",
				getText(R.string.fitland_background), pendingIntent);
		startForeground(1, notification);
	}

	/**
	 * Unregistering both receivers, stopping the call-state listener and dropping every queued
	 * handler message keeps reconnects, vibrations, periodic posts and call notices from running
	 * after the service is gone.
	 */
	@Override
	public void onDestroy() {
		Log.w(TAG, "onDestroy");
		unregisterReceiver(mCallReceiver);
		unregisterReceiver(mMsgReceiver);
		if (mPhoneListener != null) {
			((TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE)).listen(mPhoneListener,
					PhoneStateListener.LISTEN_NONE);
		}
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY makes the system recreate the service after it is killed, and onCreate then
		// reconnects to the saved address.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		Log.w(TAG, "onCreate");
		startForgeGround();

		// Runs on the main thread. 268505088 reconnects to mBluetoothDeviceAddress if still set;
		// 268505089 reposts itself every second, re-registering with NotificationsListenerService
		// and reposting the foreground notification; 1 sends an incoming-call notice with the
		// contact name, or the bare number when none matches; 2 vibrates 600 ms and reposts itself
		// after 400 ms while mViberTimes stays positive, so a count of 5 gives five pulses.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 268505088:
					if (mBluetoothDeviceAddress != null) {
						connect(mBluetoothDeviceAddress);
					}
					break;
				case 268505089:
					NotificationsListenerService.setUartService(UartService.this);
					mHandler.sendEmptyMessageDelayed(
							268505089, 1000);
					startForgeGround();
					break;
				case 1:
					String pn = msg.getData().getString("pn");
					String name = getContactName(getApplicationContext(), pn);
					if (name == null) {
						name = pn;
					}
					writeRXCharacteristic(BtSerializeation.notifyIncommingCall(name));
					break;
				case 2:
					if (mViberTimes-- > 0) {
						Vibrator vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
						vib.vibrate(600);
						mHandler.sendEmptyMessageDelayed(
								2, 400);
					}
					break;
				}
			}
		};
		// The handler must exist before these run, since the receivers and the reconnect path post
		// to it; initialize comes before tryToConnectDevice because connect needs
		// mBluetoothAdapter.
		initMsgNotification();
		initIncommingCallReceiver();
		NotificationsListenerService.setUartService(UartService.this);
		mHandler.sendEmptyMessageDelayed(268505089,
				1000);
		initialize();
		tryToConnectDevice();
	}

	/**
	 * Reconnects to the address stored under device_addr in the device_mgr preferences; with none
	 * stored, nothing connects until a client calls connect.
	 */
	private void tryToConnectDevice() {
		UserSharedPerformence userSP = new UserSharedPerformence(this,
				"device_mgr");
		String connectedDevice = userSP.getValue(
				"device_addr", null);
		if (connectedDevice != null) {
			connect(connectedDevice);
		}
	}

	/**
	 * One receiver handles three actions: PHONE_STATE swaps in a new call-state listener,
	 * TIME_TICK (once a minute) writes a time sync, and DATA_SMS_RECEIVED only logs.
	 */
	private void initIncommingCallReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.PHONE_STATE");
		intentFilter.addAction("android.intent.action.DATA_SMS_RECEIVED");
		intentFilter.addAction("android.intent.action.TIME_TICK");

		mCallReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
					TelephonyManager tm = (TelephonyManager) context
							.getSystemService(Service.TELEPHONY_SERVICE);

					// Only the listener of the latest PHONE_STATE broadcast stays registered.
					if (mPhoneListener != null) {
						tm.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
					}
					mPhoneListener = new PhoneStateListener() {
						public void onCallStateChanged(int state,
								String incomingNumber) {
							super.onCallStateChanged(state, incomingNumber);
							Log.w(TAG, "initIncommingCallReceiver onReceive state:"
									+ state);
							// notify_call in the main_sup preferences switches call notices: 0
							// disables them, and the default 1 enables them.
							int notify_delay = 1;
							UserSharedPerformence usp = new UserSharedPerformence(
									getApplicationContext(),
									"main_sup");
							notify_delay = usp.GetValue(
									"notify_call",
									1);
							switch (state) {
							case TelephonyManager.CALL_STATE_IDLE: // 没有通话状态
								// A call that stops ringing within the chosen delay is never
								// reported, because its pending message is removed here.
								mHandler.removeMessages(1);
								break;

							case TelephonyManager.CALL_STATE_OFFHOOK: // 接通电话状态
								break;

							case TelephonyManager.CALL_STATE_RINGING: // 电话响起
								if (notify_delay != 0) {
									Message msg = new Message();
									msg.what = 1;
									Bundle b = new Bundle();
									b.putString("pn", incomingNumber);
									msg.setData(b);
									// The delay chosen on the call-notice screen, 3 to 15 s. A ring
									// reaches the listener already registered and the one its
									// PHONE_STATE broadcast registers: only the last notice is kept.
									mHandler.removeMessages(1);
									mHandler.sendMessageDelayed(msg, usp.GetValue("phone_call_notify_delay", 3) * 1000);
								}
								break;
							}
						}
					};
					tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
				} else if (intent.getAction().equals("android.intent.action.TIME_TICK")) {
					Log.w(TAG, "time changed");
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd-HH-mm-ss");
					Date date = new Date(System.currentTimeMillis());// 时间（毫秒形式）
					String date1 = format.format(date);
					// Splitting yyyy-MM-dd-HH-mm-ss on '-' gives six fields, index 4 being the
					// minutes.
					String[] dates = date1.split("-");

					// Sync the device clock on every tick except at minute 00
					if ((dates == null) || (dates.length != 6) || !dates[4].equals("00")) {
						if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
							writeRXCharacteristic(BtSerializeation.syncTime());
						}
					}

				} else if (intent.getAction().equals(
						"android.intent.action.DATA_SMS_RECEIVED")) {
					Log.w(TAG, "rcv msg");
				}
			}
		};
		registerReceiver(mCallReceiver, intentFilter);
	}

	/**
	 * Catches SMS_RECEIVED at priority 1000; when notify_msg in main_sup is nonzero (default 1)
	 * the band gets the notice from BtSerializeation.nofifyMessage, which takes no data from the
	 * intent.
	 */
	private void initMsgNotification() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		intentFilter.setPriority(1000);
		mMsgReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int notify_msg = 1;
				Log.w(TAG, "on rcv msg");
				UserSharedPerformence usp = new UserSharedPerformence(
						getApplicationContext(), "main_sup");
				notify_msg = usp.GetValue("notify_msg",
						1);
				if (notify_msg != 0)
					writeRXCharacteristic(BtSerializeation.nofifyMessage());
			}
		};
		registerReceiver(mMsgReceiver, intentFilter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Unbinding closes the GATT link and clears the saved address, so no automatic reconnect
	 * follows.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	public class LocalBinder extends Binder {
		public UartService getService() {
			return UartService.this;
		}
	}

	/**
	 * The while loop only serves as a block to break out of: it runs once, caches the manager, and
	 * returns true once an adapter is obtained, false if either lookup fails.
	 */
	public boolean initialize() {
		while (true) {
			if (mBluetoothManager == null) {
				mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				if (mBluetoothManager == null) {
					Log.e(TAG, "Unable to initialize BluetoothManager.");
					break;
				}

			}

			mBluetoothAdapter = mBluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) {
				Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
				break;
			}

			return true;
		}

		return false;
	}

	/**
	 * Returns true as soon as the connection request is issued; the outcome arrives later in
	 * onConnectionStateChange. autoConnect is false, so this is a direct attempt, and the saved
	 * address is the one the automatic reconnect reuses.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}

		Log.w(TAG, "Trying to create a new connection.");

		mBluetoothGatt = device.connectGatt(this, false, createGattCallback());

		mBluetoothDeviceAddress = address;
		mConnectionState = BluetoothProfile.STATE_CONNECTING;

		return true;
	}

	/**
	 * Only requests the disconnect; the callback then closes the link and, unless
	 * mDisconnectByUser is true, schedules a reconnect.
	 */
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}

		mBluetoothGatt.disconnect();
	}

	/**
	 * Clearing the address stops any automatic reconnect. The BluetoothGatt is closed here too, so
	 * that onUnbind leaves no connection open; when the connection callback has closed it already,
	 * the second close does nothing.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			Log.w(TAG, "mBluetoothGatt closed");
			mBluetoothDeviceAddress = null;
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Needs services already discovered. Both steps are required: setCharacteristicNotification
	 * makes the local stack deliver TX changes to onCharacteristicChanged, and the CCCD write asks
	 * the band to send them. Returns whether the descriptor write was started, not its outcome.
	 */
	public boolean enableTXNotification() {
		// A local copy: a dropped link clears mBluetoothGatt on the callback thread meanwhile.
		BluetoothGatt gatt = mBluetoothGatt;
		if (gatt == null)
			return false;

		BluetoothGattService RxService = gatt.getService(RX_SERVICE_UUID);
		if (RxService == null) {
			showMessage("Rx service not found!");
			broadcastUpdate("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
			return false;
		}

		BluetoothGattCharacteristic TxChar = RxService
				.getCharacteristic(TX_CHAR_UUID);
		if (TxChar == null) {
			showMessage("Tx charateristic not found!");
			broadcastUpdate("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
			return false;
		}
		gatt.setCharacteristicNotification(TxChar, true);

		BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		return gatt.writeDescriptor(descriptor);

	}

	/**
	 * Needs service discovery done: the RX service and characteristic are looked up on every call,
	 * and a missing one broadcasts DEVICE_DOES_NOT_SUPPORT_UART and returns false.
	 */
	public boolean writeRXCharacteristic(byte[] value) {
		boolean status = false;
		// A local copy: a dropped link clears mBluetoothGatt on the callback thread meanwhile.
		BluetoothGatt gatt = mBluetoothGatt;
		if (gatt == null) {
			Log.w(TAG, "mBluetoothGatt == null");
			return false;
		}

		BluetoothGattService RxService = gatt.getService(RX_SERVICE_UUID);
		showMessage("mBluetoothGatt null" + gatt);

		if (RxService == null) {
			showMessage("Rx service not found!");
			broadcastUpdate("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
			return false;
		}
		BluetoothGattCharacteristic RxChar = RxService
				.getCharacteristic(RX_CHAR_UUID);

		if (RxChar == null) {
			showMessage("Rx charateristic not found!");
			broadcastUpdate("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
			return false;
		}

		// Data goes out in 20-byte chunks, the payload of the default ATT MTU: 45 bytes are sent
		// as 20, 20 and 5, exactly 20 bytes as one write, an empty array as one empty write. The
		// returned status reflects only the last chunk.
		int length = value.length;
		int copy_size = 0;

		// Send the data in packets of at most 20 bytes
		while (length > 20) {
			byte[] val = new byte[20];
			for (int i = 0; i < 20; i++) {
				val[i] = value[i + copy_size];
			}
			RxChar.setValue(val);
			status = gatt.writeCharacteristic(RxChar);
			copy_size += 20;
			length -= 20;
			// Blocks the calling thread 40 ms between chunks so the previous write can finish
			// before the next is issued.
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		byte[] val = new byte[length];
		for (int i = 0; i < length; i++) {
			val[i] = value[i + copy_size];
		}

		RxChar.setValue(val);
		status = gatt.writeCharacteristic(RxChar);

		Log.w(TAG, "bt send data status:" + status);

		return status;

	}

	private void showMessage(String msg) {
		Log.w(TAG, msg);
	}

	/**
	 * Returns the last BluetoothProfile state recorded by connect or the GATT callback.
	 */
	public int getBlueToothStatus() {
		return mConnectionState;
	}

}
