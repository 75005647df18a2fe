/*
 * Lets the user view and edit gender, birthday, height and weight, kept in a UserSharedPerformence
 * store named "user_info". When the screen leaves, it hands a byte array built from those values
 * back to the caller. onCreate reads each stored value with a default, fills the text views and
 * pickers, and wires listeners so that each confirm button writes the picked value back to the
 * store. Opening one of the three pickers hides the other two. The back image and the back key
 * both call saveDateToDevice, which parses age, height and weight back out of the displayed texts,
 * then finish with RESULT_OK and the array in the "value" extra.
 */
package com.zalrenix.fitland;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrenix.fitland.db.UserSharedPerformence;
import com.zalrenix.fitland.service.BtSerializeation;

import java.util.Calendar;

public class UserInfoInfoActivity extends Activity {

	private ImageView mBacktoMenu = null;
	private RadioGroup mRadioGroup = null;
	private UserSharedPerformence mMyInfoSharedPerformence = null;
	private TextView mFemaleTextView = null;
	private TextView mMaleTextView = null;
	private TextView mBirthdayTextView = null;
	
	/**
	 * Its text has the form "<age> <label>". saveDateToDevice reads the age back from this text
	 * rather than from the store, so the leading number and the space must stay.
	 */
	private TextView mAgeTextView = null;

	private TextView mHeightTextView = null;
	private TextView mWeightTextView = null;
	private DatePicker mDatePicker = null;
	private RelativeLayout mDatePickerSelecter = null;
	private TextView mDataCancle = null;
	private TextView mDataConfirm = null;
	
	/**
	 * Its text is the height number followed directly by a unit from mHeightUnit, the form
	 * saveDateToDevice strips two characters from.
	 */
	private TextView mHeight = null;
	private RelativeLayout mHeightPicker = null;
	private NumberPicker mHeightValuePicker = null;
	private NumberPicker mHeightUnitPicker = null;
	private RelativeLayout mHeightCancleSure = null;
	private TextView mHeightCancle = null;
	private TextView mHeightSure = null;
	/**
	 * The index matches mHeightUnitPicker's value: 0 is "cm", 1 is "in". Every entry has two
	 * letters, which the parser in saveDateToDevice depends on.
	 */
	private String[] mHeightUnit = new String[]{"cm", "in"};
	
	/**
	 * Its text is the weight number followed directly by a unit from mWeightUnit, parsed the same
	 * way as mHeight.
	 */
	private TextView mWeight = null;
	private RelativeLayout mWeightPicker = null;
	private NumberPicker mWeightValuePicker = null;
	private NumberPicker mWeightUnitPicker = null;
	private RelativeLayout mWeightCancleSure = null;
	private TextView mWeightCancle = null;
	private TextView mWeightSure = null;
	/**
	 * The index matches mWeightUnitPicker's value. Both entries are two letters long, as the
	 * weight parser expects.
	 */
	private String[] mWeightUnit = new String[]{"kg", "kl"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_info);
		
		// Every key used below (gender, birthday, age, height, height_unit, weight, weight_unit)
		// is read from or written to this one store.
		mMyInfoSharedPerformence = new UserSharedPerformence(UserInfoInfoActivity.this, "user_info");
		
		mBacktoMenu = (ImageView)findViewById(R.id.menu_back_btn);
		mBacktoMenu.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.w("MyInfoActivity","back to menu");
				
				Intent intent = new Intent(); 
				// The profile is built from the views before finish, so the caller receives it
				// under the key "value".
				intent.putExtra("value", saveDateToDevice()); 
				UserInfoInfoActivity.this.setResult(RESULT_OK,intent); 
				UserInfoInfoActivity.this.finish();
			}
			
		});
		
		mMaleTextView = (TextView)findViewById(R.id.gender_male_text);
		mFemaleTextView = (TextView)findViewById(R.id.gender_female_text);
		mRadioGroup = (RadioGroup)findViewById(R.id.gender_selector_icon);
		
		RadioButton rb_female = (RadioButton)findViewById(
				R.id.gender_female_icon);
		// The gender choice is stored as soon as it is clicked, not only when the screen is left.
		rb_female.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.w("MyInfoActivity","select female");
				mFemaleTextView.setBackground(getResources().getDrawable(R.drawable.ota_upgrade_btn));
				mMaleTextView.setBackground(getResources().getDrawable(R.drawable.ota_upgrade_btn_off));
				mMyInfoSharedPerformence.WriteKeyValue("gender", "female");
			}
			
		});
		RadioButton rb_male = (RadioButton)findViewById(
				R.id.gender_male_icon);
		rb_male.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.w("MyInfoActivity","select gender male");
				mMaleTextView.setBackground(getResources().getDrawable(R.drawable.ota_upgrade_btn));
				mFemaleTextView.setBackground(getResources().getDrawable(R.drawable.ota_upgrade_btn_off));
				mMyInfoSharedPerformence.WriteKeyValue("gender", "male");
			}
			
		});
		// Gender defaults to "male". Each branch writes the value back, so the key exists after
		// the first visit.
		String gender = mMyInfoSharedPerformence.getValue("gender", "male");
		Log.w("MyInfoActivity","user info gender:"+gender);
		if (gender.equals("female")) {
			rb_female.setChecked(true);
			mFemaleTextView.setBackground(getResources().getDrawable(R.drawable.ota_upgrade_btn));
			mMaleTextView.setBackground(getResources().getDrawable(R.drawable.ota_upgrade_btn_off));
			mMyInfoSharedPerformence.WriteKeyValue("gender", "female");
		} else {
			rb_male.setChecked(true);
			mMaleTextView.setBackground(getResources().getDrawable(R.drawable.ota_upgrade_btn));
			mFemaleTextView.setBackground(getResources().getDrawable(R.drawable.ota_upgrade_btn_off));
			mMyInfoSharedPerformence.WriteKeyValue("gender", "male");
		}
		// The birthday is stored as year-month-day with a 1-based month. The default "1990-7-1"
		// gives year 1990, month 7 and day 1. The string must split into at least three integer
		// parts, or the lines below throw.
		String tmp = mMyInfoSharedPerformence.getValue("birthday", "1990-7-1");
		String[] data = tmp.split("-");
		final int year = Integer.valueOf(data[0]);
		int month = Integer.valueOf(data[1]);
		int day = Integer.valueOf(data[2]);
		
		mDatePicker = (DatePicker)findViewById(R.id.date_picker);
		// the stored month is 1-based, DatePicker expects 0-based
		mDatePicker.init(year, month - 1, day, new OnDateChangedListener(){

			// Date changes are not tracked here; the confirm listener reads the picker's current
			// date directly.
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				
			}
			
		});
		mDatePickerSelecter = (RelativeLayout)findViewById(R.id.date_picker_button);
		mDataCancle = (TextView)findViewById(R.id.date_picker_cancle);
		mBirthdayTextView = (TextView)findViewById(R.id.userinfo_birthday);
		mAgeTextView = (TextView)findViewById(R.id.userinfo_age);
		
		// The age is recomputed from the stored birthday each time the screen opens; it is not
		// read from the "age" key.
		int age = ageOf(year, month, day);
		mAgeTextView.setText(age + " " + getResources().getString(R.string.userinfo_age));
		
		mDataConfirm = (TextView)findViewById(R.id.date_picker_confirm);
		// Cancel only hides the picker and stores nothing. Any date scrolled to stays in the
		// hidden picker.
		mDataCancle.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				mDatePicker.setVisibility(View.INVISIBLE);
				mDatePickerSelecter.setVisibility(View.INVISIBLE);
			}
			
		});
		// The picker's 0-based month is turned back into a 1-based one. Picker values 1990, 6, 1
		// give the display "1990/7/1" and the stored "1990-7-1". The age is then recomputed and
		// stored.
		mDataConfirm.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				mDatePicker.setVisibility(View.INVISIBLE);
				mDatePickerSelecter.setVisibility(View.INVISIBLE);
				mBirthdayTextView.setText(mDatePicker.getYear()+"/"+
						(mDatePicker.getMonth()+1)+"/"+
						mDatePicker.getDayOfMonth());
				mMyInfoSharedPerformence.WriteKeyValue("birthday", mDatePicker.getYear()+"-"+
						(mDatePicker.getMonth()+1)+"-"+
						mDatePicker.getDayOfMonth());
				
				int age = ageOf(mDatePicker.getYear(), mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth());
				mAgeTextView.setText(age + " " + getResources().getString(R.string.userinfo_age));
				mMyInfoSharedPerformence.WriteKeyValue("age", age);
			}
			
		});
		// Opening the date picker hides the weight and height pickers and their buttons, so only
		// one picker shows at a time.
		mBirthdayTextView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				mDatePickerSelecter.setVisibility(View.VISIBLE);
				mDatePicker.setVisibility(View.VISIBLE);
				if (mWeightCancleSure != null && mWeightPicker!= null) {
					mWeightPicker.setVisibility(View.INVISIBLE);
					mWeightCancleSure.setVisibility(View.INVISIBLE);
				}
				if (mHeightCancleSure != null && mHeightPicker!= null) {
					mHeightPicker.setVisibility(View.INVISIBLE);
					mHeightCancleSure.setVisibility(View.INVISIBLE);
				}
			}
			
		});
		
		// The display uses "/" while the stored form uses "-".
		mBirthdayTextView.setText(year+"/"+month+"/"+day);
		
		// Height defaults to 170 with unit "cm".
		int height = mMyInfoSharedPerformence.GetValue("height", 170);
		String heightUnit = mMyInfoSharedPerformence.getValue("height_unit", "cm");
		mHeight = (TextView)findViewById(R.id.userinfo_height);
		mHeightPicker = (RelativeLayout)findViewById(R.id.height_picker);
		mHeightValuePicker = (NumberPicker)findViewById(R.id.height_picker_value);
		mHeightUnitPicker = (NumberPicker)findViewById(R.id.height_picker_unit);
		
		mHeightCancleSure = (RelativeLayout)findViewById(R.id.height_picker_button);
		mHeightSure = (TextView)findViewById(R.id.height_picker_confirm);
		mHeightCancle = (TextView)findViewById(R.id.height_picker_cancle);
		
		mHeight.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Showing the height picker hides the weight and date pickers.
				mHeightPicker.setVisibility(View.VISIBLE);
				mHeightCancleSure.setVisibility(View.VISIBLE);
				
				if (mWeightCancleSure != null && mWeightPicker!= null) {
					mWeightPicker.setVisibility(View.INVISIBLE);
					mWeightCancleSure.setVisibility(View.INVISIBLE);
				}
				if (mDatePickerSelecter != null && mDatePicker!= null) {
					mDatePickerSelecter.setVisibility(View.INVISIBLE);
					mDatePicker.setVisibility(View.INVISIBLE);
				}
			}
			
		});
		// Height can be picked from 60 to 220, whatever unit is chosen.
		mHeightValuePicker.setMinValue(60);
		mHeightValuePicker.setMaxValue(220);
		mHeightValuePicker.setValue(height);
		mHeightUnitPicker.setMaxValue(1);
		mHeightUnitPicker.setMinValue(0);                                                           
		// Any stored unit other than "cm" selects index 1.
		mHeightUnitPicker.setValue(heightUnit.equals("cm")?0:1);
		
		// The two labels cover the unit picker's 0..1 range set just above.
		mHeightUnitPicker.setDisplayedValues(mHeightUnit);
		mHeightCancle.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				mHeightPicker.setVisibility(View.INVISIBLE);
				mHeightCancleSure.setVisibility(View.INVISIBLE);				
			}
			
		});
		mHeightSure.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				mHeightPicker.setVisibility(View.INVISIBLE);
				mHeightCancleSure.setVisibility(View.INVISIBLE);
				
				// The value and unit are joined with no space, which is the form saveDateToDevice
				// reads back. The value and the unit are written to preferences here.
				mHeight.setText(mHeightValuePicker.getValue() + 
						mHeightUnit[mHeightUnitPicker.getValue()]);
				mMyInfoSharedPerformence.WriteKeyValue("height", mHeightValuePicker.getValue());
				mMyInfoSharedPerformence.WriteKeyValue("height_unit", 
						mHeightUnit[mHeightUnitPicker.getValue()]);
			}
			
		});
		Log.w("MyInfoActivity","*** height:"+height);
		// With the defaults this shows "170cm", the same form the confirm listener writes.
		mHeight.setText(height + heightUnit);
		
		// Weight defaults to 65 with unit "kg".
		int weight = mMyInfoSharedPerformence.GetValue("weight", 65);
		String weightUnit = mMyInfoSharedPerformence.getValue("weight_unit", "kg");
		mWeight = (TextView)findViewById(R.id.userinfo_weight);
		mWeightPicker = (RelativeLayout)findViewById(R.id.weight_picker);
		mWeightValuePicker = (NumberPicker)findViewById(R.id.weight_picker_value);
		mWeightUnitPicker = (NumberPicker)findViewById(R.id.weight_picker_unit);
		
		mWeightCancleSure = (RelativeLayout)findViewById(R.id.weight_picker_button);
		mWeightSure = (TextView)findViewById(R.id.weight_picker_confirm);
		mWeightCancle = (TextView)findViewById(R.id.weight_picker_cancle);
		
		mWeight.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				mWeightPicker.setVisibility(View.VISIBLE);
				mWeightCancleSure.setVisibility(View.VISIBLE);
				
				if (mHeightCancleSure != null && mHeightPicker!= null) {
					mHeightPicker.setVisibility(View.INVISIBLE);
					mHeightCancleSure.setVisibility(View.INVISIBLE);
				}
				if (mDatePickerSelecter != null && mDatePicker!= null) {
					mDatePickerSelecter.setVisibility(View.INVISIBLE);
					mDatePicker.setVisibility(View.INVISIBLE);
				}
			}
			
		});
		// Weight can be picked from 10 to 150.
		mWeightValuePicker.setMinValue(10);
		mWeightValuePicker.setMaxValue(150);
		mWeightValuePicker.setValue(weight);
		mWeightUnitPicker.setMaxValue(1);
		mWeightUnitPicker.setMinValue(0);
		// Any stored unit other than "kg" selects index 1.
		mWeightUnitPicker.setValue(weightUnit.equals("kg")?0:1);
		mWeightUnitPicker.setDisplayedValues(mWeightUnit);
		mWeightCancle.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				mWeightPicker.setVisibility(View.INVISIBLE);
				mWeightCancleSure.setVisibility(View.INVISIBLE);				
			}
			
		});
		mWeightSure.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				mWeightPicker.setVisibility(View.INVISIBLE);
				mWeightCancleSure.setVisibility(View.INVISIBLE);
				
				// The value and unit are joined with no space, which is the form saveDateToDevice
				// reads back. The value and the unit are written to preferences here.
				mWeight.setText(mWeightValuePicker.getValue() + 
						mWeightUnit[mWeightUnitPicker.getValue()]);
				mMyInfoSharedPerformence.WriteKeyValue("weight", mWeightValuePicker.getValue());
				mMyInfoSharedPerformence.WriteKeyValue("weight_unit", 
						mWeightUnit[mWeightUnitPicker.getValue()]);
			}
			
		});
		Log.w("MyInfoActivity","***weight:"+weight);
		// With the defaults this shows "65kg".
		mWeight.setText(weight + weightUnit);
	}
	/**
	 * Age is the year difference, less one while this year's birthday is still to come. Born
	 * 1990-12-31 (month 12), it gives 33 on 2024-12-30 and 34 from 2024-12-31.
	 */
	private static int ageOf(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		int age = c.get(Calendar.YEAR) - year;
		// Calendar.MONTH is 0-based, so one is added to compare it with the 1-based month
		// argument.
		if (c.get(Calendar.MONTH) + 1 < month
				|| (c.get(Calendar.MONTH) + 1 == month && c.get(Calendar.DAY_OF_MONTH) < day)) {
			age--;
		}
		return age;
	}

	private byte[] saveDateToDevice()
	{
		
		Log.w("MyInfoActivity","onStop, save user data");

		// If neither radio button is checked, the switch matches no case, so the flag stays 1 and
		// no gender is written.
		int isMale = 1;//0:female 1:male		
		switch(mRadioGroup.getCheckedRadioButtonId()){
			case R.id.gender_female_icon:
				isMale = 0;
				mMyInfoSharedPerformence.WriteKeyValue("gender", "female");
				break;
			case R.id.gender_male_icon:
				isMale = 1;
				mMyInfoSharedPerformence.WriteKeyValue("gender", "male");
				break;
		}
		
		// the age is the leading number of the displayed text, up to the first space
		int age = 0;
		CharSequence sAge = mAgeTextView.getText();
		int i;
		// Digits are accumulated until the first space. For "34 years" this gives 3, then 34, then
		// stops at the space. An empty text gives 0.
		for (i=0;i< sAge.length();i++){
			if (sAge.charAt(i) == ' ') break;
			age = age*10 + sAge.charAt(i) - '0';
		}
		Log.w("MyInfoActivity","save user data info age:"+age);
		// The age parsed from the display overwrites the stored one.
		mMyInfoSharedPerformence.WriteKeyValue("age", age);
		
		// weight and height texts end with a two-letter unit
		int weight = 0;
		CharSequence sWeight = mWeight.getText();
		// The last two characters, the unit, are skipped. For "65kg" the loop covers indices 0 and
		// 1 and gives 6, then 65. A text shorter than three characters gives 0.
		for (i=0;i< sWeight.length()-2;i++){
			weight = weight*10 + sWeight.charAt(i) - '0';
			
		}
		int height = 0;
		CharSequence sHeight = mHeight.getText();
		for (i=0;i< sHeight.length()-2;i++){
			height = height*10 + sHeight.charAt(i) - '0';
			
		}

		// Only the numbers are passed: the gender flag, the age, the height and the weight. The
		// height and weight units are not included.
		return BtSerializeation.setUserProfile(isMale, age, height, weight);
	}
	
	/**
	 * The back key takes the same path as the back image. Returning true consumes the event, so
	 * the default back handling does not also run. Other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = false;
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(); 
			intent.putExtra("value", saveDateToDevice()); 
			UserInfoInfoActivity.this.setResult(RESULT_OK,intent); 
			UserInfoInfoActivity.this.finish();
			retVal = true;
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}
		return retVal;
	}
	
	/**
	 * The profile is returned only through the back image and the back key, not here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
