/*
 * Lets the user choose a time window and repeat period for medicine reminders, and stores them
 * both locally and on a connected device. The constructor keeps the UART service and key-value
 * store. onCreate shows a title-less layout, after which initView locates the pickers, sets their
 * 0–23 and 0–59 ranges, and loads the medical_ values (defaults 08:00 to 20:00, period index 1).
 * The save button persists the five keys, sends a BtSerializeation packet including the stored
 * medical value, and closes the dialog.
 */
package com.zalrenix.fitland.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.zalrenix.fitland.R;
import com.zalrenix.fitland.db.UserSharedPerformence;
import com.zalrenix.fitland.service.BtSerializeation;
import com.zalrenix.fitland.service.UartService;

public class MedicialNotificationDialog extends Dialog {
    private UartService mService = null;
    private Context mContext = null;
    private Button mSaveBtn = null;
    private Spinner mSelector = null;
    /**
     * Read while building the view and written on save. The medical on/off value is taken from it
     * but never written here.
     */
    private UserSharedPerformence mNtfUsp;

    private NumberPicker mStartHour;
    private NumberPicker mStartMin;
    private NumberPicker mEndHour;
    private NumberPicker mEndMin;

    public MedicialNotificationDialog(Context context, UartService serv, UserSharedPerformence usp) {
        super(context, android.R.style.Theme_Dialog);
        mContext = context;
        mService = serv;
        mNtfUsp = usp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, because window features cannot be requested once content
        // exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.eat_medicine_settings);

        initView();
    }

    private void initView(){
        mSelector = (Spinner)findViewById(R.id.period_spinner);

        mStartHour = (NumberPicker)findViewById(R.id.medical_start_hour);
        mStartMin = (NumberPicker)findViewById(R.id.medical_start_min);
        mEndHour = (NumberPicker)findViewById(R.id.medical_end_hour);
        mEndMin = (NumberPicker)findViewById(R.id.medical_end_min);

        mStartHour.setMinValue(0);
        mStartHour.setMaxValue(23);
        // Blocking descendant focus prevents the picker's text field from taking focus, so input
        // is by scrolling.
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

        // Picker ranges are already set at this point, which matters because NumberPicker clamps
        // setValue into the current bounds.
        mSelector.setSelection(mNtfUsp.GetValue("medical_period", 1));

        mStartHour.setValue(mNtfUsp.GetValue("medical_starth", 8));
        mStartMin.setValue(mNtfUsp.GetValue("medical_startm", 0));
        mEndHour.setValue(mNtfUsp.GetValue("medical_endh", 20));
        mEndMin.setValue(mNtfUsp.GetValue("medical_endm", 0));

        mSaveBtn = (Button)findViewById(R.id.sitting_save);
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNtfUsp.WriteKeyValue("medical_period", (int)mSelector.getSelectedItemId());

                mNtfUsp.WriteKeyValue("medical_starth", mStartHour.getValue());
                mNtfUsp.WriteKeyValue("medical_startm", mStartMin.getValue());
                mNtfUsp.WriteKeyValue("medical_endh", mEndHour.getValue());
                mNtfUsp.WriteKeyValue("medical_endm", mEndMin.getValue());

                // The device receives the live picker values and the selected item id, plus the
                // stored medical value defaulting to 0. This happens after the store writes, so
                // the new settings persist before the send.
                mService.writeRXCharacteristic(BtSerializeation.setMedicalNotification( mStartHour.getValue(), mStartMin.getValue(), mEndHour.getValue(), mEndMin.getValue(),
                        (int)mSelector.getSelectedItemId(), mNtfUsp.GetValue("medical", 0)));
                dismiss();
            }
        });
    }
}
