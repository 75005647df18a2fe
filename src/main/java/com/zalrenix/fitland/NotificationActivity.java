/*
 * Lets the user switch five app alerts and four band reminders on or off, and keeps each choice as
 * a 0 or 1 under its own key in the "ntf_usp" store. The screen binds to UartService when created
 * and unbinds when destroyed. The bound service gates every change: the toggles and the reminder
 * detail dialogs act only while it reports a connected Bluetooth state. For the four reminder
 * switches, the new flag is stored first and then read back with the saved window or date, so the
 * packet sent to the band carries the new state. Creating the screen also asks for notification
 * access when the listener service is not enabled.
 */
package com.zalrenix.fitland;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrenix.fitland.db.UserSharedPerformence;
import com.zalrenix.fitland.dialog.DrinkinglNotificationDialog;
import com.zalrenix.fitland.dialog.LongSitNotificationDialog;
import com.zalrenix.fitland.dialog.MedicialNotificationDialog;
import com.zalrenix.fitland.dialog.MeetingNotificationDialog;
import com.zalrenix.fitland.service.BtSerializeation;
import com.zalrenix.fitland.service.NotificationsListenerService;
import com.zalrenix.fitland.service.UartService;

public class NotificationActivity extends Activity implements CheckBox.OnCheckedChangeListener{

    /**
     * Stays null until onServiceConnected runs, and becomes null again after a disconnect, so
     * every handler below checks it before use.
     */
    private UartService mService = null;
    /**
     * Created in initView and handed to each reminder dialog, so the dialogs and the switches read
     * and write the same keys.
     */
    private UserSharedPerformence mNtfUsp = null;
    /* notification */
    private CheckBox mSkypeNotification = null;
    private CheckBox mWhatsAppNotification = null;
    private CheckBox mFacebookNotification = null;
    private CheckBox mWechatNotification = null;
    private CheckBox mQqNotification = null;
    private CheckBox mMeetingNotification = null;
    private CheckBox mDrinkingNotification = null;
    private CheckBox mMedicalNotification = null;
    private CheckBox mLongSitNotification = null;
    private TextView mLongsitDetail = null;
    private TextView mMedicineDetail = null;
    private TextView mDrinkingDetail = null;
    private TextView mMeetingDetail = null;

    /* UART */
    private void service_init() {
        Intent bindIntent = new Intent(this, UartService.class);
        // Binding is asynchronous, so mService is still null for a short time after onCreate, and
        // taps in that time only show the no-connection toast.
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((UartService.LocalBinder) rawBinder).getService();
            Log.w("NotificationActivity", "onServiceConnected mService= " + mService);
            // The screen cannot send anything without an initialised service, so it closes itself
            // here.
            if (!mService.initialize()) {
                Log.e("NotificationActivity", "Unable to initialize Bluetooth");
                finish();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    @Override
    protected void onDestroy() {
        // Balances the bindService call made in service_init during onCreate.
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        service_init();
        initView();
        // notification access
        if (!NotificationsListenerService.isEnabled(this)) {
            Log.w("NotificationActivity", "active notification service");
            // Only asks for access; the screen carries on loading whether or not the user grants
            // it.
            NotificationsListenerService.openNotificationAccess(this);
        } else {
            Log.w("NotificationActivity", "notification service is running");
        }
    }

    private void initView(){
        ImageView mBacktoMenu = (ImageView) findViewById(R.id.menu_back_btn);
        mBacktoMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mNtfUsp = new UserSharedPerformence(getApplicationContext(), "ntf_usp");

        mSkypeNotification = (CheckBox)findViewById(R.id.more_notice_skype_cb);
        // A key that was never written reads as 0, so each switch starts off until it has been
        // turned on once; only a stored 1 counts as on.
        mSkypeNotification.setChecked(mNtfUsp.GetValue("skype", 0) == 1 ? true : false);
        // The listener is attached after setChecked, so restoring the saved state does not call
        // onCheckedChanged and does not send packets to the band.
        mSkypeNotification.setOnCheckedChangeListener(this);;

        mWhatsAppNotification = (CheckBox)findViewById(R.id.more_notice_whatsapp_cb);
        mWhatsAppNotification.setChecked(mNtfUsp.GetValue("whatsapp", 0) == 1 ? true : false);
        mWhatsAppNotification.setOnCheckedChangeListener(this);;

        mFacebookNotification = (CheckBox)findViewById(R.id.more_notice_facebook_cb);
        mFacebookNotification.setChecked(mNtfUsp.GetValue("facebook", 0) == 1 ? true : false);
        mFacebookNotification.setOnCheckedChangeListener(this);;

        mWechatNotification = (CheckBox)findViewById(R.id.more_notice_wechat_cb);
        mWechatNotification.setChecked(mNtfUsp.GetValue("wechat", 0) == 1 ? true : false);
        mWechatNotification.setOnCheckedChangeListener(this);;

        mQqNotification = (CheckBox)findViewById(R.id.more_notice_qq_cb);
        mQqNotification.setChecked(mNtfUsp.GetValue("qq", 0) == 1 ? true : false);
        mQqNotification.setOnCheckedChangeListener(this);;

        mLongSitNotification = (CheckBox)findViewById(R.id.more_notice_long_sit_cb);
        mLongSitNotification.setChecked(mNtfUsp.GetValue("long_sit", 0) == 1 ? true : false);
        mLongSitNotification.setOnCheckedChangeListener(this);;

        mMedicalNotification = (CheckBox)findViewById(R.id.more_notice_medicine_cb);
        mMedicalNotification.setChecked(mNtfUsp.GetValue("medical", 0) == 1 ? true : false);
        mMedicalNotification.setOnCheckedChangeListener(this);;

        mDrinkingNotification = (CheckBox)findViewById(R.id.more_notice_drinking_cb);
        mDrinkingNotification.setChecked(mNtfUsp.GetValue("drinking", 0) == 1 ? true : false);
        mDrinkingNotification.setOnCheckedChangeListener(this);;

        mMeetingNotification = (CheckBox)findViewById(R.id.more_notice_meeting_cb);
        mMeetingNotification.setChecked(mNtfUsp.GetValue("meeting", 0) == 1 ? true : false);
        mMeetingNotification.setOnCheckedChangeListener(this);;

        mLongsitDetail = (TextView) findViewById(R.id.long_sit_notice);
        mMedicineDetail = (TextView) findViewById(R.id.medicine_notice);
        mDrinkingDetail = (TextView) findViewById(R.id.drinking_notice);
        mMeetingDetail = (TextView) findViewById(R.id.meeting_notice);

        // All four detail labels follow the same pattern: the dialog opens only when connected and
        // gets the service and the shared store, otherwise a toast is shown. They differ only in
        // the dialog class.
        mLongsitDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if((mService != null) && mService.getBlueToothStatus() == BluetoothProfile.STATE_CONNECTED){
                    Dialog dia = new LongSitNotificationDialog(NotificationActivity.this, mService, mNtfUsp);
                    dia.show();
                }else{
                    Toast.makeText(NotificationActivity.this, R.string.no_connection_notification, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mMedicineDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if((mService != null) && mService.getBlueToothStatus() == BluetoothProfile.STATE_CONNECTED){
                    Dialog dia = new MedicialNotificationDialog(NotificationActivity.this, mService, mNtfUsp);
                    dia.show();
                }else{
                    Toast.makeText(NotificationActivity.this, R.string.no_connection_notification, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mDrinkingDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if((mService != null) && mService.getBlueToothStatus() == BluetoothProfile.STATE_CONNECTED){
                    Dialog dia = new DrinkinglNotificationDialog(NotificationActivity.this, mService, mNtfUsp);
                    dia.show();
                }else{
                    Toast.makeText(NotificationActivity.this, R.string.no_connection_notification, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mMeetingDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if((mService != null) && mService.getBlueToothStatus() == BluetoothProfile.STATE_CONNECTED){
                    Dialog dia = new MeetingNotificationDialog(NotificationActivity.this, mService, mNtfUsp);
                    dia.show();
                }else{
                    Toast.makeText(NotificationActivity.this, R.string.no_connection_notification, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A change while connected stores 0 or 1 under the switch's key. For the four reminders it
     * also sends a packet at once. A change while not connected is undone, so the box always
     * matches the stored flag.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if((mService != null) && mService.getBlueToothStatus() == BluetoothProfile.STATE_CONNECTED){
            /* update notification switch status */
            switch (buttonView.getId()) {
                case R.id.more_notice_skype_cb:
                    mNtfUsp.WriteKeyValue("skype", isChecked ? 1 : 0);
                    break;
                case R.id.more_notice_whatsapp_cb:
                    mNtfUsp.WriteKeyValue("whatsapp", isChecked ? 1 : 0);
                    break;
                case R.id.more_notice_facebook_cb:
                    mNtfUsp.WriteKeyValue("facebook", isChecked ? 1 : 0);
                    break;
                case R.id.more_notice_wechat_cb:
                    mNtfUsp.WriteKeyValue("wechat", isChecked ? 1 : 0);
                    break;
                case R.id.more_notice_qq_cb:
                    mNtfUsp.WriteKeyValue("qq", isChecked ? 1 : 0);
                    break;
                case R.id.more_notice_long_sit_cb:
                    mNtfUsp.WriteKeyValue("long_sit", isChecked ? 1 : 0);
                    // The flag is read back right after it is written, so the packet carries the
                    // new state. When no window was ever saved, the defaults give 8:00 to 20:00
                    // with period 1. For example, checking the box then sends
                    // setSitNotification(8, 0, 20, 0, 1, 1).
                    mService.writeRXCharacteristic(BtSerializeation.setSitNotification(mNtfUsp.GetValue("sit_starth", 8), mNtfUsp.GetValue("sit_startm", 0), mNtfUsp.GetValue("sit_endh", 20), mNtfUsp.GetValue("sit_endm", 0), mNtfUsp.GetValue("sit_period", 1), mNtfUsp.GetValue("long_sit", 0)));
                    break;
                case R.id.more_notice_medicine_cb:
                    mNtfUsp.WriteKeyValue("medical", isChecked ? 1 : 0);
                    // Same layout as the long-sit packet, built from the medical keys and the same
                    // 8:00 to 20:00, period 1 defaults.
                    mService.writeRXCharacteristic(BtSerializeation.setMedicalNotification(mNtfUsp.GetValue("medical_starth", 8), mNtfUsp.GetValue("medical_startm", 0), mNtfUsp.GetValue("medical_endh", 20), mNtfUsp.GetValue("medical_endm", 0), mNtfUsp.GetValue("medical_period", 1), mNtfUsp.GetValue("medical", 0)));
                    break;
                case R.id.more_notice_drinking_cb:
                    mNtfUsp.WriteKeyValue("drinking", isChecked ? 1 : 0);
                    // Same layout again, built from the drinking keys.
                    mService.writeRXCharacteristic(BtSerializeation.setDrinkingNotification(mNtfUsp.GetValue("drinking_starth", 8), mNtfUsp.GetValue("drinking_startm", 0), mNtfUsp.GetValue("drinking_endh", 20), mNtfUsp.GetValue("drinking_endm", 0), mNtfUsp.GetValue("drinking_period", 1), mNtfUsp.GetValue("drinking", 0)));
                    break;
                case R.id.more_notice_meeting_cb:
                    // The meeting packet takes the stored date and time rather than a window. Its
                    // defaults apply only when the meeting dialog has never saved a time. As in the
                    // dialog, the band takes the year less 2000 and the stored zero-based month
                    // plus one.
                    mNtfUsp.WriteKeyValue("meeting", isChecked ? 1 : 0);
                    // With nothing saved, this sends year 2016 - 2000 = 16, month 1 + 1 = 2, day
                    // 1, 12:00, and then the new flag.
                    mService.writeRXCharacteristic(BtSerializeation.setMeetingNotification(mNtfUsp.GetValue("year", 2016) - 2000, mNtfUsp.GetValue("mon", 1) + 1, mNtfUsp.GetValue("day", 1), mNtfUsp.GetValue("hour", 12), mNtfUsp.GetValue("min", 0), mNtfUsp.GetValue("meeting", 0)));
                    break;
            }
        }else{
            // The stored flag is not touched on this path, so putting the box back restores
            // agreement between the box and the store.
            buttonView.setChecked(!isChecked);
            Toast.makeText(NotificationActivity.this, R.string.no_connection_notification, Toast.LENGTH_SHORT).show();
        }
    }
}
