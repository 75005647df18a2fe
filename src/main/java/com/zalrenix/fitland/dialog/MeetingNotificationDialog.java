/*
 * Lets the user pick one meeting date and time, shows them as text, and on save stores them and
 * sends them to the connected device. Five int fields hold the current choice. initView loads them
 * from the store. Tapping the date or time text opens a platform picker that writes into those
 * fields, and a dismiss listener then redraws the matching text. The save button copies the fields
 * to the year, mon, day, hour and min keys and sends one packet through the UART service before
 * closing.
 */
package com.zalrenix.fitland.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalrenix.fitland.R;
import com.zalrenix.fitland.db.UserSharedPerformence;
import com.zalrenix.fitland.service.BtSerializeation;
import com.zalrenix.fitland.service.UartService;

public class MeetingNotificationDialog extends Dialog {
    private UartService mService = null;
    private Context mContext = null;
    private Button mSaveBtn = null;

    /**
     * Each text view doubles as the button that opens its picker, and shows the current field
     * values.
     */
    private TextView mMeetingDate;
    private TextView mMeetingTime;

    private DatePickerDialog mDatePicker;
    private TimePickerDialog mTimePicker;

    /**
     * This field and the four after it are the single source of the selection, shared by both
     * pickers, both text views and the save handler.
     */
    private int year;
    /**
     * Kept 0-based, as DatePickerDialog reports months, and shown with 1 added.
     */
    private int mon;
    private int day;
    private int hour;
    private int min;

    private UserSharedPerformence mNtfUsp;

    public MeetingNotificationDialog(Context context, UartService serv, UserSharedPerformence usp) {
        super(context);
        mContext = context;
        mService = serv;
        mNtfUsp = usp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.meeting_settings);

        initView();
    }

    private void initView(){
        mMeetingDate = (TextView)findViewById(R.id.meeting_date);
        mMeetingTime = (TextView)findViewById(R.id.meeting_time);

        // With nothing stored, the defaults are 2016, month index 1, day 1 and 12:00. The text
        // below then reads 2016-2-1 and 12:0, since neither month nor minute is zero-padded.
        year = mNtfUsp.GetValue("year", 2016);
        mon = mNtfUsp.GetValue("mon", 1);
        day = mNtfUsp.GetValue("day", 1);
        hour = mNtfUsp.GetValue("hour", 12);
        min = mNtfUsp.GetValue("min", 0);

        mMeetingDate.setText(year + "-" + (mon + 1) + "-" + day);
        mMeetingTime.setText(hour + ":" + min);

        mMeetingDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new picker is built on every tap and seeded from the current fields, so it
                // opens on the last chosen date.
                mDatePicker = new DatePickerDialog(
                        mContext , new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int getYear,
                                          int getMon, int getDay) {
                        // Only the fields change here; the text is refreshed by the dismiss
                        // listener.
                        year = getYear;
                        mon = getMon;
                        day = getDay;
                    }
                }, year, mon, day);
                mDatePicker.show();
                // Attached after show, but it still runs when the picker closes, whether it was
                // set or cancelled. On cancel the fields are unchanged, so the previous date is
                // drawn again.
                mDatePicker.setOnDismissListener(new OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        mMeetingDate.setText(year +"-"+(mon+1)+"-"+day);
                    }});
            }
        });

        mMeetingTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTimePicker = new TimePickerDialog(
                        mContext, new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker timerPick, int getHour,
                                          int getMin) {
                        hour = getHour;
                        min = getMin;
                    }
                }, hour, min, true);
                mTimePicker.show();
                mTimePicker.setOnDismissListener(new OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // Runs after onTimeSet when a time is confirmed. Minutes stay unpadded, so
                        // 9:05 is shown as 9:5.
                        mMeetingTime.setText(hour+":"+min);
                    }});
            }
        });
        mSaveBtn = (Button)findViewById(R.id.sitting_save);
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store keeps the full year and the 0-based month, which initView and the date
                // picker expect. For example, 2016, index 1 and day 1 are stored as they are, but
                // sent as 16, 2 and 1.
                mNtfUsp.WriteKeyValue("year", year);
                mNtfUsp.WriteKeyValue("mon", mon);
                mNtfUsp.WriteKeyValue("day", day);
                mNtfUsp.WriteKeyValue("hour", hour);
                mNtfUsp.WriteKeyValue("min", min);

                // The device takes the year as an offset from 2000 and a 1-based month
                mService.writeRXCharacteristic(BtSerializeation.setMeetingNotification( year - 2000, mon + 1, day, hour, min,
                        mNtfUsp.GetValue("meeting", 0)));
                // Dismissed only after both the store writes and the send call have returned.
                dismiss();
            }
        });

    }
}
