/*
 * Shows today's step count, calories, distance, activity duration and goal percentage, and offers
 * sync and share buttons. onCreateView inflates the layout and calls initView, which pulls the
 * data managers from MainActivity, binds the views and click handlers, sets the distance title and
 * ends with updateSportFragment. updateSportFragment can be called again later to refresh the
 * numbers. Clicks on the sync and share icons go through onClick, while the menu icon toggles the
 * activity's drawer directly.
 */
package com.zalrenix.fitland.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothProfile;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.zalrenix.fitland.MainActivity;
import com.zalrenix.fitland.R;
import com.zalrenix.fitland.db.DayData;
import com.zalrenix.fitland.db.DayMgr;
import com.zalrenix.fitland.db.SleepMgr;
import com.zalrenix.fitland.db.UserSharedPerformence;
import com.zalrenix.fitland.service.BtSerializeation;
import com.zalrenix.fitland.service.UartService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SportFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class SportFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private View mSportFragmentView   = null;
    private TextView mSportGoal       = null;
    private TextView mScore           = null;
    private TextView mTotalSteps      = null;
    private TextView mTotalCal        = null;
    private TextView mTotalDistance   = null;
    private TextView mTotalSleepTime  = null;
    private TextView mDistanceTile    = null;

    private ImageView mFragmentMenu   = null;
    private ImageView mFragmentSync   = null;
    private ImageView mShareSport     = null;


    /**
     * Declared for sharing but not assigned anywhere in this class; showShare captures a view
     * instead.
     */
    private Bitmap mBmtoShare         = null;

    private DayMgr     mSportDataMgr = null;
    /**
     * Fetched from MainActivity in initView; nothing in this class reads it afterwards.
     */
    private SleepMgr     mSleepDataMgr = null;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SportFragment.
     */
    public static SportFragment newInstance(String param1, String param2) {
        SportFragment fragment = new SportFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public SportFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mSportFragmentView = inflater.inflate(R.layout.fragment_sport, container, false);

        initView();

        return mSportFragmentView;
    }

    /**
     * Compares the language code of the current configuration's locale, so both en_US and en_GB
     * count as English.
     */
    private boolean isEn() {
        // 获取手机的Locale对象
        Locale locale = getResources().getConfiguration().locale;
        return locale.getLanguage().endsWith("en");
    }

    /**
     * Must run after inflation because every findViewById here searches mSportFragmentView.
     */
    private void initView() {
         mSportDataMgr = ((MainActivity)getActivity()).getmSportMgr();
         mSleepDataMgr = ((MainActivity)getActivity()).getmSleepMgr();

         mSportGoal      = (TextView)mSportFragmentView.findViewById(R.id.sport_fragment_goal);
         mScore          = (TextView)mSportFragmentView.findViewById(R.id.sport_current_score);
         mTotalSteps     = (TextView)mSportFragmentView.findViewById(R.id.sport_total_steps);
         mTotalCal       = (TextView)mSportFragmentView.findViewById(R.id.sport_total_cal);
         mTotalDistance  = (TextView)mSportFragmentView.findViewById(R.id.sport_total_distance);
         mTotalSleepTime = (TextView)mSportFragmentView.findViewById(R.id.sport_total_sleep);

         mFragmentSync   = (ImageView) mSportFragmentView.findViewById(R.id.sport_fragment_sync);
         mFragmentSync.setOnClickListener(this);

         mShareSport    = (ImageView) mSportFragmentView.findViewById(R.id.sport_fragment_share);
         mShareSport.setOnClickListener(this);

         mFragmentMenu   = (ImageView) mSportFragmentView.findViewById(R.id.sport_fragment_menu);
        mFragmentMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).mDrawer.toggleMenu();
            }
        });

        mDistanceTile = (TextView) mSportFragmentView.findViewById(R.id.sport_fragment_distance_title);
        // Here the title switches to miles only for an English locale with the stored unit "em";
        // updateSportFragment later sets the title again whenever today's record exists.
        if (isEn()) {
            String lengthUnit = (new UserSharedPerformence(getActivity(),"system_setting").getValue("length_unit", "km"));
            if (lengthUnit.equals("em")) {
                mDistanceTile.setText(getString(R.string.length_unit_mile));
            } else {
                mDistanceTile.setText(getString(R.string.length_unit_km));
            }
        }

         updateSportFragment();
    }


    /**
     * Shows the step goal (10000 unless stored) and, only when a record for today's date exists,
     * fills the remaining fields; with no record those fields keep whatever they showed before.
     */
    public void updateSportFragment() {
        long targetStep = new UserSharedPerformence(getActivity().getApplicationContext(), "health_goal").GetValue("recommend_steps", 10000);

        mSportGoal.setText(targetStep + "");

        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd");

        Date tempDate  = new Date(System.currentTimeMillis());

        String tempDateString = simpleDateFormat.format(tempDate);

        DayData dayData = mSportDataMgr.queryItem(tempDateString);

        if (dayData != null ) {
            mTotalSteps.setText(dayData.getCurrentStep() + "");
            mTotalCal.setText(dayData.getCalories() + "");

            UserSharedPerformence mSystemSettingPerformence = new UserSharedPerformence(getActivity(), "system_setting");
            String lengthUnit = mSystemSettingPerformence.getValue("length_unit", "km");

            // 距离单位
            BigDecimal distance;
            // Only the exact value "km" keeps kilometres; every other stored unit is treated as
            // miles.
            if (lengthUnit.equals("km")) {
                distance = new BigDecimal(dayData.distance);
                mDistanceTile.setText(getString(R.string.length_unit_km));
            } else {
                // km转换为mile
                distance = new BigDecimal(dayData.distance/1.61);
                mDistanceTile.setText(getString(R.string.length_unit_mile));
            }

            // ROUND_DOWN truncates to two decimals instead of rounding, so 3.1056 displays as
            // 3.10.
            BigDecimal b = distance.setScale(2, BigDecimal.ROUND_DOWN);

            mTotalDistance.setText(b + "");
            // Integer percentage of the step goal, for example 7500 steps against 10000 gives 75
            // %.
            mScore.setText(  dayData.getCurrentStep() * 100/targetStep + " %");

            // The record's duration is in minutes; dividing by 60 gives hours, for example 95
            // becomes 1.5833.
            float sportTimHour = dayData.duration / 60.0F;

            DecimalFormat df = new DecimalFormat();

            // 设置保留位数
            df.setMaximumFractionDigits(2);
            // A grouping size of 0 keeps separators out of the number, and FLOOR with two fraction
            // digits turns 1.5833 into 1.58.
            df.setGroupingSize(0);
            df.setRoundingMode(RoundingMode.FLOOR);
            // The field named for sleep time receives this activity duration in hours.
            mTotalSleepTime.setText(df.format(sportTimHour));


        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Attaching to an activity that does not implement the listener fails immediately with
            // a message naming it.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
    }

    private void showShare() {

        OnekeyShare oks = new OnekeyShare();

        // Shares the activity's main_ui view rather than this fragment's own view, so the shared
        // content covers the whole main layout.
        oks.setViewToShare(getActivity().findViewById(R.id.main_ui));

        // Not silent, so the share chooser is shown to the user instead of posting directly.
        oks.setSilent(false);
        // 启动分享GUI
        oks.show(getActivity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sport_fragment_sync:
                // The Bluetooth service may not exist yet, so it is null-checked before its
                // connection state is read.
                UartService service = ((MainActivity)getActivity()).getService();
                if (service != null && service.getBlueToothStatus() == BluetoothProfile.STATE_CONNECTED) {
                    // Sends the time-sync packet built by BtSerializeation over the UART
                    // characteristic, but only while the link reports STATE_CONNECTED; otherwise
                    // the tap does nothing.
                    service.writeRXCharacteristic(BtSerializeation.syncTime());
                    ((MainActivity)getActivity()).mNeedToast = true;
                }
                break;
            case R.id.sport_fragment_share:
                // 分享
                showShare();
                break;
            default:
                break;
        }
    }
}
