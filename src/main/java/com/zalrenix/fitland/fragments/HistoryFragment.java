/*
 * Shows the user's daily history as a bar chart of steps, heart rate or sleep over one week or one
 * calendar month, with totals for steps, calories, distance and time beneath it. onCreateView
 * calls initData, which takes the three data managers from the host MainActivity and builds a
 * Handler, then initView, which binds the widgets and draws the first chart. Each click changes
 * the period type, the data type or the period offset and posts a redraw 300 ms later. The chart
 * builders query one record per day and also write the period bounds and, for steps only, the
 * running totals that updateChartView and updateTotalData then display.
 */
package com.zalrenix.fitland.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrenix.fitland.MainActivity;
import com.zalrenix.fitland.R;
import com.zalrenix.fitland.db.DayData;
import com.zalrenix.fitland.db.DayMgr;
import com.zalrenix.fitland.db.HeartRateData;
import com.zalrenix.fitland.db.HeartRateMgr;
import com.zalrenix.fitland.db.NightData;
import com.zalrenix.fitland.db.SleepMgr;
import com.zalrenix.fitland.db.UserSharedPerformence;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartBarView;
import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A simple {@link android.app.Fragment} subclass. Activities that contain this
 * fragment must implement the
 * {@link com.zalrenix.fitland.fragments.HistoryFragment.OnFragmentInteractionListener}
 * interface. Use the
 * {@link com.zalrenix.fitland.fragments.HistoryFragment#newInstance} factory method
 * to create an instance of this fragment.
 * 
 */
public class HistoryFragment extends Fragment implements View.OnClickListener {
	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;
	private View mHistoryFragmentView;
	private TextView mWeek, mMonth;
	private TextView mSteps, mHeartRate, mSleep;
	private TextView mHisTotalSteps, mHisTotalDistance, mHisTotalCal,
			mHisTotalTime;
	private UnderlinePageIndicator mWeekMonthIndi;
	private UnderlinePageIndicator mSportTypeIndi;
	private TextView mHistoryLengthUnit;

	private ImageView mPeriodPrev, mPeriodNext;
	private TextView mPeriodTime;
	/**
	 * Number of periods back from the current week or month; clicks keep it at zero or above, and
	 * it returns to zero when the period type changes.
	 */
	private int mOffset = 0;
	/**
	 * Only ever set to 0 (week chart) or 1 (month chart).
	 */
	private int mPeriodType = 0; // week
	/**
	 * 0 steps, 1 heart rate, 2 sleep; selects which manager the chart builders query.
	 */
	private int mSportType = 0; // steps
	/**
	 * Running totals filled by the chart builders only when the steps type is drawn; drawing heart
	 * rate or sleep leaves the last values in place.
	 */
	private long mTotalSteps = 0;
	private float mTotalDis = 0;
	private float mTotalCal = 0;
	private int mTotalTime = 0;

	/**
	 * yyyy-MM-dd strings written by the chart builder during each redraw and shown by
	 * updateChartView after it returns.
	 */
	private String mPeriodStart, mPeriodStop;

	private LinearLayout mChartViewLayout;

	private SleepMgr mSleepDataMgr;
	private HeartRateMgr mHeartRateMgr;
	private DayMgr mSportDataMgr;
	/**
	 * Created in initData; redraws are posted to it as message 0.
	 */
	private Handler mUpdateChartHandler = null;

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param param1
	 *            Parameter 1.
	 * @param param2
	 *            Parameter 2.
	 * @return A new instance of fragment HistoryFragment.
	 */
	public static HistoryFragment newInstance(String param1, String param2) {
		HistoryFragment fragment = new HistoryFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public HistoryFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are absent when the fragment is created through the empty constructor rather
		// than newInstance, hence the null check.
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	/**
	 * 更新总数据
	 * 
	 * @param steps
	 * @param dis
	 * @param cal
	 * @param time
	 */
	private void updateTotalData(long steps, float dis, float cal, float time) {
		Log.w("HistoryFragment", "updateTotalData: dis:" + dis);
		mHisTotalSteps.setText("" + steps);
		mHisTotalCal.setText("" + new DecimalFormat("0.0").format(cal));
		// With the length_unit setting "em" the distance is divided by 1.61 and labelled in miles,
		// so 16.1 shows as 10.00; any other value shows it unchanged under the km label.
		if (new UserSharedPerformence(getActivity(), "system_setting")
				.getValue("length_unit", "km").equals("em")) {
			mHistoryLengthUnit.setText(getString(R.string.length_unit_mile));
			mHisTotalDistance.setText("" + new DecimalFormat("0.00").format(dis/1.61));
		} else {
			mHistoryLengthUnit.setText(getString(R.string.length_unit_km));
			mHisTotalDistance.setText("" + new DecimalFormat("0.00").format(dis));
		}
		// Time is divided by 60 and shown with one decimal, so 90 shows as 1.5.
		mHisTotalTime.setText("" + new DecimalFormat("0.0").format(time / 60f));

	}

	/**
	 * 用于绘制周表格
	 * 
	 * @param offset
	 */
	private View createChartViewByWeek(int offset, long time, int type) {
		ChartBarView chartBarViewBuilder = new ChartBarView();
		double max_value = 0;
		// Index 0 is left unused so label i+1 matches the bar's x position 1 to 7.
		String[] dataIndex = new String[8];
		double[] dataBar = new double[7];
		SimpleDateFormat sdfShort = new SimpleDateFormat("MM.dd");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// 按偏移周数回退后的时间
		long currentTime = time - offset * 7L * 24L * 3600L * 1000L;
		// 根据上面的时间计算本周类时间
		Date tempDate = new Date(currentTime);
		// 判断是周几
		Calendar cal = Calendar.getInstance();
		cal.setTime(tempDate);
		// Calendar numbers Sunday 1 through Saturday 7; subtracting one and mapping Sunday's 0 to
		// 7 makes Monday 1 and Sunday 7, so the week runs Monday to Sunday.
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (dayOfWeek == 0) {
			dayOfWeek = 7;
		}

		int week_day[] = new int[] { R.string.clock_repeat_mon,
				R.string.clock_repeat_tue, R.string.clock_repeat_wed,
				R.string.clock_repeat_thu, R.string.clock_repeat_fri,
				R.string.clock_repeat_sat, R.string.clock_repeat_sun };
		String seriesTitle = "";
		int[] colors = new int[] { Color.BLUE };
		XYMultipleSeriesRenderer renderer = chartBarViewBuilder
				.buildBarRenderer(colors);
		renderer.setXLabels(0);
		renderer.setYLabels(5);
		// Totals are cleared only for the steps type, since only that case adds to them.
		if (type == 0) { // 清零
			mTotalDis = 0;
			mTotalTime = 0;
			mTotalCal = 0;
			mTotalSteps = 0;
		}
		for (int i = 0; i < 7; i++) {
			// Steps back dayOfWeek - i - 1 days from the reference day: on a Wednesday (3), i=0 is
			// two days back, the Monday, and i=6 is four days ahead, the Sunday.
			long destTime = currentTime - (dayOfWeek - i - 1) * 24L * 3600L
					* 1000L;
			dataIndex[i + 1] = sdfShort.format(destTime) + "\n"
					+ getResources().getString(week_day[i]);

			// This yyyy-MM-dd string is the key passed to each manager's queryItem; a day with no
			// record leaves its bar at 0.
			String dateString = sdf.format(destTime);
			if (i == 0) { // 每周开始时间
				mPeriodStart = dateString;
			}

			if (i == 6) { // 每周结束时间
				mPeriodStop = dateString;
			}

			switch (type) {
			case 0: // 步数
				DayData dayData = mSportDataMgr.queryItem(dateString);
				if (dayData != null) {
					dataBar[i] = dayData.getCurrentStep();
					mTotalSteps += dayData.getCurrentStep();
					mTotalCal += dayData.calories;
					mTotalTime += dayData.duration;
					mTotalDis += dayData.distance;
				}
				// max_value tracks the tallest bar so the y axis can be sized after the loop.
				if (dataBar[i] > max_value)
					max_value = dataBar[i];
				break;
			case 1: // 心跳
				HeartRateData heartRateData = mHeartRateMgr
						.queryItem(dateString);
				if (heartRateData != null) {
					dataBar[i] = heartRateData.getAvr();
				}
				if (dataBar[i] > max_value)
					max_value = dataBar[i];
				break;
			case 2: // 睡眠
				NightData nightData = mSleepDataMgr.queryItem(dateString);
				if (nightData != null) {
					dataBar[i] = nightData.getCurrentSleepTime();
				}
				if (dataBar[i] > max_value)
					max_value = dataBar[i];
				break;
			}
			renderer.addXTextLabel(i + 1, dataIndex[i + 1]);
		}
		String[] titles = new String[] { seriesTitle };

		List<double[]> values = new ArrayList<double[]>();
		values.add(dataBar);

		renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);

		// The y range tops out 40 above the tallest bar for heart rate and 200 above it otherwise;
		// the x pair 0.5 and 8 spans the label positions 1 to 7.
		if (type == 1)
			chartBarViewBuilder.setChartSettings(renderer, "", "", "", 0.5, 8,
					0, max_value + 40, Color.GRAY, Color.LTGRAY);
		else
			chartBarViewBuilder.setChartSettings(renderer, "", "", "", 0.5, 8,
					0, max_value + 200, Color.GRAY, Color.LTGRAY);
		// Zoom and pan are turned off so the chart stays fixed on the chosen period.
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
		renderer.setBackgroundColor(Color.WHITE);
		renderer.setMarginsColor(Color.WHITE);
		renderer.setShowLegend(false);
		renderer.setBarSpacing(0.5);
		int length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer
					.getSeriesRendererAt(i);
			// Each bar shows its value as text.
			seriesRenderer.setDisplayChartValues(true);
		}
		// The dataset holds one series, the seven daily values, which updateChartView places in
		// the chart layout.
		return ChartFactory.getBarChartView(this.getActivity(),
				chartBarViewBuilder.buildBarDataset(titles, values), renderer,
				BarChart.Type.DEFAULT);
	}

	/**
	 * 用于绘制指定月份所有天的表格
	 * 
	 * @param year
	 * @param month
	 * @param type
	 * @return 图表视图
	 */
	private View createChartViewByMonth(int year, int month, int type) {
		ChartBarView chartBarViewBuilder = new ChartBarView();
		double max_value = 0;
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based, hence month - 1; day 5 is just a valid day so
		// getActualMaximum returns the month's length, such as 28 or 29 for month 2.
		cal.set(year, month - 1, 5);
		int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int minDay = cal.getActualMinimum(Calendar.DAY_OF_MONTH);
		// One bar per day; bar i-1 holds day i.
		double[] dataBar = new double[maxDay];

		String seriesTitle = "";
		int[] colors = new int[] { Color.BLUE };
		XYMultipleSeriesRenderer renderer = chartBarViewBuilder
				.buildBarRenderer(colors);
		renderer.setXLabels(0);
		renderer.setYLabels(5);

		if (type == 0) { // 清零
			mTotalDis = 0;
			mTotalTime = 0;
			mTotalCal = 0;
			mTotalSteps = 0;
		}

		for (int i = 1; i <= maxDay; i++) {

			// Builds the same yyyy-MM-dd key the week chart gets from SimpleDateFormat, padding
			// single digits: month 3 and day 7 become "03" and "07".
			String dateString = "" + year + "-";
			dateString += (month < 10) ? "0" + month : month;
			dateString += "-";
			dateString += (i < 10) ? "0" + i : i;

			if (i == 1) { // 每月开始时间
				mPeriodStart = dateString;
			}

			if (i == maxDay) { // 每月结束时间
				mPeriodStop = dateString;
			}

			switch (type) {
			case 0: // 步数
				DayData dayData = mSportDataMgr.queryItem(dateString);
				if (dayData != null) {
					dataBar[i - 1] = dayData.getCurrentStep();
					mTotalSteps += dayData.getCurrentStep();
					mTotalCal += dayData.calories;
					mTotalTime += dayData.duration;
					mTotalDis += dayData.distance;
				}
				if (dataBar[i - 1] > max_value)
					max_value = dataBar[i - 1];
				break;
			case 1: // 心跳
				HeartRateData heartRateData = mHeartRateMgr
						.queryItem(dateString);
				if (heartRateData != null) {
					dataBar[i - 1] = heartRateData.getAvr();
				}
				if (dataBar[i - 1] > max_value)
					max_value = dataBar[i - 1];
				break;
			case 2: // 睡眠
				NightData nightData = mSleepDataMgr.queryItem(dateString);
				if (nightData != null) {
					dataBar[i - 1] = nightData.getCurrentSleepTime();
				}
				if (dataBar[i - 1] > max_value)
					max_value = dataBar[i - 1];
				break;
			}
			// Labels are the plain day numbers at x positions 1 to maxDay.
			renderer.addXTextLabel(i, "" + i);
		}
		String[] titles = new String[] { seriesTitle };

		List<double[]> values = new ArrayList<double[]>();
		values.add(dataBar);

		renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);

		// The x range 0.5 to maxDay + 1 fits every day's bar; the y headroom matches the week
		// chart.
		if (type == 1)
			chartBarViewBuilder.setChartSettings(renderer, "", "", "", 0.5,
					maxDay + 1, 0, max_value + 40, Color.GRAY, Color.LTGRAY);
		else
			chartBarViewBuilder.setChartSettings(renderer, "", "", "", 0.5,
					maxDay + 1, 0, max_value + 200, Color.GRAY, Color.LTGRAY);
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
		renderer.setBackgroundColor(Color.WHITE);
		renderer.setMarginsColor(Color.WHITE);
		renderer.setShowLegend(false);
		renderer.setBarSpacing(0.5);
		int length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer
					.getSeriesRendererAt(i);
			seriesRenderer.setDisplayChartValues(true);
		}
		return ChartFactory.getBarChartView(this.getActivity(),
				chartBarViewBuilder.buildBarDataset(titles, values), renderer,
				BarChart.Type.DEFAULT);
	}

	/**
	 * 更新汇总视图
	 */
	private void updateChartView() {

		if (mPeriodType == 0) {

			// The previous chart is removed first so the layout holds only the new one.
			mChartViewLayout.removeAllViews();

			mChartViewLayout.addView(createChartViewByWeek(mOffset,
					System.currentTimeMillis(), mSportType));

		} else if (mPeriodType == 1) {
			SimpleDateFormat sdfShort = new SimpleDateFormat("yyyy-MM");
			Date tempDate = new Date(System.currentTimeMillis());
			String[] s = sdfShort.format(tempDate).split("-");
			// Counts months as year*12 + month and subtracts the offset; a multiple of 12 means
			// December of the year before, e.g. month 1 with offset 1 gives year*12, so month 12
			// of year-1.
			int totalMonth = ((Integer.parseInt(s[0]) * 12))
					+ Integer.parseInt(s[1]);
			totalMonth -= mOffset;
			int mon, year;

			if (totalMonth % 12 == 0) {
				mon = 12;
				year = (totalMonth / 12) - 1;
			} else {
				mon = totalMonth % 12;
				year = (totalMonth / 12);
			}

			mChartViewLayout.removeAllViews();
			mChartViewLayout
					.addView(createChartViewByMonth(year, mon, mSportType));
		}
		// Must follow the chart build, which is what sets mPeriodStart and mPeriodStop.
		mPeriodTime.setText(mPeriodStart + "  ~  " + mPeriodStop);
	}

	private void initData() {
		// Requires the host to be MainActivity; any other activity fails here with
		// ClassCastException.
		mSportDataMgr = ((MainActivity) getActivity()).getmSportMgr();
		mSleepDataMgr = ((MainActivity) getActivity()).getmSleepMgr();
		mHeartRateMgr = ((MainActivity) getActivity()).getmHeartRateMgr();

		// The no-argument Handler binds to the looper of the calling thread, the main thread
		// during onCreateView, so redraws touch views on that thread.
		mUpdateChartHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					updateChartView();
					updateTotalData(mTotalSteps, mTotalDis, mTotalCal,
							mTotalTime);
					break;
				default:
					break;
				}
			}
		};
	}

	private boolean isEn() {
		boolean isEn = false;
		Locale locale = this.getResources().getConfiguration().locale;
		// Matches any language code ending in "en".
		String language = locale.getLanguage();
		if (language.endsWith("en"))
			isEn = true;
		else
			isEn = false;
		return isEn;
	}

	private void initView() {
		mWeek = (TextView) mHistoryFragmentView
				.findViewById(R.id.history_week);
		mWeek.setOnClickListener(this);

		mMonth = (TextView) mHistoryFragmentView
				.findViewById(R.id.history_month);
		mMonth.setOnClickListener(this);

		mSteps = (TextView) mHistoryFragmentView
				.findViewById(R.id.history_check_steps);
		mSteps.setOnClickListener(this);

		mHeartRate = (TextView) mHistoryFragmentView
				.findViewById(R.id.history_check_heart);
		mHeartRate.setOnClickListener(this);

		mSleep = (TextView) mHistoryFragmentView
				.findViewById(R.id.history_check_sleep);
		mSleep.setOnClickListener(this);

		mWeekMonthIndi = (UnderlinePageIndicator) mHistoryFragmentView
				.findViewById(R.id.month_week_indicator);
		mWeekMonthIndi.setmCount(2);

		mSportTypeIndi = (UnderlinePageIndicator) mHistoryFragmentView
				.findViewById(R.id.sport_rst_indicator);
		mSportTypeIndi.setmCount(3);

		mPeriodPrev = (ImageView) mHistoryFragmentView
				.findViewById(R.id.history_priv_period);
		mPeriodPrev.setOnClickListener(this);

		mPeriodNext = (ImageView) mHistoryFragmentView
				.findViewById(R.id.history_next_period);
		mPeriodNext.setOnClickListener(this);

		mPeriodTime = (TextView) mHistoryFragmentView
				.findViewById(R.id.history_time_period);
		mChartViewLayout = (LinearLayout) mHistoryFragmentView
				.findViewById(R.id.chart_view);

		mHisTotalSteps = (TextView) mHistoryFragmentView
				.findViewById(R.id.history_walk_steps);

		mHisTotalDistance = (TextView) mHistoryFragmentView
				.findViewById(R.id.history__distance);

		mHisTotalCal = (TextView) mHistoryFragmentView
				.findViewById(R.id.history_walk_cal);

		mHisTotalTime = (TextView) mHistoryFragmentView
				.findViewById(R.id.history_sleep_time);

		mHistoryLengthUnit = (TextView) mHistoryFragmentView
				.findViewById(R.id.history_frag_length_unit);
		// The unit label is set here only for English; updateTotalData sets it again in every
		// locale just below.
		if (isEn()) {
			if (new UserSharedPerformence(getActivity(), "system_setting")
					.getValue("length_unit", "km").equals("em")) {
				mHistoryLengthUnit.setText(getString(R.string.length_unit_mile));
			} else {
				mHistoryLengthUnit.setText(getString(R.string.length_unit_km));
			}
		}

		// Draws the current week of steps on first show, which also fills the totals displayed
		// next.
		updateChartView();
		updateTotalData(mTotalSteps, mTotalDis, mTotalCal, mTotalTime);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mHistoryFragmentView = inflater.inflate(R.layout.fragment_history,
				container, false);
		// initData must run first because initView draws the chart with the managers it sets.
		initData();
		initView();
		return mHistoryFragmentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A redraw still pending when the tab is left would run on a detached fragment.
		mUpdateChartHandler.removeMessages(0);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Attaching fails with a message naming the activity if it does not implement the
			// listener.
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
	 * fragment.
	 */
	public interface OnFragmentInteractionListener {
	}

	private OnFragmentInteractionListener mListener;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.history_week:
			// Switching to week resets the offset only when coming from month, and always returns
			// the data type to steps.
			mWeekMonthIndi.setCurrentItem(0);

			if (mPeriodType != 0)
				mOffset = 0;

			mPeriodType = 0;
			mSportTypeIndi.setCurrentItem(0);
			mSportType = 0;
			break;
		case R.id.history_month:
			mWeekMonthIndi.setCurrentItem(1);

			if (mPeriodType != 1)
				mOffset = 0;

			mPeriodType = 1;
			mSportTypeIndi.setCurrentItem(0);
			mSportType = 0;
			break;
		case R.id.history_priv_period:
			// No upper bound; each press goes one more period back.
			mOffset++;
			break;
		case R.id.history_next_period:
			// At the current period there is nothing newer, so it returns without posting a
			// redraw.
			if (mOffset == 0) {
				mOffset = 0;
				return;
			}
			mOffset--;
			break;
		case R.id.history_check_steps:
			mSportTypeIndi.setCurrentItem(0);
			mSportType = 0;
			break;
		case R.id.history_check_heart:
			mSportTypeIndi.setCurrentItem(1);
			mSportType = 1;
			break;
		case R.id.history_check_sleep:
			mSportTypeIndi.setCurrentItem(2);
			mSportType = 2;
			break;
		default:
			break;
		}
		// Dropping any pending message first means a burst of clicks within 300 ms leads to a
		// single redraw.
		mUpdateChartHandler.removeMessages(0);
		mUpdateChartHandler.sendEmptyMessageDelayed(0, 300);
	}
}
