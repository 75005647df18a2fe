/*
 * Lets the user set a window and interval for long-sitting reminders, saving them locally and on a
 * connected device. The constructor logs and keeps the UART service and store. onCreate inflates a
 * title-less layout, and initView finds the four pickers, fixes their ranges, and only then loads
 * the sit_ values, defaulting to 08:00–20:00 and period index 1. Save writes those keys, sends one
 * BtSerializeation packet that also carries the stored long_sit value, and dismisses.
 */
package com.zalrenix.fitland.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.zalrenix.fitland.R;
import com.zalrenix.fitland.db.UserSharedPerformence;
import com.zalrenix.fitland.service.BtSerializeation;
import com.zalrenix.fitland.service.UartService;

public class LongSitNotificationDialog extends Dialog {
    private UartService mService = null;
    private Context mContext = null;
    private Button mSaveBtn = null;
    private Spinner mSelector = null;
    /**
     * Shared store: it seeds the pickers, receives the new values on save, and provides the
     * long_sit flag, which this dialog only reads.
     */
    private UserSharedPerformence mNtfUsp = null;

    private NumberPicker mStartHour;
    private NumberPicker mStartMin;
    private NumberPicker mEndHour;
    private NumberPicker mEndMin;


    public LongSitNotificationDialog(Context context, UartService serv, UserSharedPerformence usp) {
        super(context, android.R.style.Theme_Dialog);
        // Logs the service reference passed in, which shows at open time whether a service object
        // was supplied.
        Log.w("Sit Dialog", "LongSitNotificationDialog service:" + serv);
        mContext = context;
        mService = serv;
        mNtfUsp = usp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, since Android refuses window feature requests after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.long_sit_setting);

        initView();
    }

    private void initView(){
        mSelector = (Spinner)findViewById(R.id.period_spinner);

        mStartHour = (NumberPicker)findViewById(R.id.long_sit_start_hour);
        mStartMin = (NumberPicker)findViewById(R.id.long_sit_start_min);
        mEndHour = (NumberPicker)findViewById(R.id.long_sit_end_hour);
        mEndMin = (NumberPicker)findViewById(R.id.long_sit_end_min);

        mStartHour.setMinValue(0);
        mStartHour.setMaxValue(23);
        // Blocking descendant focus stops the embedded edit field from grabbing focus, so hours
        // change by scrolling only.
        mStartHour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        mStartMin.setMinValue(0);
        mStartMin.setMaxValue(59);
        mStartMin.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        mEndHour.setMaxValue(23);
        mEndHour.setMinValue(0);
        mEndHour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        mEndMin.setMaxValue(59);
        mEndMin.setMinValue(0);
        mEndMin.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Ranges are configured above before any setValue, because NumberPicker clamps each value
        // to its current bounds.
        mSelector.setSelection(mNtfUsp.GetValue("sit_period", 1));

        mStartHour.setValue(mNtfUsp.GetValue("sit_starth", 8));
        mStartMin.setValue(mNtfUsp.GetValue("sit_startm", 0));
        mEndHour.setValue(mNtfUsp.GetValue("sit_endh", 20));
        mEndMin.setValue(mNtfUsp.GetValue("sit_endm", 0));

        mSaveBtn = (Button)findViewById(R.id.sitting_save);
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNtfUsp.WriteKeyValue("sit_period", (int)mSelector.getSelectedItemId());

                mNtfUsp.WriteKeyValue("sit_starth", mStartHour.getValue());
                mNtfUsp.WriteKeyValue("sit_startm", mStartMin.getValue());
                mNtfUsp.WriteKeyValue("sit_endh", mEndHour.getValue());
                mNtfUsp.WriteKeyValue("sit_endm", mEndMin.getValue());

                // Built from the current picker values and spinner item id, together with the
                // long_sit value (default 0). The store writes just above already hold the same
                // numbers, so storage and device receive matching settings.
                mService.writeRXCharacteristic(BtSerializeation.setSitNotification( mStartHour.getValue(), mStartMin.getValue(), mEndHour.getValue(), mEndMin.getValue(),
                        (int)mSelector.getSelectedItemId(), mNtfUsp.GetValue("long_sit", 0)));
                dismiss();
            }
        });
    }
}
