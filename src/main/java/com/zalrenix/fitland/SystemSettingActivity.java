/*
 * Shows the device settings screen: length unit, display language, the sync switch, device reboot
 * and a find-device button. onCreate binds UartService asynchronously, so mService stays null
 * until onServiceConnected runs, and every command sent to the device first checks it. Choices are
 * saved through UserSharedPerformence under the "system_setting" store with the keys length_unit,
 * language and sync_enable, and are read back to fill the labels. The unit and language pickers
 * are AlertDialogs backed by ItemAdapter over ItemContent rows, where an icon status of 1 marks
 * the ticked row. Confirming a language saves it and relaunches the app through its launch intent.
 */
package com.zalrenix.fitland;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrenix.fitland.db.UserSharedPerformence;
import com.zalrenix.fitland.service.BtSerializeation;
import com.zalrenix.fitland.service.UartService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SystemSettingActivity extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private ImageView mBacktoMenu = null;
    private TextView  mSetingSyncStatus = null;
    private CheckBox  mSettingSyncCheckBox = null;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null before binding
     * finishes and after the service drops.
     */
    private UartService mService = null;
    /**
     * Replaced with a new builder each time the unit or language dialog is opened.
     */
    public AlertDialog.Builder dialogBuilder = null;
    UserSharedPerformence mSystemSettingPerformence = null;
    private RelativeLayout mUnitSettingL;
    private RelativeLayout mLanguiageL;
    private RelativeLayout mAboutUsL;
    private RelativeLayout mUpgradeSettingL;
    private RelativeLayout mDeviceRebootL;
    private TextView mUnitSettingT;
    private TextView mLanguiageSettingT;
    /**
     * Language code waiting in the open language dialog; the OK button writes it to the "language"
     * key.
     */
    String language_unit = null;
    /**
     * The mKm/mEm pair is 1 or 0 with exactly one of them set, and supplies the tick state of the
     * two unit rows.
     */
    public int mKm=0;
    public int mEm=0;
    /**
     * The three language flags are recomputed from the stored language each time the dialog opens,
     * so these starting values only stand until then.
     */
    public int mTW=0;
    public int mCN=1;
    public int mEN=0;

    private RelativeLayout mFindDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);
        mBacktoMenu = (ImageView) findViewById(R.id.menu_back_btn);
        mBacktoMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                Log.w("SystemSettingActivity", "back to menu");
                finish();
            }
        });
        service_init();
        mSystemSettingPerformence=new UserSharedPerformence(this, "system_setting");
        // Only the stored value "em" selects the english unit; any other value, including the
        // default "km", selects metric.
        if(mSystemSettingPerformence.getValue("length_unit", "km").equals("em")) {
            mEm = 1;
            mKm = 0;
        } else {
            mKm = 1;
            mEm = 0;

        }
        mUnitSettingL = (RelativeLayout) findViewById(R.id.setting_unit_setting);
        mUnitSettingL.setOnClickListener(this);
        mLanguiageL = (RelativeLayout) findViewById(R.id.setting_language_setting);
        mLanguiageL.setOnClickListener(this);
        mAboutUsL = (RelativeLayout) findViewById(R.id.setting_aboutus_setting);
        mAboutUsL.setOnClickListener(this);
        mUpgradeSettingL = (RelativeLayout) findViewById(R.id.setting_upgrade_setting);
        mUpgradeSettingL.setOnClickListener(this);
        mDeviceRebootL = (RelativeLayout) findViewById(R.id.setting_restart_setting);
        mDeviceRebootL.setOnClickListener(this);
        mUnitSettingT = (TextView) findViewById(R.id.setting_length_unit);
        mLanguiageSettingT = (TextView)  findViewById(R.id.setting_language_unit);
        mSetingSyncStatus = (TextView)  findViewById(R.id.setting_sync_status);
        mSettingSyncCheckBox = (CheckBox)  findViewById(R.id.setting_sync_switch);
        mSettingSyncCheckBox.setOnCheckedChangeListener(this);
        // sync_enable is an int: 0 means off and any other value means on.
        int sync_enable = mSystemSettingPerformence.GetValue("sync_enable", 0);
        // The listener is attached above, so checking the box here fires onCheckedChanged. For
        // example, a stored 1 writes 1 back and sets the same "on" text.
        mSettingSyncCheckBox.setChecked((sync_enable==0)?false:true);
        mSetingSyncStatus.setText((sync_enable==0) ? R.string.text_off:R.string.text_on);
        if(mSystemSettingPerformence.getValue("length_unit", "km").equals("em")) {
            mUnitSettingT.setText(R.string.setting_length_unit_english);
        } else {
            mUnitSettingT.setText(R.string.setting_length_unit_metric);
        }
        // Any value other than zh_CN or zh_TW, including the default en_US, shows the English
        // label.
        String lan=mSystemSettingPerformence.getValue("language", "en_US");
        if(lan.equals("zh_CN")) {
            mLanguiageSettingT.setText(R.string.setting_language_chinese);
        }else if(lan.equals("zh_TW")) {
            mLanguiageSettingT.setText(R.string.setting_language_chinese_TW);
        }else {
            mLanguiageSettingT.setText(R.string.setting_language_english);
        }

        mFindDevice = (RelativeLayout)findViewById(R.id.setting_find_device);
        mFindDevice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The find command goes out once per press, on ACTION_DOWN, together with the
                // pressed colour; ACTION_UP turns the row back to white.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    view.setBackgroundColor(getResources().getColor(R.color.material_blue_grey_800));
                    if (mService != null) {
                        mService.writeRXCharacteristic(BtSerializeation.findDeviceInstra());
                    }
                }
                else if(motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    view.setBackgroundColor(Color.WHITE);
                }
                // Returning true consumes every touch event on this row.
                return true;
            }
        });
        mFindDevice.setOnClickListener(new RelativeLayout.OnClickListener() {
           @Override
           public void onClick(View view) {

           }
        });

    }

    /**
     * Uses reflection to set the private mShowing flag declared on the dialog's superclass (Dialog
     * for an AlertDialog). While it is false, Dialog's dismiss treats the dialog as already
     * hidden, so it stays on screen; true lets the next dismiss close it. Any exception, such as
     * the field not existing, is printed and ignored, and the dialog then behaves normally.
     */
    private void canCloseDialog(DialogInterface dialogInterface, boolean close)
    {
        try {
            Field field = dialogInterface.getClass()
                    .getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialogInterface, close);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.setting_unit_setting:{
                ArrayList<ItemContent> contents = new ArrayList<ItemContent>();
                // The row order fixes what the index i means below: 0 is english and 1 is metric.
                // mEm and mKm tick the unit that is currently saved.
                contents.add(new ItemContent(R.string.setting_length_unit_english, mEm, 0));
                contents.add(new ItemContent(R.string.setting_length_unit_metric, mKm, 0));
                final ItemAdapter itemAdapter=new ItemAdapter(this, R.layout.selector_item, contents);
                dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.setting_unit);
                // A list dialog built with setAdapter closes after an item is tapped, so this
                // listener runs once per opening.
                dialogBuilder.setAdapter(itemAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.w("SystemSettingActivity", "dialogBuilder onClick id:" + i);
                        mUnitSettingT.setText(contents.get(i).getmText());
                        String unit="";
                        if(i==0) {
                            unit="em";
                            mEm=1;
                            mKm=0;
                        }else {
                            unit="km";
                            mEm=0;
                            mKm=1;
                        }
                        mSystemSettingPerformence.WriteKeyValue("length_unit", unit);
                        if (mService != null) {
                            // Worked case: tapping row 1 stores "km" and passes 0x01 to
                            // setDistanceUnit, while row 0 stores "em" and passes 0x00. The device
                            // command is skipped when the service is not bound.
                            mService.writeRXCharacteristic(BtSerializeation.setDistanceUnit((unit.equals("km"))?0x01:0x00));
                        }
                    }
                });
                dialogBuilder.create().show();
            }break;
            case R.id.setting_language_setting:{
                // Clearing all three flags and then setting one from the saved value opens the
                // dialog with the current language ticked.
                String lan=mSystemSettingPerformence.getValue("language","en_US");
                mEN=0;
                mTW=0;
                mCN=0;
                // OK without a tap keeps the ticked language instead of saving none.
                language_unit=lan;
                if(lan.equals("zh_CN")) {
                    mCN=1;
                }else if(lan.equals("zh_TW")) {
                    mTW=1;
                }else {
                    mEN=1;
                }
                ArrayList<ItemContent> contents = new ArrayList<ItemContent>();
                // The switch in the tap handler depends on this order: 0 is zh_CN, 1 is en_US and
                // 2 is zh_TW. Only the last row passes 1 for div2, which shows that divider.
                contents.add(new ItemContent(R.string.setting_language_chinese, mCN, 0));
                contents.add(new ItemContent(R.string.setting_language_english, mEN, 0));
                contents.add(new ItemContent(R.string.setting_language_chinese_TW, mTW, 1));
                final ItemAdapter itemAdapter=new ItemAdapter(this, R.layout.selector_item, contents);
                dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.setting_language);
                dialogBuilder.setAdapter(itemAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.w("SystemSettingActivity", "dialogBuilder onClick id:" + i);
                        mLanguiageSettingT.setText(contents.get(i).getmText());
                        language_unit="zh_CN";
                        // An index outside 0 to 2 cannot come from this three-row list, so the
                        // zh_CN preset above is always overwritten.
                        switch (i) {
                            case 0: {mCN = 1;mTW=0;mEN=0;language_unit = "zh_CN";} break;
                            case 1: {mCN = 0;mTW=0;mEN=1;language_unit = "en_US";} break;
                            case 2: {mCN = 0;mTW=1;mEN=0;language_unit = "zh_TW";} break;
                        }
                        // keep the dialog open so the selection can be changed before confirming
                        canCloseDialog(dialogInterface, false);
                        // Clears every tick and then ticks the tapped row. notifyDataSetChanged
                        // redraws the list; tapping row 2, for example, leaves only the zh_TW row
                        // ticked.
                        for(int j=0;j<contents.size();j++) {
                            contents.get(j).setmIconStatus(0);
                        }
                        contents.get(i).setmIconStatus(1);
                        itemAdapter.notifyDataSetChanged();
                    }
                });
                // Back and touches outside the dialog cannot close it, so only OK or Cancel end
                // it, and both restore mShowing.
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton(R.string.global_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Saves the choice before restartApplication so that it is stored by the
                        // time the app is relaunched.
                        mSystemSettingPerformence.WriteKeyValue("language", language_unit);
                        // A list tap left mShowing false; restoring it lets this button's dismiss
                        // close the dialog.
                        canCloseDialog(dialogInterface, true);
                        restartApplication();
                    }
                });
                dialogBuilder.setNegativeButton(R.string.global_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Closes the dialog without saving anything. language_unit and the flags
                        // keep the tapped values, but the next opening resets them from the store.
                        canCloseDialog(dialogInterface, true);
                    }
                });
                dialogBuilder.create().show();
            }break;
            case R.id.setting_restart_setting:{
                // Reboot is only offered while the service is bound and reports
                // STATE_CONNECTED. Otherwise the home_not_bind notice is shown instead.
                if(mService!=null&&mService.getBlueToothStatus()==BluetoothProfile.STATE_CONNECTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.notice);
                    builder.setMessage(R.string.reboot_conform);
                    builder.setPositiveButton(R.string.global_btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The dialog is dismissed first, then the reboot command built by
                            // BtSerializeation is sent through the bound service.
                            mService.writeRXCharacteristic(BtSerializeation.setReboot());
                        }
                    });
                    builder.setNegativeButton(R.string.global_btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else {
                    AlertDialog.Builder builder  = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.home_not_bind);
                    builder.setPositiveButton(R.string.global_btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }break;

         }

    }
    private void  restartApplication() {
        // Gets the launch intent of this app's own package. FLAG_ACTIVITY_CLEAR_TOP closes the
        // activities above an existing instance of that activity in the task, so the app restarts
        // from its entry screen.
        Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
    private void service_init() {
        Intent bindIntent = new Intent(this, UartService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. Binding completes later
        // through mServiceConnection, not before this call returns.
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast assumes the service hands back its in-process UartService.LocalBinder.
            mService = ((UartService.LocalBinder) rawBinder).getService();
            Log.w("SystemSettingActivity", "onServiceConnected mService= " + mService);
            // If initialize() returns false the screen closes; onDestroy still unbinds.
            if (!mService.initialize()) {
                Log.e("SystemSettingActivity", "Unable to initialize Bluetooth");
                finish();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Runs when the service connection is lost unexpectedly. After this, the null checks
            // skip every device command.
            mService = null;
        }
    };

    @Override
    protected void onDestroy() {
        // Matches the bindService call made in onCreate, so the connection is released when the
        // screen goes away.
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Every change of the switch saves 1 or 0 and updates the on/off text to match.
        if(mSetingSyncStatus!=null) {
            if(b) {
                mSetingSyncStatus.setText(R.string.text_on);
                mSystemSettingPerformence.WriteKeyValue("sync_enable", 1);
            } else {
                mSetingSyncStatus.setText(R.string.text_off);
                mSystemSettingPerformence.WriteKeyValue("sync_enable", 0);
            }

        }
    }

    /***********************************ItemAdapter****************************************/
    public class ItemAdapter extends ArrayAdapter {
        /**
         * The layout resource inflated for each row, here R.layout.selector_item.
         */
        private int mRes;
        private Context mContext = null;
        private List<ItemContent> mList = null;
        private LayoutInflater mLI;

        /**
         * The raw List is stored as List<ItemContent> without a check, so callers must pass only
         * ItemContent rows.
         */
        public ItemAdapter(Context context, int resource,
                           @SuppressWarnings("rawtypes") List objects) {
            super(context, resource, objects);
            this.mContext = context;
            this.mRes = resource;
            this.mList = objects;
            mLI = LayoutInflater.from(this.mContext);
        }

        public int getViewTypeCount() {
            return mList.size();
        }
        /**
         * Reuses convertView when one is given and inflates a new row otherwise. Text, icon and
         * divider are set on every call, so a recycled row never keeps the state of an earlier
         * position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Inflating with a null parent skips the parent's layout parameters for the row
                // root.
                convertView = mLI.inflate(mRes, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.item_text);
            tv.setText(mList.get(position).getmText());

            // An icon status of 1 shows the tick and any other value hides it. INVISIBLE keeps the
            // icon's space, so row text stays aligned.
            if(mList.get(position).getmIconStatus() == 1) {
                ImageView img = (ImageView) convertView.findViewById(R.id.item_icon);
                img.setVisibility(View.VISIBLE);
            } else {
                ImageView img = (ImageView) convertView.findViewById(R.id.item_icon);
                img.setVisibility(View.INVISIBLE);
            }

            // Same rule for the div2 view: 1 shows it and any other value hides it while keeping
            // its space.
            if(mList.get(position).getmDiv2Status() == 1) {
                convertView.findViewById(R.id.div2).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.div2).setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }
    /********************************** ItemContent **************************************/
    public  class ItemContent {
        /**
         * mText is a string resource id, mIconStatus 1 marks the ticked row, and mDiv2Status 1
         * shows the div2 view.
         */
        int mText;
        int mIconStatus;
        int mDiv2Status;
        public ItemContent(int text, int iconstatus, int div2status) {
            super();
            this.mText = text;
            this.mIconStatus = iconstatus;
            this.mDiv2Status = div2status;
        }
        public int getmText() {
            return mText;
        }
        public int getmIconStatus() {
            return mIconStatus;
        }
        public int getmDiv2Status() {
            return mDiv2Status;
        }
        /**
         * Only the tick state can change after construction; the language dialog uses this to move
         * the tick on each tap.
         */
        public void setmIconStatus(int status) { this.mIconStatus = status;}
    }

}
