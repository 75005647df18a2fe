/*
 * Lets the user choose a daily window and an interval for drinking reminders, and keeps the choice
 * both in a key-value store and on a connected device. The constructor takes the store and the
 * UART service. onCreate builds a title-less layout, and initView then fills the four hour and
 * minute pickers and the period spinner from stored values, defaulting to 08:00–20:00 and period
 * index 1. Pressing save writes the five drinking_ keys, sends one packet built by
 * BtSerializeation, and closes the dialog.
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

public class DrinkinglNotificationDialog extends Dialog {
    private UartService mService = null;
    private Context mContext = null;
    private Button mSaveBtn = null;
    private Spinner mPeriodSelector = null;
    /**
     * The store is read when the view is built and written on save. It also supplies the drinking
     * on/off value, which this dialog reads but never writes.
     */
    private UserSharedPerformence mNtfUsp ;

    private NumberPicker mStartHour;
    private NumberPicker mStartMin;
    private NumberPicker mEndHour;
    private NumberPicker mEndMin;

    public DrinkinglNotificationDialog(Context context, UartService serv, UserSharedPerformence usp) {
        super(context, android.R.style.Theme_Dialog);
        mContext = context;
        mService = serv;
        mNtfUsp = usp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, because Android rejects
        // window feature requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.drinking_settings);
        initView();
    }

    private void initView(){
        mStartHour = (NumberPicker)findViewById(R.id.drinking_start_hour);
        mStartHour.setMinValue(0);
        mStartHour.setMaxValue(23);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values are changed by scrolling rather than typing.
        mStartHour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        mStartMin = (NumberPicker)findViewById(R.id.drinking_start_min);
        mStartMin.setMinValue(0);
        mStartMin.setMaxValue(59);
        mStartMin.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        mEndHour = (NumberPicker)findViewById(R.id.drinking_end_hour);
        mEndHour.setMaxValue(23);
        mEndHour.setMinValue(0);
        mEndHour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        mEndMin = (NumberPicker)findViewById(R.id.drinking_end_min);
        mEndMin.setMaxValue(59);
        mEndMin.setMinValue(0);
        mEndMin.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        mPeriodSelector = (Spinner)findViewById(R.id.period_spinner);
        mPeriodSelector.setSelection(mNtfUsp.GetValue("drinking_period", 1));

        // Values are set only after every picker's range is fixed, because NumberPicker clamps
        // setValue to the current minimum and maximum. For example, a stored end hour of 20 needs
        // the 0–23 range to already be in place.
        mStartHour.setValue(mNtfUsp.GetValue("drinking_starth", 8));
        mStartMin.setValue(mNtfUsp.GetValue("drinking_startm", 0));
        mEndHour.setValue(mNtfUsp.GetValue("drinking_endh", 20));
        mEndMin.setValue(mNtfUsp.GetValue("drinking_endm", 0));

        mSaveBtn = (Button)findViewById(R.id.drinking_save);
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNtfUsp.WriteKeyValue("drinking_period", (int)mPeriodSelector.getSelectedItemId());
                mNtfUsp.WriteKeyValue("drinking_starth", mStartHour.getValue());
                mNtfUsp.WriteKeyValue("drinking_startm", mStartMin.getValue());
                mNtfUsp.WriteKeyValue("drinking_endh", mEndHour.getValue());
                mNtfUsp.WriteKeyValue("drinking_endm", mEndMin.getValue());

                // The packet takes the live picker values, plus the stored drinking value with a
                // default of 0. The store writes above run first, so the new settings are already
                // saved before the send is attempted.
                mService.writeRXCharacteristic(BtSerializeation.setDrinkingNotification(mStartHour.getValue(), mStartMin.getValue(), mEndHour.getValue(), mEndMin.getValue(),
                        (int)mPeriodSelector.getSelectedItemId(), mNtfUsp.GetValue("drinking", 0)));
                dismiss();
            }
        });

    }
}
