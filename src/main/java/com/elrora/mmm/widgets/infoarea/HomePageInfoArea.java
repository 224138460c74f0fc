/*
 * A compound view that inflates a registrations area and a burndown chart, and also serves as that
 * chart's data and info-cloud provider. updateChart reads a goal and a list of values, keeps one
 * value per day keyed by day offset from the goal start, widens the min/max bounds to fit that
 * data, works out how many days the chart spans, and then pushes the day settings to the chart and
 * redraws it. The chart then calls back dataByDayNumber, dateByDayNumber, getMinAndMaxValues and
 * the unit methods, which read the state that updateChart stored. Until updateChart runs,
 * chartData is null, so lookups yield -1 or "" and dataAvailable is false.
 */
package com.elrora.mmm.widgets.infoarea;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.elrora.data.DataUtils;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.provider.DataChartProvider;
import com.elrora.mmm.provider.InfoCloudDataProvider;
import com.elrora.mmm.widgets.chart.BurndownChart;

import java.util.Date;
import java.util.List;

public class HomePageInfoArea extends LinearLayout implements DataChartProvider, InfoCloudDataProvider {
  private HomePageRegsArea regsArea;
  /**
   * Stays -1 until updateChart runs, so getMinAndMaxValues returns (-1, 0) before the first
   * update.
   */
  private double min = -1;
  private double max;
  private double goalValue;
  private double startValue;
  /**
   * Keyed by day number, where the goal start date is day 1; holds at most one value per day.
   */
  private SparseArray<Pair<Date, Double>> chartData;
  private Date startDate;
  private Date goalDate;
  private BurndownChart weightLossPlanChart;
  private int daysNumber;
  private UnitDataHolder unit = null;

  public HomePageInfoArea(Context context) {
    super(context);
    initView();
  }

  protected void initView() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    inflater.inflate(R.layout.homepage_info_area, this);
    regsArea = (HomePageRegsArea) findViewById(R.id.regs_area);

    initPlanChart();
  }

  protected void initPlanChart() {
    weightLossPlanChart = (BurndownChart) findViewById(R.id.hia_chart);
    weightLossPlanChart.setProvider(this);
    weightLossPlanChart.setCloudDataProvider(this);
  }

  public void updateRegsInfo(int nextStarleftRegs, int regsCount, int lightStarsCount) {
    regsArea.updateRegsInfo(nextStarleftRegs, regsCount, lightStarsCount);
  }

  public HomePageInfoArea(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public void setUnit(UnitDataHolder unit) {
    this.unit = unit;
  }

  public void updateChart(Date currentDay, OutputVarGoalDataHolder ovg, List<ValueDataHolder> data, Pair<Date, Double> latestWeight) {
    double weekRateWeight = ovg.getWeekRate();
    goalValue = ovg.upperLimit;
    startValue = ovg.getInitialValue();
    startDate = ovg.getStartDate();
    // The goal date is projected from the week rate, the latest weight and its date, and the
    // latest change date, not read directly from the goal.
    goalDate = OutputVarGoalDataHolder.calculateEndDateOfUpperLimit(weekRateWeight, latestWeight.second, goalValue, latestWeight.first, ovg.getLatestChangeDate());

    // A disabled goal collapses both bounds to the start value, so only the data loop below can
    // widen them.
    max = ovg.isEnabled() ? Math.max(startValue, goalValue) : startValue;
    min = ovg.isEnabled() ? Math.min(startValue, goalValue) : startValue;
    if (data != null && data.size() >= 1) {
      int dayKey;
      chartData = new SparseArray<Pair<Date, Double>>(data.size());
      for (ValueDataHolder value : data) {
        // Adding 1 makes the start date key 1: if daysBetween gives 0 the key is 1, and if it
        // gives 2 the key is 3.
        dayKey = Utils.daysBetween(startDate, value.getCalendar().getTime()) + 1;
        Pair<Date, Double> currentValue = chartData.get(dayKey);
        // When two values fall on the same day, the one with the later timestamp replaces the
        // earlier; otherwise the first one seen stays.
        if (currentValue != null) {
          if (currentValue.first.getTime() < value.getCalendar().getTimeInMillis()) {
            chartData.put(dayKey, new Pair<Date, Double>(value.getDate(), value.value));
          }
        } else {
          chartData.put(dayKey, new Pair<Date, Double>(value.getDate(), value.value));
        }
      }
      // Every kept value can push the bounds outward, so the chart's range always covers both the
      // goal line and the data.
      for (int i = 0; i < chartData.size(); i++) {
        Pair<Date, Double> value = chartData.valueAt(i);
        if (value != null) {
          if (value.second > max)
            max = value.second;
          if (value.second < min)
            min = value.second;
        }
      }
    } else {
      // Empty or null data leaves an empty array rather than null, so the -1/-2 start and goal
      // lookups still answer while dataAvailable reports false.
      chartData = new SparseArray<Pair<Date, Double>>();
    }

    if (ovg.isEnabled()) {

      daysNumber = Utils.daysBetween(startDate, goalDate);
      // If start and goal fall on the same day, the span falls back to the number of days that
      // have data.
      if (daysNumber == 0)
        daysNumber = chartData.size();
      if (DataUtils.doubleEquals(weekRateWeight, 0)) {
        // With a zero week rate, the span is stretched by the factor and rounded up (10 days gives
        // ceil(12.9) = 13), or reaches the latest weight's day if that is later.
        daysNumber = Math.max(Utils.daysBetween(startDate, latestWeight.first), (int) Math.ceil(1.29 * daysNumber));
      }
    } else {
      daysNumber = Utils.daysBetween(startDate, new Date());
    }
    // Counts both ends so the span matches keys that start at 1: a start-to-goal gap of 30 days
    // gives 31 days.
    daysNumber = daysNumber + 1;
    weightLossPlanChart.setDaysNumber((daysNumber));
    // Current day and latest change are passed as zero-based offsets, unlike the one-based
    // chartData keys.
    weightLossPlanChart.setCurrentDay(Utils.daysBetween(startDate, currentDay));
    weightLossPlanChart.setDayOfLatestChange(Utils.daysBetween(startDate, ovg.getLatestChangeDate()));
    weightLossPlanChart.setGoalType(DataUtils.doubleEquals(weekRateWeight, 0));
    weightLossPlanChart.setGoalDisabled(!ovg.isEnabled());
    // forceWidget comes before invalidating the full chart bounds so the chart rebuilds from the
    // new settings before it redraws.
    weightLossPlanChart.forceWidget();
    weightLossPlanChart.invalidate(0, 0, weightLossPlanChart.getWidth(), weightLossPlanChart.getHeight());
  }

  @Override
  public Pair<Double, Double> goalsBounds() {
    return null;
  }

  @Override
  public double dataByDayNumber(int dayNumber) {
    // Day -1 selects the start value and -2 the goal value; an unknown day or null chartData
    // yields -1.
    double result = -1;
    if (chartData != null) {
      if (dayNumber == -1)
        result = startValue;
      else if (dayNumber == -2)
        result = goalValue;
      else {
        Pair<Date, Double> val = chartData.get(dayNumber);
        if (val != null)
          result = val.second.doubleValue();
      }
    } else
      result = -1;
    return result;
  }

  @Override
  public String dateByDayNumber(int dayNumber) {
    String date;
    if (chartData == null)
      date = "";
    else {
      if (dayNumber == -1)
        date = Utils.formatShortDate(startDate, getContext());
      else if (dayNumber == -2)
        date = Utils.formatShortDate(goalDate, getContext());
      else {
        Pair<Date, Double> val = chartData.get(dayNumber);
        date = val == null ? "" : Utils.formatShortDate(val.first, getContext());
      }

    }
    return date;

  }

  @Override
  public String unitString() {
    return unit != null ? unit.getName() : "";
  }

  @Override
  public int unitDecimals() {
    return unit != null ? unit.getDecimals() : 0;
  }

  @Override
  public Pair<Double, Double> getMinAndMaxValues() {
    return (new Pair<Double, Double>(min, max));
  }

  @Override
  public List<Double> filteredData() {
    return null;
  }

  @Override
  public CharSequence[] getDataForCloud(String... inputs) {
    CharSequence[] ret = new CharSequence[]{
        TextUtils.expandTemplate(getResources().getText(com.elrora.mmm.R.string.wlpc_info_cloud_vale), inputs[0], unitString()),
        TextUtils.expandTemplate(getResources().getText(com.elrora.mmm.R.string.wlpc_info_cloud_date), inputs[1])

    };
    return (ret);
  }

  @Override
  public void invalidate() {
    super.invalidate();
    weightLossPlanChart.forceWidget();
    weightLossPlanChart.invalidate();
  }

  @Override
  public String getChartTitle() {
    return "";
  }

  @Override
  public boolean dataAvailable() {
    return chartData != null && chartData.size() > 0;
  }
}
