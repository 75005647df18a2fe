/*
 * Lets the user scan for Bluetooth LE devices, pick one and bind it through the bound UartService,
 * then returns to the caller whether a device is connected as the boolean extra "connect_status".
 * Scan results, the scan start and stop timers and the service's notification-ready signal all
 * arrive as messages on one Handler, so processActiveDevices runs every step on the main thread in
 * the order the messages were queued. A row tap stops the scan with arg1 1, and that stop step
 * calls connect. UartService later posts BT_CONNECT_SETNOTIFICATION, and only then are
 * notifications enabled, the user profile and time written and the address stored. When the caller
 * passes "bt_status" true, the screen opens in the bound state, and its button disconnects and
 * rescans instead.
 */
package com.zalrenix.fitland;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrenix.fitland.db.UserSharedPerformence;
import com.zalrenix.fitland.service.BtSerializeation;
import com.zalrenix.fitland.service.UartService;

import java.util.ArrayList;
import java.util.List;

public class BtConnectActivity extends Activity {
    private static final String TAG = "BtConnectActivity";

    // Handler message codes; BT_CONNECT_SETNOTIFICATION is also sent by UartService
    private static final int BT_CONNECT_ACTIVED_DEVICE = 11;
    private static final int BT_CONNECT_START_SCAN = 268435457;
    private static final int BT_CONNECT_STOP_SCAN = 268435458;
    public static final int BT_CONNECT_SETNOTIFICATION = 268435459;
    /**
     * Request code for the enable-Bluetooth prompt, matched again in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Key in the "device_mgr" preferences for the address of the last device that bonded.
     */
    private static final String BT_LAST_CONNECTED_DEV = "device_addr";
    
    private LayoutInflater mLayoutInflater = null;
    private UartService mService = null;
    /**
     * Address of the row the user last tapped; connect uses it, and after a successful bind it is
     * compared with, then stored under, BT_LAST_CONNECTED_DEV.
     */
    private String mCurrentDevice;
    
    private ImageView mSearchStateIcon = null;
    private TextView mSearchStateText = null;
    private ListView mDeviceList = null;
    private DeviceListAdapter mDeviceListAdapter = null;
    /**
     * Devices found by the current scan, at most one per address; DeviceListAdapter reads this
     * list directly, and it is changed only on the main thread.
     */
    private List<BluetoothDevice> mActivedDevices = new ArrayList<BluetoothDevice>();
    
    private BluetoothAdapter mBluetoothAdapter = null;
    private Handler mActiveDeviceHandler = null;
    /**
     * Status view of the tapped row; while it is null, the BT_CONNECT_SETNOTIFICATION case does
     * nothing.
     */
    private TextView mInConnectingDeviceStatus = null;
    
    private ImageView mBacktoMenu = null;
    private UserSharedPerformence mDeviceUSP = null;
    
    private Button mButton = null;
    private TextView mBondDeviceDetail = null;
    /**
     * The callback only wraps the device in a message, so mActivedDevices is read and written on
     * the handler's thread alone.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = 
        new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(
                    BluetoothDevice device,
                    int rssi,
                    byte[] scanRecord) {
                // A repeated advertisement is dropped on the handler's thread, which also sees the
                // adds still queued.
                Log.w(TAG, "add device:" + device.getAddress());
                Message msg = new Message();
                msg.obj = device;
                msg.what = BT_CONNECT_ACTIVED_DEVICE;
                mActiveDeviceHandler.sendMessage(msg);
            }
       };

   /**
    * Sent back as "connect_status" by the back arrow, the back key and a successful bind.
    */
   private boolean mConnectStatus = false;
   /**
    * Set by a row tap and cleared when a scan starts; getView uses it to keep the tapped row's
    * "binding" text.
    */
   private boolean mNeedConnectDevice = false; 
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
       Log.w(TAG, "onCreate");
       super.onCreate(savedInstanceState);
       
       Intent intent = getIntent();
       // True means the caller already has a connected device, which selects the bound layout
       // below and skips the automatic scan.
       boolean btStatus = intent.getBooleanExtra("bt_status", false);
       mDeviceUSP = new UserSharedPerformence(this, "device_mgr");
       
       // Created on the main thread without a Looper argument, so it uses the main looper and
       // handles each message one at a time.
       mActiveDeviceHandler = new Handler() {
           public void handleMessage(Message msg) {
               processActiveDevices(msg);
               super.handleMessage(msg);
           }
       };
       
       mNeedConnectDevice = false;
       // Binding is asynchronous; mService stays null until onServiceConnected runs, which also
       // hands this handler to the service.
       service_init();
       
       setContentView(R.layout.activity_bt_connect);
       mBacktoMenu = (ImageView)findViewById(R.id.menu_back_btn);
       mBacktoMenu.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               Log.w(TAG, "back to menu");
               // Same result as the back key in onKeyDown, so both exits report the current
               // connect status.
               Intent intent = new Intent();
               Bundle b = new Bundle();
               b.putBoolean("connect_status", mConnectStatus);
               intent.putExtras(b);
               setResult(RESULT_OK, intent);
               finish();               
           }
       });
       
       mLayoutInflater = LayoutInflater.from(this);
       mSearchStateIcon = (ImageView)findViewById(R.id.device_mgr_search_icon);
       mSearchStateText = (TextView)findViewById(R.id.device_mgr_search_text);
       mButton = (Button)findViewById(R.id.device_ctr_button);
       mDeviceList = (ListView)findViewById(R.id.device_list);
       mBondDeviceDetail = (TextView)findViewById(R.id.bond_device_info);
       mDeviceListAdapter = new DeviceListAdapter();
       mDeviceList.setAdapter(mDeviceListAdapter);
       mDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> parent, View view,
                   int position, long id) {
               Log.w(TAG, "On device list view click position:" + position);
               // The position indexes mActivedDevices because the adapter's getCount and getItem
               // read that same list.
               mCurrentDevice = mActivedDevices.get(position).getAddress();
               Log.w(TAG, "connect device:" + mCurrentDevice);
 
               Message msg1 = new Message();
               msg1.what = BT_CONNECT_STOP_SCAN;
               // arg1 1 makes the stop step connect afterwards; the 20 s timeout sends 2, which
               // only stops the scan.
               msg1.arg1 = 1;
               
               mNeedConnectDevice = true;
               mActiveDeviceHandler.sendMessage(msg1);
               
               // Blanks the previously tapped row before the new row becomes the one being bound.
               if (mInConnectingDeviceStatus != null) {
                   mInConnectingDeviceStatus.setText("");
               }
               
               // getView and the BT_CONNECT_SETNOTIFICATION case both compare against this view.
               mInConnectingDeviceStatus = (TextView)view.findViewById(R.id.device_status);
               mInConnectingDeviceStatus.setText(R.string.device_mgr_binding);
           }
       });
       
       final BluetoothManager bluetoothManager =
               (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
       mBluetoothAdapter = bluetoothManager.getAdapter();
       // No adapter means the device has no Bluetooth, so the screen closes without setting a
       // result.
       if (mBluetoothAdapter == null) {
           Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
           finish();
       } else {
            // If Bluetooth is off, onActivityResult queues the scan once the user turns it on.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            } else if (!btStatus) {
                Message msg = new Message();
                msg.what = BT_CONNECT_START_SCAN;
                mActiveDeviceHandler.sendMessageDelayed(msg, 1000);
            }

            Log.w(TAG, "get btStatus from MainActivity:" + btStatus);
            if (btStatus) {
                mConnectStatus = true;
                mSearchStateIcon.setImageResource(R.drawable.device_mgr_binded);
                mSearchStateText.setText(R.string.device_mgr_bind_info);
                mButton.setText(R.string.device_mgr_unbind);
                
                // Shows the address that the last successful bind stored.
                String lastDev = mDeviceUSP.getValue(BT_LAST_CONNECTED_DEV, null);
                mBondDeviceDetail.setVisibility(View.VISIBLE);
                mBondDeviceDetail.setTextColor(Color.BLUE);
                mBondDeviceDetail.setText("ID：" + lastDev);
                
                mButton.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                        mSearchStateIcon.setImageResource(R.drawable.device_mgr_search);
                        mSearchStateText.setText(R.string.device_mgr_searching);
                        mButton.setText(R.string.device_mgr_research);
                        
                        mBondDeviceDetail.setVisibility(View.GONE);
                        if (mService != null) {
                            // Marks the disconnect as the user's own; a later successful bind sets
                            // it back to false.
                            mService.mDisconnectByUser = true;
                            mService.disconnect();
                            mConnectStatus = false;
                        }
                        
                        // The START_SCAN case clears the list and arms the 20 s stop, so the list
                        // is rebuilt from scratch.
                        Message msg = new Message();
                        msg.what = BT_CONNECT_START_SCAN;
                        mActiveDeviceHandler.sendMessageDelayed(msg, 500);
                   }
                });
            } else {
                mSearchStateIcon.setImageResource(R.drawable.device_mgr_search);
                mSearchStateText.setText(R.string.device_mgr_searching);
                mButton.setText(R.string.device_mgr_research);
                mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                         Message msg = new Message();
                         // Empties the list at once and stops any running scan, so the screen
                         // stays blank for the 1 s before the new scan starts.
                         mActivedDevices.clear();
                         mDeviceListAdapter.notifyDataSetChanged();
                         msg.what = BT_CONNECT_START_SCAN;
                         mBluetoothAdapter.stopLeScan(mLeScanCallback);
                         mActiveDeviceHandler.sendMessageDelayed(msg, 1000);
                    }
                 });
            }
       }
   }
  
   private void processActiveDevices(Message msg) {
       Log.w(TAG, "processActiveDevices:" + msg.what);
       switch (msg.what) {
       case BT_CONNECT_ACTIVED_DEVICE:
           BluetoothDevice device = (BluetoothDevice)msg.obj;
           // Linear search by address; a device advertising again is ignored, so each address
           // appears once.
           for (BluetoothDevice bt : mActivedDevices) {
               if (bt.getAddress().equals(device.getAddress())) {
                   return;
               }
           }
           mActivedDevices.add(device);
           mDeviceListAdapter.notifyDataSetChanged();
           break;
       case BT_CONNECT_START_SCAN:
           // Skipped when there is no adapter, in which case onCreate has already called finish.
           if (mBluetoothAdapter != null) {
               mActivedDevices.clear();
               mDeviceListAdapter.notifyDataSetChanged();
               mBluetoothAdapter.startLeScan(mLeScanCallback);
               // Drops the stop still pending from an earlier scan, so the 20 s window restarts: a
               // rescan 15 s into a scan would otherwise be stopped after 5 s.
               mActiveDeviceHandler.removeMessages(BT_CONNECT_STOP_SCAN);
               Message msg1 = new Message();
               msg1.what = BT_CONNECT_STOP_SCAN;
               msg1.arg1 = 2;
               // Clearing this makes getView blank the old "binding" text once the new results
               // arrive.
               mNeedConnectDevice = false;
               mActiveDeviceHandler.sendMessageDelayed(msg1, 20000);
           }
           break;
       case BT_CONNECT_STOP_SCAN:
           // Stops the scan, then blocks the main thread for 100 ms before connecting; a timeout
           // stop with arg1 2 only stops.
           mBluetoothAdapter.stopLeScan(mLeScanCallback);
           try {
               Thread.sleep(100);
               if (msg.arg1 == 1) {
                   Log.w(TAG, "Need Connect Device");
                   mService.connect(mCurrentDevice);
               }
           } catch (InterruptedException e) {
               e.printStackTrace();
           }
           break;
       case BT_CONNECT_SETNOTIFICATION:
           // Acts only on a bind that a tapped row started, which set mInConnectingDeviceStatus and
           // mCurrentDevice. MainActivity handles a reconnect that no tap started.
           if (mInConnectingDeviceStatus == null) {
               break;
           }
           // The outcome of enabling notifications alone decides whether the bind counts as
           // successful.
           boolean status = mService.enableTXNotification();
           Log.w(TAG, "bind status:" + status);
           if (!status) {
               mInConnectingDeviceStatus.setText(R.string.device_mgr_bind_fail);
               mConnectStatus = false;
           } else {
               mInConnectingDeviceStatus.setText(R.string.device_mgr_bind_suc);
               mService.mDisconnectByUser = false;
               
               // The profile is sent only when the tapped address differs from the stored one,
               // including when none is stored yet; rebinding the same device skips it.
               String lastDev = mDeviceUSP.getValue(BT_LAST_CONNECTED_DEV, null);
               if (!mCurrentDevice.equals(lastDev)) {
                   try {
                       Thread.sleep(100);
                       // Stores weight 65 and height 170 under "user_info" and sends the same 170
                       // and 65 to the device in the profile packet.
                       UserSharedPerformence usp = new UserSharedPerformence(this, "user_info");
                       usp.WriteKeyValue("weight", 65);
                       usp.WriteKeyValue("height", 170);
                       mService.writeRXCharacteristic(BtSerializeation.setUserProfile
                               (0, 0, 170, 65));
                   } catch (InterruptedException e) {
                       e.printStackTrace();
                   }
               }
               
               // The time is synced on every successful bind, 100 ms after the previous write.
               try {
                   Thread.sleep(100);
                   mService.writeRXCharacteristic(BtSerializeation.syncTime());                 
               } catch (InterruptedException e) {
                   e.printStackTrace();
               }
               
               // Stored after the writes, so the next bind of this same address skips the profile.
               mDeviceUSP.WriteKeyValue(BT_LAST_CONNECTED_DEV, mCurrentDevice);
               mConnectStatus = true;
               
               Intent intent = new Intent();
               Bundle b = new Bundle();
               b.putBoolean("connect_status", mConnectStatus);
               intent.putExtras(b);
               // Returns true to the caller and closes the screen as soon as the bind succeeds.
               setResult(RESULT_OK, intent);
               finish();
           }
           break;
       default:
             break;
       }
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
       // Scans only if the user agreed; a refusal leaves the list empty until the button is
       // pressed.
       if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
           mActiveDeviceHandler.sendEmptyMessage(BT_CONNECT_START_SCAN);
       }
   }

   @Override
   protected void onDestroy() {
       if (mService != null) {
           mService.setBtConnectActivityHandler(null);
       }
       unbindService(mServiceConnection);
       super.onDestroy();
   }
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
       boolean status = true;
       // Consumes the back key and returns the same result as the back arrow; other keys go to the
       // default handling.
       if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
           Intent intent = new Intent();
           Bundle b = new Bundle();
           b.putBoolean("connect_status", mConnectStatus);
           intent.putExtras(b);
           setResult(RESULT_OK, intent);           
           finish();
       } else {
           status = super.onKeyDown(keyCode, event);
       }
       return status;
   }
   
   /**
    * Reads mActivedDevices live, so every change to the list is followed by notifyDataSetChanged.
    */
   public class DeviceListAdapter extends BaseAdapter {
       @Override
       public int getCount() {
           return mActivedDevices.size();
       }

       @Override
       public Object getItem(int position) {
           return mActivedDevices.get(position);
       }

       @Override
       public long getItemId(int position) {
           return position;
       }
       
       @Override
       public View getView(int position, View convertView, ViewGroup parent) {
           ViewGroup vg;
           if (convertView == null) {
               // Inflated without a parent, so the row layout's own root is used as the list item.
               vg = (ViewGroup)mLayoutInflater.inflate(R.layout.device_list_item, null);
           } else {
               vg = (ViewGroup)convertView;
           }

           TextView deviceName = (TextView)vg.findViewById(R.id.device_name);
           deviceName.setText(mActivedDevices.get(position).getName());
           TextView deviceAddr = (TextView)vg.findViewById(R.id.device_address);
           deviceAddr.setText(mActivedDevices.get(position).getAddress());
           
           TextView status = (TextView)vg.findViewById(R.id.device_status);
           // Cleared on every bind so a recycled row does not carry another row's "binding" text,
           // but kept on the tapped device's row until a new scan starts.
           if (status != mInConnectingDeviceStatus || !mNeedConnectDevice
                   || !mActivedDevices.get(position).getAddress().equals(mCurrentDevice)) {
               status.setText("");
           }
           
           return vg;
       }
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
           mService.setBtConnectActivityHandler(mActiveDeviceHandler);
       }
       public void onServiceDisconnected(ComponentName classname) {
           mService = null;
       }
   };    
}
