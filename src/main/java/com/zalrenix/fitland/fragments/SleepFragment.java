/*
 * Shows last night's sleep record as a chart and a set of totals. onCreateView inflates the
 * layout, initDataView looks up the widgets and borrows the sleep manager from the hosting
 * MainActivity, and updateSleepFragment then loads yesterday's record. updateSleepFragment passes
 * that record to updateChartView and fills the score dial and text fields. The view fields are
 * only valid after initDataView has run, so both update methods must not be called before
 * onCreateView.
 */
package com.zalrenix.fitland.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrenix.fitland.MainActivity;
import com.zalrenix.fitland.R;
import com.zalrenix.fitland.db.NightData;
import com.zalrenix.fitland.db.SleepMgr;
import com.zalrenix.fitland.db.UserSharedPerformence;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.achartengine.SleepChartView;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SleepFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class SleepFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Filled from the arguments bundle in onCreate and not read anywhere else in this class.
     */
    private String mParam1;
    private String mParam2;

    private SleepChartView mSleepChartView       = null;
    private View           mSleepFragmentView    = null;
    private TextView       mSleepDeepTotalRate   = null;
    private TextView       mSleepScore           = null;
    private ImageView      mSleepIndicator       = null;

    // 睡眠数据管理者
    private SleepMgr       mSleepMgr             = null;

    private TextView       mStartT               = null;
    private TextView       mEndT                 = null;
    private TextView       mDeepT                = null;
    private TextView       mLightT               = null;

    private Activity mContext;
    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SleepFragment.
     */
    public static SleepFragment newInstance(String param1, String param2) {
        // The values travel in the arguments bundle so the framework can restore them when it
        // recreates the fragment with the empty constructor.
        SleepFragment fragment = new SleepFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public SleepFragment() {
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

    /**
     * Sets the chart's x axis in minutes from 0 to the night's total sleep time, labels its ends
     * with the night's start and stop strings, and hands the per-period detail list to the chart.
     * A null night clears the items and draws an empty default axis instead.
     */
    public void updateChartView(NightData night) {
        String[] dateAxisBottom = new String[2];
        if (night != null ) {
            dateAxisBottom[0]  = night.getStart();
            dateAxisBottom[1]  = night.getStop();
            mSleepChartView.setxLables(Arrays.asList(dateAxisBottom));
            mSleepChartView.setxMin(0);
            mSleepChartView.setxMax((int) night.getCurrentSleepTime());

            mSleepChartView.setItems(night.detail);
            // invalidate forces a redraw so the new range and items appear immediately.
            mSleepChartView.invalidate();
        } else {

            // With no night the axis falls back to 22:00 to 08:00, spanning 10 * 60 = 600 minutes.
            mSleepChartView.setItems(null);
            dateAxisBottom[0]  = "22:00";
            dateAxisBottom[1]  = "08:00";
            mSleepChartView.setxMax(10 * 60);
            mSleepChartView.setxMin(0);
            mSleepChartView.setxLables(Arrays.asList(dateAxisBottom));
            mSleepChartView.invalidate();

        }


    }

    /**
     * Reads the sleep goal in minutes, 8 * 60 = 480 unless stored, then loads the record keyed by
     * yesterday's date.
     */
    public void updateSleepFragment() {
        long targetSleepTime = new UserSharedPerformence(getActivity(), "health_goal").GetValue("recommend_sleep_time", 8 * 60);

        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd");

        // Subtracting 24 * 60 * 60 * 1000 ms from now picks yesterday, so a night that began the
        // previous evening is looked up under that day's date.
        Date tempDate  = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000);

        String tempDateString = simpleDateFormat.format(tempDate);

        NightData nightData = mSleepMgr.queryItem(tempDateString);

        Log.d("SleepFragment", "date:" + tempDateString + "data:" + nightData);

        // The chart gets the possibly null record before the fallback below, so it can show its
        // empty default axis.
        updateChartView(nightData);

        if (nightData == null ) {
            // An empty record lets the text fields below render without null checks when no night
            // was stored.
            nightData = new NightData();
        }

        // Integer percentage of the goal, for example 420 minutes against 480 gives 42000 / 480 =
        // 87.
        long degree = nightData.getCurrentSleepTime() * 100 / targetSleepTime;


        mSleepScore.setText(degree + "%");
        // 旋转角度  30-330度
        mSleepIndicator.setRotation(degree*3 + 30 > 330?330:degree*3+30);

        float deep = nightData.deep/60.0f;
        float totalSleep = nightData.getCurrentSleepTime()/60.0f;
        // The pattern "0.0" keeps one decimal, so 95 deep minutes, 1.583 h, shows as 1.6h.
        DecimalFormat decimalFormat=new DecimalFormat("0.0");

        mSleepDeepTotalRate.setText(decimalFormat.format(deep) + "h" + " / " +
                                    decimalFormat.format(totalSleep) + "h");

        mStartT.setText(nightData.getStart());
        mEndT.setText(nightData.getStop());
        // Whole hours and leftover minutes, for example 95 minutes becomes "1h:35m".
        mDeepT.setText(nightData.getDeep()/60 + "h:" + nightData.getDeep()%60 + "m");
        mLightT.setText(nightData.getLight()/60 + "h:" + nightData.getLight()%60 + "m");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mSleepFragmentView = inflater.inflate(R.layout.fragment_sleep, container, false);

        // Must run before updateSleepFragment, which writes to the views and manager this call
        // assigns.
        initDataView();

        // update UI
        updateSleepFragment();

        return mSleepFragmentView;
    }

    private void initDataView() {
        mContext = getActivity();
        // The cast requires the host to be MainActivity; any other activity fails here with
        // ClassCastException.
        mSleepMgr = ((MainActivity)getActivity()).getmSleepMgr();

        mSleepChartView =  (SleepChartView)mSleepFragmentView.findViewById(R.id.sleep_chart_view);
        mSleepScore     =  (TextView)mSleepFragmentView.findViewById(R.id.sleep_degree);
        mSleepDeepTotalRate =  (TextView)mSleepFragmentView.findViewById(R.id.sleep_deep_total_rate);
        mSleepIndicator = (ImageView)mSleepFragmentView.findViewById(R.id.sleep_degree_indicator);

        mStartT         = (TextView)mSleepFragmentView.findViewById(R.id.start);
        mEndT           = (TextView)mSleepFragmentView.findViewById(R.id.sleep_stop_end);
        mDeepT          = (TextView)mSleepFragmentView.findViewById(R.id.deep);
        mLightT         = (TextView)mSleepFragmentView.findViewById(R.id.low);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener interface, otherwise attaching fails with a
            // message naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment holds no reference to an activity it no longer belongs
        // to.
        mListener = null;
    }


    public interface OnFragmentInteractionListener {
    }

}
