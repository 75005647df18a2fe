/*
 * Shows a picker of 13 delay choices, from 3 to 15 time units, and saves the chosen delay itself
 * under "phone_call_notify_delay" in the "main_sup" store. The picker index is therefore always
 * the delay minus 3. Each turn of the picker is written at once, and the Save and back buttons
 * only close the screen with RESULT_OK.
 */
package com.zalrenix.fitland;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zalrenix.fitland.db.UserSharedPerformence;

public class PhoneCallNoticeActivity extends Activity {
    private final String TAG = "PhoneCallNoticeActivity";
    /**
     * Entry i is the label for i + 3 units. The picker's 0 to 12 range shows the first 13 of
     * these.
     */
    private String[] mDelayPickerContent = new String[14];
    private NumberPicker mDelayTimePicker = null;
    private TextView mRstView = null;
    private UserSharedPerformence mPhoneCallUSP = null;
    private Button mPhoneCallSave = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_call_notice);
        for(int i = 0; i < mDelayPickerContent.length; i++){
            // For example, i = 0 gives "3 " followed by the unit string.
            mDelayPickerContent[i] = (i+3) + " " + getResources().getString(R.string.time_unit);
        }

        mPhoneCallUSP = new UserSharedPerformence(this, "main_sup");
        int notify_delay = mPhoneCallUSP.GetValue("phone_call_notify_delay", 3);
        ImageView mBacktoMenu = (ImageView) findViewById(R.id.menu_back_btn);
        mBacktoMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.w(TAG,"back to menu");
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK,intent);
                finish();
            }
        });
        mRstView = (TextView)findViewById(R.id.notice_delay_rst);
        mDelayTimePicker = (NumberPicker) findViewById(R.id.notice_delay_picker);
        mDelayTimePicker.setMinValue(0);
        mDelayTimePicker.setMaxValue(12);
        mDelayTimePicker.setDisplayedValues(mDelayPickerContent);
        mDelayTimePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mRstView.setText(getResources().getString(R.string.prefix_notice_call) + " " + mDelayPickerContent[newVal] + getResources().getString(R.string.subfix_notice_call));
                // Stores the delay rather than the index: index 2 saves 5.
                mPhoneCallUSP.WriteKeyValue("phone_call_notify_delay", newVal+3);
            }
        });
        mDelayTimePicker.setValue(notify_delay-3);
        mRstView.setText(getResources().getString(R.string.prefix_notice_call) + " " + mDelayPickerContent[notify_delay-3] + getResources().getString(R.string.subfix_notice_call));
        mPhoneCallSave = (Button)findViewById(R.id.phone_call_save);
        mPhoneCallSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes nothing, because every change was already saved when the picker moved.
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK,intent);
                finish();
            }
        });
    }
}
