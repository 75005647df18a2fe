/*
 * Runs a Bluetooth LE link to a wearable band as an Android service. It opens a GATT connection,
 * turns on notifications for the band's TX characteristic, and reassembles the notified packets
 * into frames that start with 0xab. Each complete frame is decoded by its key byte into a battery
 * level, daily steps, sleep stages or heart rates, which go to shared preferences or to the day,
 * sleep and heart-rate tables and are announced by local broadcasts. Outgoing commands go through
 * writeRXCharacteristic, which splits them into writes of at most 20 bytes. A phone-state receiver
 * forwards ringing calls to the band after 100 ms, and a minute-tick counter sends a time sync
 * every 59 ticks while connected. connect, disconnect and close share mBluetoothGatt with the GATT
 * callback, which reconnects after a drop unless mDisconnectByUser is set or close has cleared the
 * address.
 */
package com.zalrenix.fitland.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalrenix.fitland.BtConnectActivity;
import com.zalrenix.fitland.db.DayData;
import com.zalrenix.fitland.db.DayMgr;
import com.zalrenix.fitland.db.HeartRateData;
import com.zalrenix.fitland.db.HeartRateMgr;
import com.zalrenix.fitland.db.NightData;
import com.zalrenix.fitland.db.NightDataDetail;
import com.zalrenix.fitland.db.SleepMgr;
import com.zalrenix.fitland.db.UserSharedPerformence;

import java.util.Random;
import java.util.UUID;

public class bak extends Service
{
    private final static String TAG = bak.class.getSimpleName();
    /**
     * Holds a BluetoothProfile state, and the start value 0 equals STATE_DISCONNECTED. Only
     * STATE_CONNECTED is tested, and only by the periodic time sync.
     */
    private int mConnectionState = 0;
    /**
     * Callers set this before an intended disconnect. While it is false, a GATT disconnect
     * triggers an automatic reconnect to the last address.
     */
    public boolean mDisconnectByUser = false;

    /**
     * These are standard Bluetooth SIG 16-bit UUIDs on the 0000xxxx-0000-1000-8000-00805f9b34fb
     * base. CCCD is the Client Characteristic Configuration descriptor, and writing it turns
     * notifications on.
     */
    public static final UUID TX_POWER_UUID = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_POWER_LEVEL_UUID = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISON_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID DIS_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * RX_CHAR is the characteristic this service writes commands to, and TX_CHAR is the one the
     * band sends notifications on. Both belong to RX_SERVICE.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_CHAR_UUID    = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_CHAR_UUID    = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter mBluetoothAdapter;    
    /**
     * The last address given to connect, which the reconnect after a drop uses. close sets it to
     * null so that no reconnect follows.
     */
    private String mBluetoothDeviceAddress;    
    /**
     * Replaced on every connect and set to null by disconnect and close. Because it can change on
     * the GATT callback thread, writers copy it before use.
     */
    private BluetoothGatt mBluetoothGatt;
    private HeartRateMgr mHeartRateMgr;
    
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;            
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastUpdate(intentAction);
                // Service discovery starts as soon as the link is up. Notifications are enabled
                // only when discovery completes in onServicesDiscovered.
                mBluetoothGatt.discoverServices();
                Log.w(TAG,"Connected to GATT server.");
            } 
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;                
                broadcastUpdate(intentAction);
                
                // A drop the user did not ask for is handled by closing the old GATT object and
                // opening a fresh connection to the same address. disconnect() sets mBluetoothGatt
                // to null before connect replaces it.
                if(!mDisconnectByUser && mBluetoothDeviceAddress !=null)
                {
                    disconnect();
                    connect(mBluetoothDeviceAddress);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On a failed discovery nothing is enabled and no broadcast is sent, so the band does
            // not start notifying on this link.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG,"mBluetoothGatt = "+mBluetoothGatt );
                
                // The band sends its frames only once TX notifications are enabled here and in
                // its CCCD descriptor.
                BluetoothGattService rxService = gatt.getService(RX_SERVICE_UUID);
                BluetoothGattCharacteristic txChar = rxService == null ? null : rxService.getCharacteristic(TX_CHAR_UUID);
                if(txChar != null)
                {
                    gatt.setCharacteristicNotification(txChar, true);
                    BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }

                // The activity is told that notifications were requested even when the TX
                // characteristic was missing and nothing was enabled.
                Message msg = new Message();
                msg.what = BtConnectActivity.BT_CONNECT_SETNOTIFICATION;

                // The message is dropped while no handler has been assigned to
                // mBtConnectActivityHandler.
                if(mBtConnectActivityHandler !=null)
                {
                    mBtConnectActivityHandler.sendMessage(msg);
                }
                
                broadcastUpdate("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
            } 
            else {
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
            // Each notification carries one BLE packet. A frame longer than one packet arrives
            // over several calls, and parsing runs only on the call that completes it.
            byte[] btData = characteristic.getValue();            
            
            processRcvData(btData);
            
            if(isDataReady)
            {               
                // This parses the shared 100-byte buffer, not the packet. The buffer is zeroed at
                // frame start, so bytes past the received data read as zero.
                parseRcvData(mBtRecData);                
            }
        }
    };
    
    /**
     * The handler of the connect screen, which receives BT_CONNECT_SETNOTIFICATION after a
     * successful service discovery.
     */
    private Handler mBtConnectActivityHandler = null;
    
    /**
     * Reassembly state. mBtRecData holds the frame being built (at most 100 bytes), and
     * mNullBuffer is an all-zero source used to clear it. mRcvDataState is 0 while waiting for a
     * frame start and 1 while collecting continuation packets. received_content_length is the
     * write position, and length_to_receive counts the bytes still missing.
     */
    private byte[] mBtRecData = new byte[100];
    private byte[] mNullBuffer = new byte[100];
    private int mRcvDataState = 0;
    private int received_content_length = 0;
    private int length_to_receive = 0;
    /**
     * True only right after the packet that completed a frame. processRcvData clears it at the
     * start of every call.
     */
    private boolean isDataReady = false;   
    
    /**
     * Assembles frames from packets. In state 0 only a packet beginning with 0xab starts a frame,
     * and byte 3 plus 8 gives the whole frame length. In state 1, packets are appended until that
     * length is reached. Packets that arrive in state 0 without the 0xab header are dropped.
     */
    private void processRcvData(byte[] data)
    {
        isDataReady = false;
        // A null or empty packet leaves the state untouched and reports no frame.
        if(data == null || data.length == 0)
        {
            return;
        }
        switch (mRcvDataState)
        {
        case 0:
            if(data[0] == (byte) 0xab)
            {
                // A start packet longer than the buffer is ignored, and the state stays 0.
                if(data.length > mBtRecData.length)
                {
                    isDataReady = false;
                    break;
                }
                received_content_length = 0;               
                // All 100 bytes are cleared before copying, so a short frame never keeps bytes
                // from an earlier one.
                System.arraycopy(mNullBuffer, 0, mBtRecData, received_content_length, 100);
                System.arraycopy(data, 0, mBtRecData, received_content_length, data.length);                
                received_content_length = data.length;   
                // Byte 3 is read as a signed byte. If byte 3 is 30, the frame is 38 bytes in all:
                // a 20-byte first packet leaves 18 to receive, the state moves to 1, and the next
                // 18-byte packet completes the frame. If byte 3 is 12, a 20-byte packet is already
                // complete.
                length_to_receive = data[3] + 8; /* whole command */
                length_to_receive -= data.length;
                
                if(length_to_receive <= 0)
                {
                    mRcvDataState = 0;
                    received_content_length = 0;                    
                    isDataReady = true;
                }
                else 
                {
                    mRcvDataState = 1;
                    isDataReady = false;
                }          
            }
            break;
            
        case 1:
            // A continuation packet that would run past the 100-byte buffer abandons the whole
            // frame and returns to waiting for a header.
            if(data.length > mBtRecData.length - received_content_length)
            {
                mRcvDataState = 0;
                received_content_length = 0;
                isDataReady = false;
                break;
            }
            System.arraycopy(data, 0, mBtRecData, received_content_length, data.length);
            received_content_length += data.length;
            length_to_receive -= data.length;
            
            // A packet longer than needed still completes the frame, and its extra bytes stay in
            // the buffer after the frame end.
            if(length_to_receive <= 0)
            {
                // received_content_length is not reset here. The next header packet in state 0
                // resets it.
                mRcvDataState = 0;              
                isDataReady = true;
            } 
            else 
            {
                isDataReady = false;
            }    
            break;
            
        default:
            break;
        }
    }    
    
    /**
     * Both managers are created in onCreate. parseRcvData calls them without a null check, so it
     * relies on onCreate having run first.
     */
    private DayMgr mDayMgr = null;
    public SleepMgr mSleepMgr = null;
    /**
     * Decodes a complete frame. Byte 0 must be 0xab and byte 8 must be 3, or the frame is ignored.
     * Byte 10 selects the record kind: 1 battery, 2 steps, 3 sleep, 4 sync finished, 5 heart rate,
     * 6 take-photo request. Other keys are ignored, and payload fields start at byte 13.
     */
    private void parseRcvData(byte[] data)
    {
        if(data[0] == (byte) 0xab && data[8] == 3)
        {
            Log.w(TAG,"parseRcvData" + " data[0]=" + data[0] + "  data[8]"+ data[8] +"  data[10]="+ data[10] );
            
            switch(data[10])
            {
            case 1:
                int batLevel = 0;

                // The battery level is byte 13 read unsigned (0 to 255). It is saved under "level"
                // in the "bat_info" preferences before the UI is told to refresh.
                batLevel = (data[13] & 0xff);
                UserSharedPerformence batUSP = new UserSharedPerformence(this,"bat_info");
                batUSP.WriteKeyValue("level", batLevel);
                
                broadcastUpdate("com.nordicsemi.nrfUART.UPDATE_BATTERY_INFO");
                
                break;
                
            case 2:  
                UserSharedPerformence myInfoSharedPerformence = new UserSharedPerformence(getApplicationContext(), "user_info");
                String gender = myInfoSharedPerformence.getValue("gender", "male");
                
                if(gender.equals("female"))
                {
                    
                }
                // Height and weight fall back to 170 and 65 when the user never saved them. Both
                // feed the distance and calorie estimates below.
                int height = myInfoSharedPerformence.GetValue("height", 170);
                int weight = myInfoSharedPerformence.GetValue("weight", 65);
                
                
                
                UserSharedPerformence myInfoSharedPerformence1 = new UserSharedPerformence(getApplicationContext(), "health_goal");
                int targetStep = myInfoSharedPerformence1.GetValue("recommend_steps", 10000);  

                String sport_data = "";
                // The step, sleep and heart-rate records share this date layout. Bits 6 to 1 of
                // byte 13 hold the year within the century. Bit 0 of byte 13 plus the top three
                // bits of byte 14 form the 4-bit month, and the low five bits of byte 14 are the
                // day. For example, byte 14 = 0x6F with bit 0 of byte 13 clear gives month 3 and
                // day 15.
                int year = (data[13] & 0x7e) >> 1;
                int mon = ((data[13] & 0x01) << 3) | ((data[14] & 0xe0) >> 5);
                int day = (data[14] & 0x1f);
                // Active time is an 11-bit value: byte 15 shifted left by 3, plus the top three
                // bits of byte 16. The low five bits of byte 16 give up to 31 step entries.
                long activi_time = (((long)(data[15] & 0xff)) << 3) | ((data[16] & 0xe0) >> 5);
                long sport_item_count = (data[16] & 0x1f);
                int sport_data_pos = 17;
                int currentSteps = 0;                
                
                for(int i=0;i<sport_item_count;i++)
                {
                    // Each step entry is a big-endian 16-bit count, so bytes 0x01 0x2C give 300.
                    // The entries are joined with ':' into the detail string and summed into
                    // currentSteps.
                    long step = (((long)(data[sport_data_pos]) & 0xff) << 8) | (data[sport_data_pos + 1] & 0xff);
                    sport_data += step;
                    sport_data_pos +=2;
                    currentSteps += step;
                    if(i < (sport_item_count -1))
                    {
                        sport_data += ":";
                    }
                }
               
                DayData dayData = new DayData();  
                String tmpMon = "";
                String tmpDay = "";
                
                if(mon<10)
                {
                    tmpMon = "0" + mon;
                }
                else{
                    tmpMon = "" + mon;
                }
                
                if(day<10)
                {
                    tmpDay = "0" + day;
                }
                else{
                    tmpDay = "" + day;
                }
                
                // The year field gets a "20" prefix. A year value below 10 is not zero-padded,
                // unlike month and day.
                String date = "20" + year + "-" + tmpMon + "-" + tmpDay;
                
                dayData.date = date;
                dayData.id = new Random(1000).nextInt();
                dayData.duration = activi_time;
                dayData.currentStep = currentSteps;
                dayData.target = targetStep;
                dayData.detail = sport_data;
                // With height 170 and 1000 steps, distance = 170*32*1000*0.0001 = 544. With weight
                // 65, calories come to about 36.6. Both are computed in double and stored as
                // float.
                dayData.distance = (float) (height*32*currentSteps*0.0001);
                dayData.calories = (float) (weight*1.036*height*0.32*currentSteps*0.00001); 
                // The goal percentage uses integer division: 1000 steps of 10000 gives 10.
                dayData.degree = currentSteps*100/targetStep;
              
                // There is one row per date string. An existing row is overwritten with this
                // frame's totals, not added to.
                if(mDayMgr.queryItem(date) == null)
                {
                    mDayMgr.insertItem(dayData); 
                }
                else
                {
                    mDayMgr.updataItem(dayData);
                }

                broadcastUpdate("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
                
                break;
                
            case 3:
                Log.w(TAG,"process sleep data");
                
                UserSharedPerformence usp = new UserSharedPerformence(getApplicationContext(), "health_goal");
                // The sleep goal is in minutes and defaults to 480 when unset.
                long targetSleepTime = usp.GetValue("recommend_sleep_time", 480);
                
                
              
                int sleep_count_item = 0;
                   
                year = (data[13] & 0x7e) >> 1;
                mon = ((data[13] & 0x01) << 3) | ((data[14] & 0xe0) >> 5);
                day = (data[14] & 0x1f);
                // Byte 15 is the entry count, capped by how many two-byte entries fit after byte
                // 16 in the 100-byte buffer, which is 42. A count byte above 127 reads as negative
                // and yields no entries.
                sleep_count_item = Math.min(data[15], (data.length - 16) / 2);                
                
                if(mon<10)
                {
                    tmpMon = "0" + mon;
                }
                else{
                    tmpMon = "" + mon;
                }
                
                if(day<10)
                {
                    tmpDay = "0" + day;
                }
                else{
                    tmpDay = "" + day;
                }
                
                date = "20" + year + "-" + tmpMon + "-" + tmpDay;
             
                NightData nightData = new NightData();
                
                int start_hour =0, start_min = 0;
                int sleep_type = 0, sleep_start_hour=0,sleep_start_min=0,sleep_end_hour=0,sleep_end_min=0;
                long offset = 0;
                int pos = 16;
                int wake_times=0,wake=0;
                int light=0,deep=0;
                int asleep=0;
                
                for(int i =0;i< sleep_count_item;i++){
                    NightDataDetail detail = new NightDataDetail();   
                    
                    // Each sleep entry is two bytes. The high five bits of the first byte are the
                    // hour. Its low three bits, followed by the top three bits of the second byte,
                    // form the minute, and the low four bits of the second byte are the stage
                    // type. For example, 0xB9 0x41 gives hour 23, minute 1*8+2 = 10, type 1.
                    start_hour = (data[i*2+pos] & 0xf8) >> 3; /* get high 5bit */
                    start_min = ((data[i*2+pos] & 0x07) << 3) | ((data[i*2+pos+1] & 0xe0) >> 5); /* low 3bits, then high 3bits of next byte */
                    sleep_type = (data[i*2+pos+1] & 0x0f); /* low4bits */
                    
                    // Type 1 marks falling asleep and type 5 marks waking. When several occur, the
                    // last of each sets the start and stop times.
                    switch(sleep_type){
                    case 1:   
                        sleep_start_hour = start_hour;
                        sleep_start_min = start_min;
                        break;
                        
                    case 5:
                        sleep_end_hour = start_hour;
                        sleep_end_min = start_min;
                        break;
                    }
                     
                    // From the second entry on, the previous entry gets its duration: the minutes
                    // from its start to this entry's start. get(i-1) is that previous entry
                    // because exactly one detail is added per loop pass.
                    if(nightData.detail.size() > 0){
                        NightDataDetail tmp = nightData.detail.get(i-1);
                        int sleep_time =0,dur=0;
                        // An hour lower than the previous one is taken as crossing midnight.
                        // Previous 23:40 and current 00:10 give 1 hour, so the duration is 60 +
                        // (10 - 40) = 30 minutes.
                        if(start_hour - tmp.getHour() < 0)
                        {
                            sleep_time = (start_hour +24 - tmp.getHour());
                        }
                        else
                        {
                            sleep_time = (start_hour - tmp.getHour());
                        }
                        
                        dur = sleep_time*60 + (start_min - tmp.getMin());                     
                        tmp.setDuration(dur);
                       
                        // offset is the running total of minutes from the first entry to the
                        // current one. It is stored in each detail and finally used as the night's
                        // sleep time.
                        offset += dur;      
                        
                        // Each duration is credited by the previous entry's type. A type-1 span
                        // counts as wake time and also replaces asleep. Types 2 and 3 add to light
                        // and deep, type 4 adds to wake and counts a wake-up, and type 5 adds
                        // nothing. The last entry never gets a duration because no entry follows
                        // it.
                        switch(tmp.getSleepType()){
                        case 1:
                            asleep = dur;
                            wake += dur;                           
                            break;
                            
                        case 2: /* light sleep */
                            light += dur;
                            break;
                            
                        case 3: /* deep sleep */
                            deep += dur;
                            break;
                            
                        case 4:
                            wake += dur;   
                            wake_times++;
                            break;
                            
                        case 5:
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
                // This is the total span in minutes from the first entry to the last, wake spans
                // included.
                nightData.currentSleepTime = offset;
                String sHour = "", sMin = "";
                
                // Start and stop stay "00:00" when the night had no type-1 or type-5 entry.
                if(sleep_start_hour<10)
                {
                    sHour = "0" + sleep_start_hour;
                }
                else{
                    sHour = "" + sleep_start_hour;
                }
                if(sleep_start_min<10)
                {
                    sMin = "0" + sleep_start_min;
                }
                else{
                    sMin = "" + sleep_start_min;
                }
                nightData.start = ""+ sHour+ ":"+ sMin;
                
                if(sleep_end_hour<10)
                {
                    sHour = "0" + sleep_end_hour;
                }
                else{
                    sHour = "" + sleep_end_hour;
                }
                if(sleep_end_min<10)
                {
                    sMin = "0" + sleep_end_min;
                }
                else{
                    sMin = "" + sleep_end_min;
                }
                nightData.stop = ""+ sHour + ":"+ sMin;
                
                nightData.deep  = deep;
                nightData.asleep  = asleep;
                nightData.light  = light;
                nightData.wake   =  wake;
                nightData.wake_times   =  wake_times;
              
                // As with the step record, one row per date is inserted or overwritten.
                if(mSleepMgr.queryItem(date) != null)
                {
                    mSleepMgr.updataItem(nightData);
                }
                else
                {
                    mSleepMgr.insertItem(nightData);
                }   
                
                broadcastUpdate("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
                
                break;
                
            case 4:              
                // Key 4 only signals that the band has finished sending its stored records.
                broadcastUpdate("com.nordicsemi.nrfUART.ACTION_DATA_SYNC_COMPLITED");
                break;
                
            case 5:
                Log.w(TAG,"process heart bit data");
                String heart_data ="";
                
                year = (data[13] & 0x7e) >> 1;
                mon =  ((data[13] & 0x01) << 3) | ((data[14] & 0xe0) >> 5);
                day = (data[14] & 0x1f);
                // The heart-rate count is the low five bits of byte 16 (up to 31). The readings
                // are single unsigned bytes from byte 17 on.
                long heartrate_item_count = (data[16] & 0x1f);
                
                if(mon<10)
                {
                    tmpMon = "0" + mon;
                }
                else{
                    tmpMon = "" + mon;
                }
                
                if(day<10)
                {
                    tmpDay = "0" + day;
                }
                else{
                    tmpDay = "" + day;
                }
                
                date = "20" + year + "-" + tmpMon + "-" + tmpDay;

                long maxHeartRate=0,minHeartRate=0;
                long totalHeartRate=0;
                
                int heart_rate_data_pos = 17;

                int validCount = 0;
                
                for(int i=0; i<heartrate_item_count; i++)
                {
                    long heartrate = data[heart_rate_data_pos+i] & 0xff;
                    heart_data += heartrate;
                    if(i<(heartrate_item_count-1))
                    {
                        heart_data +=":";
                    }
                    
                    // Zero readings stay in the detail string but are left out of the minimum and
                    // the average. The minimum starts at the first nonzero value, and the average
                    // divides by the count of nonzero readings. For example, readings 0, 70, 65
                    // give max 70, min 65 and average 135/2 = 67.
                    if(maxHeartRate < heartrate){
                        maxHeartRate = heartrate;
                    }
                    
                    if(minHeartRate == 0){
                        minHeartRate = heartrate;
                    }
                    if(minHeartRate > heartrate && heartrate !=0)
                    {
                        minHeartRate = heartrate;
                    }                    
                    totalHeartRate += heartrate;
                    
                    if(heartrate != 0)
                    {
                        validCount++;
                    }                   
                }
                
                HeartRateData heartData = new HeartRateData();
                heartData.date = date;
                heartData.detail = heart_data;
                heartData.max = maxHeartRate;
                heartData.min = minHeartRate;
                if( validCount !=0)
                {
                    heartData.avr = totalHeartRate/validCount;
                }
                else
                {
                    heartData.avr = 0;
                }                
               
                // Stored per date like the other records, replacing any earlier row for that date.
                if(mHeartRateMgr.queryItem(date) != null)
                {
                    mHeartRateMgr.updataItem(heartData);
                }
                else
                {
                    mHeartRateMgr.insertItem(heartData);
                }  
                break;
                
            case 6:
                // Key 6 is passed on as a local broadcast so that a listening screen can take a
                // photo.
                broadcastUpdate("com.nordicsemi.nrfUART.ACTION_TAKE_PHOTO");
                Log.w(TAG,"take photo....");
                break;  
                
            default:
                break;
            }
        }
    }
    
    /**
     * Local broadcasts stay inside this app. Receivers get only the action string, with no extras,
     * so they read the stored data themselves.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    /**
     * Returned by onBind. It has no members of its own.
     */
    public class LocalBinder extends Binder {         
    }
    
    /**
     * A main-thread handler. Message 1 sends the incoming-call notice to the band; the phone
     * listener posts it with a delay and withdraws it when the call ends.
     */
    private Handler mHandler = null;
    
    @Override
    public void onCreate()
    {    
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                switch(msg.what)
                {
                case 1:
                    {                        
                        // The notice is built with an empty string, so no caller number is passed
                        // on.
                        writeRXCharacteristic(BtSerializeation.notifyIncommingCall(""));
                    }
                    break;
                }
            }
        };
        
        initPhoneNotification();        
        initIncommingCallReceiver();
        
        // The records of sport, sleep and heart rate packets go to these tables.
        mDayMgr = new DayMgr(getApplicationContext());
        // The sleep and heart-rate managers reuse the day manager's database handle, so all three
        // tables share one open database.
        mSleepMgr = new SleepMgr(getApplicationContext(), mDayMgr.db);
        mHeartRateMgr = new HeartRateMgr(getApplicationContext(), mDayMgr.db);
        // The default adapter is null on devices without Bluetooth, and connect then returns
        // false.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    
    /**
     * Counts ACTION_TIME_TICK broadcasts, which arrive once a minute, and wraps at 59.
     */
    int timePast = 0;
    private PhoneStateListener mPhoneListener = null;
    private BroadcastReceiver mBR = null;
    /**
     * Registers one receiver for two actions. PHONE_STATE installs a fresh call-state listener,
     * and the minute tick drives the periodic time sync. onDestroy unregisters the receiver.
     */
    private void initIncommingCallReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        
        mBR = new BroadcastReceiver(){  
           @Override  
           public void onReceive(Context context, Intent intent) {  
               if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {  
                   TelephonyManager tm = (TelephonyManager)context.getSystemService(Service.TELEPHONY_SERVICE);  
                   // Only the listener of the latest PHONE_STATE broadcast stays registered.
                   if(mPhoneListener != null)
                   {
                       tm.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
                   }
                   mPhoneListener = new PhoneStateListener() {   
                                        @Override    
                                        public void onCallStateChanged(int state, String incomingNumber) {    
                                                super.onCallStateChanged(state, incomingNumber);                                                
                                                Log.w(TAG,"initIncommingCallReceiver onReceive state:"+ state);
                                                 
                                                UserSharedPerformence notifyUsp = new UserSharedPerformence(getApplicationContext(),"main_sup");
                                                // Call forwarding stays on unless "notify_call" in
                                                // the "main_sup" preferences is set to 0.
                                                int notify_delay = notifyUsp.GetValue("notify_call", 1);
                                                
                                                switch(state){  
                                                case TelephonyManager.CALL_STATE_RINGING:
                                                    
                                                    if(notify_delay != 0)
                                                    {
                                                        // A ring reaches the listener already registered and the one its broadcast
                                                        // registers: only the last notice is kept.
                                                        mHandler.removeMessages(1);
                                                        mHandler.sendEmptyMessageDelayed(1, 100);
                                                    }
                                                    break;
                                   
                                                case TelephonyManager.CALL_STATE_IDLE:
                                                    // If the call ends within 100 ms of ringing, the
                                                    // pending notice is withdrawn and never sent.
                                                    mHandler.removeMessages(1);
                                                    break;
                                                }                                                
                                        }        
                   };
                   tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
               }
               else if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
            	   Log.w(TAG,"time changed");
            	   timePast++;
            	   // On every 59th tick the counter resets. The current time is sent only if the
            	   // band is connected and "sync_enable" is 1; otherwise this round is skipped
            	   // until the next 59 ticks.
            	   if(timePast == 59)
            	   {
            		   timePast = 0;
            		   UserSharedPerformence usp = new UserSharedPerformence(getApplicationContext(),"system_setting");
            		   int syncEnable = usp.GetValue("sync_enable", 0);
            		   if(mConnectionState == BluetoothProfile.STATE_CONNECTED  && syncEnable == 1)
            		   {
            			   writeRXCharacteristic(BtSerializeation.syncTime());
            		   }
            	   }
            	   
               }
           }  
        };  
        
        // Registered on the service context, so the receiver stays active until onDestroy
        // unregisters it.
        registerReceiver(mBR, intentFilter);  
    }
    
    private void initPhoneNotification()
    {
        
       
    }
    
    @Override
    public void onDestroy()
    {
        unregisterReceiver(mBR);
        // The call-state listener is registered with TelephonyManager separately from the
        // receiver, so it needs its own LISTEN_NONE.
        if(mPhoneListener != null)
        {
            ((TelephonyManager)getSystemService(Service.TELEPHONY_SERVICE)).listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  In this particular example, close() is
        // invoked when the UI is disconnected from the Service.
        close();
        return super.onUnbind(intent);
    }
    
    private final IBinder mBinder = new LocalBinder();
    
    /**
     * Returns true once a connection attempt has started; the outcome arrives later in
     * onConnectionStateChange. Any earlier mBluetoothGatt reference is replaced.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        Log.w(TAG, "Trying to create a new connection.");
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        // Stays marked as connecting until the callback reports connected or disconnected.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }
    
    /**
     * Disconnects, closes and drops the GATT object but keeps mBluetoothDeviceAddress, unlike
     * close. The reconnect in onConnectionStateChange relies on that.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }
    
    /**
     * Forgets the address only when a GATT object exists, and that stops the automatic reconnect.
     * With no GATT object nothing happens.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothDeviceAddress=null;
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }
    
    /**
     * Writes a command to the band's RX characteristic in chunks of at most 20 bytes, pausing 40
     * ms after each full chunk, which blocks the calling thread. Returns false when there is no
     * link or the service or characteristic is missing; otherwise it returns only the result of
     * the last write. For example, 45 bytes go out as 20, 20 and 5, and exactly 40 bytes go out as
     * 20 and 20.
     */
    public boolean writeRXCharacteristic(byte[] value)
    { 
        boolean status = false;
        // A local copy: a dropped link clears mBluetoothGatt on the callback thread meanwhile.
        BluetoothGatt gatt = mBluetoothGatt;
        if(gatt == null)
        {
            return false;
        }
        
        BluetoothGattService RxService = gatt.getService(RX_SERVICE_UUID);
        showMessage("mBluetoothGatt null" + gatt);
        
        // A missing service or characteristic is reported by broadcast as a device that does not
        // support UART.
        if (RxService == null) {
            showMessage("Rx service not found!");
            broadcastUpdate("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return false;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
        if (RxChar == null) {
            showMessage("Rx charateristic not found!");
            broadcastUpdate("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return false;
        }
        
        byte[] val;
        int length = value.length;
        int copy_size = 0;
        
        while(length > 20)
        {
            val = new byte[20]; 
            
            for(int i=0;i<20;i++)
            {
                val[i] = value[i+copy_size];              
            }            
            
            RxChar.setValue(val);             
            gatt.writeCharacteristic(RxChar);
            
            copy_size += 20;
            length -= 20;
            
            try {
                Thread.sleep(40); /* wait a moment to send left data */
            } catch (InterruptedException e) {              
                e.printStackTrace();
            }
        }
        
        // The last chunk holds the remaining 1 to 20 bytes, or none for an empty command.
        val = new byte[length]; 
        for(int i=0;i<length;i++){
            val[i] = value[i+copy_size];            
        }
        
        RxChar.setValue(val);
       
        status = gatt.writeCharacteristic(RxChar);
        
        return status;
    }
    
    private void showMessage(String msg) {
        Log.w(TAG, msg);        
    } 
    
}
