/*
 * Shows today's heart rate readings as an hourly bar chart, with the latest nonzero reading shown
 * as the current rate. When the view is created, the fragment takes the HeartRateMgr from the
 * hosting MainActivity. updataHeartFragment formats today's date and passes it to updataCharView,
 * which loads the stored record and parses its colon-separated detail into hourly values.
 * updataCharView also records the max, min and last nonzero values in fields and rebuilds the
 * chart inside a LinearLayout. The current-rate text reads a field that updataCharView sets, so
 * the chart update must run first.
 */
package com.zalrenix.fitland.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrenix.fitland.MainActivity;
import com.zalrenix.fitland.R;
import com.zalrenix.fitland.db.HeartRateData;
import com.zalrenix.fitland.db.HeartRateMgr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartBarView;
import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HeartFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HeartFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private View mHeartFragmentView;
    private LinearLayout mHeartRateChart;
    private TextView mHeartRateCurrent;
    /**
     * Rewritten on every updataCharView call, starting from 0, so it shows 0 when the day has no
     * nonzero reading.
     */
    private int mCurrentHeartRate = 0;
    private int mMaxHeartRate = 0;
    private int mMinHeartRate = 0;

    private HeartRateMgr mHeartRateMgr;


    public HeartFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HeartFragment.
     */
    public static HeartFragment newInstance(String param1, String param2) {
        HeartFragment fragment = new HeartFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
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
        mHeartFragmentView=inflater.inflate(R.layout.fragment_heart, container, false);
        initView();

        return mHeartFragmentView;
    }

    private void initView(){
        mHeartRateCurrent=(TextView)mHeartFragmentView.findViewById(R.id.heart_rate_avr);
        mHeartRateChart=(LinearLayout) mHeartFragmentView.findViewById(R.id.heart_rate_chart);
        // The host activity must be a MainActivity, or this cast throws. initView must run after
        // inflation because the lookups above search mHeartFragmentView.
        mHeartRateMgr=((MainActivity) getActivity()).getmHeartRateMgr();
        // The first chart is drawn while onCreateView is still running.
        updataHeartFragment();
    }

    /**
     * 更新当天心率数据显示。
     */
    public void updataHeartFragment(){

        // queryItem looks up the record by this formatted string, so stored keys must use the same
        // yyyy-MM-dd form.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date tempDate = new Date(System.currentTimeMillis());
        //格式化成 年-月-日 格式
        String dateString = sdf.format(tempDate);
        //显示心率图表数据
        updataCharView(dateString);
        //显示当前心率
        mHeartRateCurrent.setText(mCurrentHeartRate + "");

    }

    /**
     * 更新图像控件
     * @param date
     */
    public void updataCharView(String date) {

        ChartBarView chartBarViewBuilder = new ChartBarView();
        HeartRateData dbData = mHeartRateMgr.queryItem(date);
        // A missing record falls back to a fresh HeartRateData so the chart still draws. If its
        // detail is null, all 24 bars stay zero.
        if (dbData == null) {
            dbData = new HeartRateData();
        }
        String heart_detail=dbData.getDetail();
        double max_value = 0;
        // One slot per hour. The loop indexes this array by field position, so the detail must
        // hold at most 24 fields.
        double[] doubles_details = new double[24];

        mMinHeartRate = 0;
        mMaxHeartRate = 0;

        mCurrentHeartRate = 0;
        if (heart_detail != null) {
            // For example, "0:72:80:0" gives bars 0, 72, 80 and 0, a max of 80, a min of 72 and a
            // current rate of 80.
            String[] string_details = heart_detail.split(":");
            for (int i = 0; i < string_details.length; i++) {
                //把每个数据转换为数值
                doubles_details[i] = Integer.valueOf(string_details[i]);
                //max_value是此次详情数据中的最大值
                if (doubles_details[i] > max_value) {
                    max_value = doubles_details[i];
                }

                //mMaxHeartRate是备选最大值
                if (mMaxHeartRate < doubles_details[i]) {
                    mMaxHeartRate = (int)doubles_details[i];
                }

                //mMinHeartRate是备选最小值
                if (mMinHeartRate == 0) {
                    mMinHeartRate = (int)doubles_details[i];
                }
                if (mMinHeartRate > doubles_details[i] && doubles_details[i] != 0) {
                    mMinHeartRate = (int)doubles_details[i];
                }

                //mCurrentHeartRate是最后一个非零值
                if (doubles_details[i] != 0) {
                    // This is overwritten on every nonzero value, so after the loop it holds the
                    // last nonzero reading.
                    mCurrentHeartRate = (int)doubles_details[i];
                }
            }
        }

        String[] titles = new String[]{""};
        List<double[]> values = new ArrayList<double[]>();
        values.add(doubles_details);
        int[] colors = new int[]{Color.BLUE};
        XYMultipleSeriesRenderer renderer = chartBarViewBuilder.buildBarRenderer(colors);
        renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
        // The x range 0.5 to 25 frames bars 1 through 24. The y axis tops out 20 above the day's
        // highest value, so with a max of 80 it ends at 100.
        chartBarViewBuilder.setChartSettings(renderer, "", "", "", 0.5, 25, 0, 20 + max_value, Color.GRAY, Color.LTGRAY);
        renderer.setXLabels(1);
        renderer.setYLabels(10);
        // Every third bar position gets a text label one less than its position, so position 3
        // reads "2" and labels count hours from 0.
        renderer.addXTextLabel(3, "2");
        renderer.addXTextLabel(6, "5");
        renderer.addXTextLabel(9, "8");
        renderer.addXTextLabel(12, "11");
        renderer.addXTextLabel(15, "14");
        renderer.addXTextLabel(18, "17");
        renderer.addXTextLabel(21, "20");
        renderer.addXTextLabel(24, "23");
        renderer.setZoomEnabled(false, false);
        renderer.setPanEnabled(false, false);
        renderer.setBackgroundColor(Color.WHITE);
        renderer.setMarginsColor(Color.WHITE);
        //设置是否显示图例(histogram 图例)
        renderer.setShowLegend(false);
        renderer.setBarSpacing(0.3);

        // Turns on value text above the bars for each series renderer that buildBarRenderer
        // created.
        int length = renderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
            seriesRenderer.setDisplayChartValues(true);
        }
        //获取BarChart图表
        View chartView= ChartFactory.getBarChartView(getActivity(),
                chartBarViewBuilder.buildBarDataset(titles, values), renderer, BarChart.Type.DEFAULT);


        // Old charts are removed first, so repeated updates replace the chart instead of stacking
        // new ones below it.
        mHeartRateChart.removeAllViews();
        mHeartRateChart.addView(chartView);
        mHeartRateChart.invalidate();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement the listener fails here at attach time, with a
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
        // Dropping the reference stops the fragment from holding the activity after it is
        // detached.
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

}
