/*
 * Inflates a blood-glucose panel and acts as both data provider and info-cloud provider for its
 * BarGoalChart, so the chart pulls its values through the callbacks here. updateChart stores a
 * history list and a goal and sets the chart's day count to the list size. The chart then asks
 * dataByDayNumber for 1-based days, where -2 means the goal line, and asks dateByDayNumber for
 * three-letter month labels. updateGoal and the invalidate override make the chart recompute
 * before it redraws.
 */
package com.elrora.mmm.widgets.infoarea;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.provider.DataChartProvider;
import com.elrora.mmm.provider.InfoCloudDataProvider;
import com.elrora.mmm.widgets.chart.BarGoalChart;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;

public class BloodGlucoseInfoArea extends LinearLayout implements DataChartProvider, InfoCloudDataProvider {

	private HomePageRegsArea regsArea;
	/**
	 * Month names for the default locale at construction time, indexed by Calendar.MONTH, so
	 * January is index 0.
	 */
	private final String[] months = new DateFormatSymbols().getMonths();
	private BarGoalChart glucoseGoalChart;
	private MMMApplication app;
	public ProgressBar progressBar;

	private List<ValueDataHolder> historyData;

	private Calendar today;
	private int daysNumber;
	private double goalValue;
	private UnitDataHolder unit = null;

	public BloodGlucoseInfoArea(Context context) {
		super(context);
		initView();
		initPlanChart();
	}

	public BloodGlucoseInfoArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		initPlanChart();
	}

	public BloodGlucoseInfoArea(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
		initPlanChart();
	}

	protected void initView() {
		// The application context is cast to MMMApplication, whose dates drive both the data
		// lookup and the labels.
		app = (MMMApplication) getContext().getApplicationContext();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.bloodglucose_info_area, this);
		regsArea = (HomePageRegsArea) findViewById(R.id.regs_area);
		progressBar = (ProgressBar) findViewById(R.id.bia_progress_bar);

	}

	protected void initPlanChart() {
		glucoseGoalChart = (BarGoalChart) findViewById(R.id.bia_chart);
		glucoseGoalChart.setProvider(this);
		glucoseGoalChart.setCloudDataProvider(this);
	}

	public void updateRegsInfo(int nextStarleftRegs, int regsCount, int lightStarsCount) {
		regsArea.updateRegsInfo(nextStarleftRegs, regsCount, lightStarsCount);
	}

	public void updateChart(List<ValueDataHolder> data, double goalValue) {
		this.goalValue = goalValue;
		this.historyData = data;
		// The chart's day count follows the list size, so data must be non-null here.
		daysNumber = historyData.size();
		glucoseGoalChart.setDaysNumber(daysNumber);
	}

	public void updateGoal(double goalValue) {
		this.goalValue = goalValue;
		invalidate();
	}

	@Override
	public Pair<Double, Double> goalsBounds() {
		return null;
	}

	@Override
	public double dataByDayNumber(int dayNumber) {
		// Until updateChart has been called, -1 is returned for every day.
		if (historyData == null) {
			return -1;
		}
		if (-2 == dayNumber) {
			return goalValue;
		}
		today = (Calendar) app.getTodayDate().clone();
		today.add(Calendar.MONTH, -(dayNumber - 1));
		// Days are 1-based, so day 1 reads index 0 and valid days run from 1 to the list size.
		dayNumber--;
		return historyData.get(dayNumber).value;
	}

	@Override
	public String dateByDayNumber(int dayNumber) {
		Calendar calendar = (Calendar) app.getCurrentDate().clone();

		// Day 5 shifts by -(6-5-1)=0, giving the current month; day 0 shifts back five months, so
		// days 0 to 5 cover six months ending now.
		calendar.add(Calendar.MONTH, -(6 - dayNumber - 1));

		dayNumber = calendar.get(Calendar.MONTH);
		// The label is the first three characters of the month name.
		return months[dayNumber].substring(0, 3);
	}

	@Override
	public String unitString() {
		// Without a unit, labels carry no unit text and values show zero decimals.
		return (null == unit) ? "" : unit.getName();
	}

	@Override
	public int unitDecimals() {
		return (null == unit) ? 0 : unit.getDecimals();
	}

	public void setUnit(UnitDataHolder unit) {
		this.unit = unit;

	}

	@Override
	public Pair<Double, Double> getMinAndMaxValues() {
		return null;
	}

	@Override
	public List<Double> filteredData() {
		return null;
	}

	@Override
	public CharSequence[] getDataForCloud(String... inputs) {
		// The first entry is the goal-limit text with no arguments; the second fills the value
		// template with inputs[0] and the unit, so at least one input is required.
		CharSequence ret[] = new CharSequence[2];
		ret[0] = TextUtils.expandTemplate(getResources().getText(R.string.info_cloud_goal_limit));
		ret[1] = TextUtils.expandTemplate(getResources().getText(R.string.wlpc_info_cloud_vale), inputs[0],
				unitString());
		return ret;
	}

	public void invalidate() {
		super.invalidate();
		// forceWidget is called before the chart's own invalidate so that a changed goal is taken
		// into account when it redraws.
		glucoseGoalChart.forceWidget();
		glucoseGoalChart.invalidate();
	}

	// Hide the RegsArea
	public void hideRegsArea() {
		regsArea.setVisibility(View.GONE);
		// The divider beside the regs area is hidden along with it.
		findViewById(R.id.bg_regs_devider).setVisibility(View.GONE);
	}

	@Override
	public boolean dataAvailable() {
		return historyData != null && historyData.size() > 0;
	}

	@Override
	public String getChartTitle() {
		return "";
	}

	public void setGoalEnabled(boolean enabled) {
		glucoseGoalChart.setGoalEnabled(enabled);
	}

}
