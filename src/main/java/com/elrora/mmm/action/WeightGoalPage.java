package com.elrora.mmm.action;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.dataloaders.WeightGoalPageDataLoader;
import com.elrora.mmm.listener.DinamicSingleWheelTopBorderListener;
import com.elrora.mmm.listener.DoubleWheelTopBorderListener;
import com.elrora.mmm.listener.ToggleStateListener;
import com.elrora.mmm.manager.WheelManager;
import com.elrora.mmm.provider.DataChartProvider;
import com.elrora.mmm.provider.InfoCloudDataProvider;
import com.elrora.mmm.widgets.ArrowButton;
import com.elrora.mmm.widgets.DinamicWheelUpdater;
import com.elrora.mmm.widgets.SingleWheelUpdater;
import com.elrora.mmm.widgets.ToggleButton;
import com.elrora.mmm.widgets.chart.BurndownChart;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to manage weight plan. Extends {@link ApplicationPage} for display application header. Page contains {@link BurndownChart} which displays different information about selected goal
 * and {@link ToggleButton} which controls goal state.
 * 
 */
public class WeightGoalPage extends ApplicationPage implements DataChartProvider, InfoCloudDataProvider {
	/**
	 * Logger.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(WeightGoalPage.class);
	// ================================ Members :
	/**
	 * Goal graph.
	 */
	private BurndownChart burndownChart;
	/**
	 * Weekly weight rate info block.
	 */
	private TextView weekWeightText;
	/**
	 * Arrow beside the weekly rate text; it is greyed together with the text whenever editing is
	 * disabled.
	 */
	private ArrowButton weekWeightArrow;
	/**
	 * Goal weight info block. Displays weight goal information.
	 */
	private TextView goalWeightText;
	private ArrowButton goalWeightArrow;
	/**
	 * Chart and edit areas.
	 */
	private View chartArea, editArea;
	/**
	 * Both wheels are rebuilt on every completed load, because their values depend on the current
	 * weight and unit.
	 */
	private DinamicWheelUpdater goalWeightWheel;
	private SingleWheelUpdater<String> weekWeightWheel;
	/**
	 * Toggle button object.
	 */
	private ToggleButton toggleButton;
	/**
	 * Chart title.
	 */
	private TextView chartTitle;
	/**
	 * Weight unit.
	 */
	private UnitDataHolder unit = null;
	/**
	 * Weekly rate of weight change.
	 */
	private double weekRateWeight;
	/**
	 * Goal weight.
	 */
	private double goalWeight;
	/**
	 * Latest weight from the loader. It bounds the goal wheel, labels the maintain entry and is
	 * the default goal when the rate changes.
	 */
	private double currentWeight;
	/**
	 * Values of week weight rate.
	 */
	List<String> weekRateValues = new ArrayList<String>();
	/**
	 * Section which corresponds to maintain weight
	 */
	private String maintainWeightStr;
	/**
	 * Flag, determines if there are any active goals.
	 */
	private boolean enableGoal;
	/**
	 * Flag, determines if there is enough data to display.
	 */
	private boolean canActivateGoal;
	/**
	 * Series of weight data points. For this {@link WeightGoalPageDataLoader} used.
	 */
	private SparseArray<Pair<Date, Double>> chartData;
	/**
	 * Loader for collecting measurements data from DB in separated thread.
	 */
	private WeightGoalPageDataLoader dataLoader = null;
	/**
	 * Progress indicator widget. Will be used during data load from DB.
	 */
	private ProgressBar progressBar = null;
	/**
	 * Chart minimal and maximal values.
	 */
	private Pair<Double, Double> minAndMax;

	/**
	 * Initial weight.
	 */
	private double initialWeight;

	/**
	 * Start date.
	 */
	private Date startDate;

	/**
	 * Goal date.
	 */
	private Date goalDate;

	// ================================ Protected fields :

	/**
	 * Patient data helper.
	 */
	protected PatientDBHelper patientDB;
	/**
	 * Wheel manager.
	 */
	protected WheelManager wheelManager;

	// ================================ Public methods :

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elrora.mmm.action.ApplicationPage#loadViews()
	 */
	@Override
	protected void loadViews() {
		setContentView(R.layout.weight_plan_page);

		// Find widgets :
		weekWeightText = (TextView) findViewById(R.id.wp_myweekly_weight_loss);
		// "-" stands in for the value until the loader delivers data; the unit is empty at this
		// point, since unit is still null.
		weekWeightText.setText(TextUtils.expandTemplate(getResources().getText(R.string.wlp_week_weight), "-", unitString()));

		progressBar = (ProgressBar) findViewById(R.id.wpp_progress_bar);
		goalWeightText = (TextView) findViewById(R.id.wp_mygoalweight);
		goalWeightText.setText(TextUtils.expandTemplate(getResources().getText(R.string.wlp_goal_weight), "-", unitString()));
		chartTitle = (TextView) findViewById(R.id.wpp_chart_title);
		burndownChart = (BurndownChart) findViewById(R.id.wpp_chart);
		weekWeightArrow = (ArrowButton) findViewById(R.id.wpp_weekly_weight_loos_arrow);
		goalWeightArrow = (ArrowButton) findViewById(R.id.wpp_goal_weight_arrow);
		chartArea = findViewById(R.id.wpp_chart_section);
		editArea = findViewById(R.id.wlp_weight_area);
		toggleButton = (ToggleButton) findViewById(R.id.wpp_toggle);

		// event which is notified when the toggle state changing:
		toggleButton.addListener(new ToggleStateListener() {
			@Override
			public void onStateChanged(final ToggleButton toggle) {
				// The new state is written to the database at once, and the whole page is reloaded
				// from it.
				patientDB.updateOutputGoalEnabledStatus(MeasurementType.Weight, toggle.isOn());
				updateData();
			}

			@Override
			public void onStateStartChanging(final ToggleButton toggle) {
			}
		});

		maintainWeightStr = getResources().getString(R.string.wlp_maintain_weight_wheel);

		weekRateValues.clear();
		// Index 0 is always the maintain entry, and onDoneBtnClick treats index 0 as maintain. Its
		// "0"/"kg" text is replaced with the current weight and unit in updateWeekRateWheel.
		// Indexes 1 to 5 hold rates 0.1 to 0.5 with one decimal.
		weekRateValues.add(TextUtils.expandTemplate(maintainWeightStr, "0", "kg").toString());

		for (int i = 1; i <= 5; i++) {
			weekRateValues.add(Utils.formatValue(i * 0.1, 1));
		}
		// set chart's data provider and cloud data provider
		burndownChart.setProvider(this);
		burndownChart.setCloudDataProvider(this);

		// The page starts greyed out with the toggle disabled until data arrives.
		init();
	}

	/**
	 * Initialization routine. Used to prepare page for start functionality.
	 */
	private void init() {
		// Also run before every reload, so nothing can be edited while the loader is running.
		weekWeightText.setTextColor(getResources().getColor(R.color.items_disable_text));
		goalWeightText.setTextColor(getResources().getColor(R.color.items_disable_text));
		weekWeightArrow.setColor(getResources().getColor(R.color.items_disable_text));
		goalWeightArrow.setColor(getResources().getColor(R.color.items_disable_text));
		toggleButton.setEnabled(false);
		chartArea.invalidate();
		editArea.invalidate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elrora.mmm.action.ApplicationPage#loadData()
	 */
	@Override
	protected void loadData() {
		// patientDB must exist before updateData, because both the loader and getChartTitle use
		// it.
		initDBHelpers();
		updateData();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elrora.mmm.action.ApplicationPage#reloadData()
	 */
	@Override
	protected void reloadData() {
		updateData();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// When this page runs inside a parent activity, the result has to be set on the parent to
		// reach whoever started it.
		if (getParent() == null) {
			setResult(RESULT_OK, intent);
		} else {
			getParent().setResult(RESULT_OK, intent);
		}
		finish();
	}

	/**
	 * Update UI after load data
	 */
	public void updateData(final WeightGoalPageDataLoader.LoaderOutputData data) {
		// Called with the loader's output. All fields are assigned before the update calls,
		// because each of them reads several fields. updateGoalWeightWheel calls unit.getUnit(),
		// so weightUnit must not be null.
		unit = data.weightUnit;
		currentWeight = data.currentWeight;
		goalWeight = data.goalWeight;
		weekRateWeight = data.weekRateWeight;
		chartData = data.chartData;
		minAndMax = data.minAndMax;
		enableGoal = data.enableGoal;
		canActivateGoal = data.canActivateGoal;
		initialWeight = data.initialWeight;
		startDate = data.startDate;
		goalDate = data.goalDate;

		updateGoalWeight();
		updateWeekRate();
		updateEnableGoal();
		updateGoalWeightWheel();
		updateWeekRateWheel();

		// The chart is updated last; it reads chartData, startDate and weekRateWeight set above.
		updateChart(data.daysNumber, data.latestChangeDate);
	}

	/**
	 * Call on change goal weight button click.
	 * 
	 * @param view
	 *            View, which invoke this method.
	 */
	public void onGoalWeightClick(final View view) {
		// The goal weight is editable only while the goal is on, can be activated and the rate is
		// non-zero; at rate 0 the goal is pinned to the current weight.
		if (enableGoal && canActivateGoal && !DataUtils.doubleEquals(weekRateWeight, 0)) {
			wheelManager.showWheel(goalWeightWheel);
		}
	}

	/**
	 * Call on weight loss button click.
	 * 
	 * @param view
	 *            View, which invoke this method.
	 */
	public void onWeekWeightClick(final View view) {
		if (enableGoal && canActivateGoal) {
			wheelManager.showWheel(weekWeightWheel);
		}
	}

	@Override
	public String unitString() {
		return (unit != null) ? unit.getName() : "";
	}

	@Override
	public int unitDecimals() {
		return (unit != null) ? unit.getDecimals() : 0;
	}

	// ================================ Private methods :
	private void updateData() {
		// Any running load is cancelled first, so an older result cannot overwrite a newer one.
		cancelDataLoader();
		init();
		chartTitle.setText(getChartTitle());
		dataLoader = new WeightGoalPageDataLoader(this, patientDB, progressBar);
		dataLoader.execute();
	}

	/**
	 * Creates unit wheel.
	 */
	private void updateGoalWeightWheel() {
		goalWeightWheel = new DinamicWheelUpdater(this, getResources().getString(R.string.weight_goal_goal_wheel_title));
		goalWeightWheel.setSuffix(getResources().getString(unit.getUnit().getResourceId()));
		// The bound is truncated to an int: a current weight of 80.7 gives 79.
		goalWeightWheel.initWheel(45, (int) (currentWeight - 1), 1, unitDecimals());
		goalWeightWheel.setCurrentVal(goalWeight);
		goalWeightWheel.setListener(new DinamicSingleWheelTopBorderListener() {
			@Override
			public void onCancelBtnClick() {
				wheelManager.hideWheel();
			}

			@Override
			public void onDoneBtnClick(final double value) {
				patientDB.updateOutputGoalValue(MeasurementType.Weight, unit.getUnit(), value);
				wheelManager.hideWheel();
				updateData();
			}
		});
	}

	/**
	 * Creates weight loss rate wheel.
	 */
	private void updateWeekRateWheel() {
		weekWeightWheel = new SingleWheelUpdater<String>(this, getResources().getString(R.string.weight_goal_rate_wheel_title));
		weekWeightWheel.setCyclic(true);
		// Entry 0 is relabelled with the current weight each time, so the maintain item shows the
		// weight being kept.
		weekRateValues.set(0, TextUtils.expandTemplate(maintainWeightStr, Utils.formatValue(currentWeight, unitDecimals()), unitString()).toString());
		weekWeightWheel.setValues(weekRateValues);
		// set current value
		if (DataUtils.doubleEquals(weekRateWeight, 0)) {
			weekWeightWheel.setCurVal(weekRateValues.get(0));
		} else {
			weekWeightWheel.setCurVal(Utils.formatValue(weekRateWeight, 1));
		}

		weekWeightWheel.setMaxWidthItemIndex(0);

		// set listener
		weekWeightWheel.setListener(new DoubleWheelTopBorderListener() {
			@Override
			public void onCancelBtnClick() {
				wheelManager.hideWheel();
			}

			@Override
			public void onDoneBtnClick(final int leftValue, final int rightValue) {
				// leftValue is the selected index. Leaving maintain for a rate sets a default goal
				// 1 below the current weight: 80 gives 79. Choosing index 0 sets rate 0 and goal
				// equal to the current weight.
				if (leftValue != 0) {
					if (DataUtils.doubleEquals(weekRateWeight, 0)) {
						goalWeight = currentWeight - 1.0;
					}
					try {
						weekRateWeight = Utils.parseDouble(weekWeightWheel.getValues().get(leftValue));
					} catch (ParseException ex) {
						// If parsing fails, the previous rate is kept and still saved below.
						LOG.error("Unable to parse week rate value: '" + weekWeightWheel.getValues().get(leftValue) + "'.", ex);
					}
				} else {
					weekRateWeight = 0;
					goalWeight = currentWeight;
				}
				// The rate and the goal are saved together, and the page is then reloaded from the
				// database.
				patientDB.updateOutputGoalRate(MeasurementType.Weight, weekRateWeight);
				patientDB.updateOutputGoalValue(MeasurementType.Weight, unit.getUnit(), goalWeight);
				wheelManager.hideWheel();
				updateData();
			}
		});
	}

	/**
	 * Update goal enable toggle button
	 */
	private void updateEnableGoal() {
		// The toggle can be switched only when there is enough data; its position mirrors the
		// stored flag.
		toggleButton.setEnabled(canActivateGoal);
		toggleButton.setIsOn(enableGoal);
	}

	/**
	 * Update weekly weight loss
	 */
	private void updateWeekRate() {
		boolean enable = enableGoal && canActivateGoal;
		if (DataUtils.doubleEquals(weekRateWeight, 0)) {
			weekWeightText.setText(getResources().getText(R.string.wlp_maintain_weight_item));
		} else {
			weekWeightText.setText(TextUtils.expandTemplate(getResources().getText(R.string.wlp_week_weight), Utils.formatValue(weekRateWeight, unitDecimals()), unitString()));
		}
		weekWeightText.setTextColor(getResources().getColor(enable ? R.color.items_stroke : R.color.items_disable_text));
		weekWeightArrow.setColor(getResources().getColor(enable ? R.color.arrow_button : R.color.items_disable_text));
	}

	/**
	 * Update goal weight information
	 */
	private void updateGoalWeight() {
		boolean enable = enableGoal && canActivateGoal && !DataUtils.doubleEquals(weekRateWeight, 0);
		goalWeightText.setText(TextUtils.expandTemplate(getResources().getText(R.string.wlp_goal_weight), Utils.formatValue(goalWeight, unitDecimals()), unitString()));
		goalWeightText.setTextColor(getResources().getColor(enable ? R.color.items_stroke : R.color.items_disable_text));
		goalWeightArrow.setColor(getResources().getColor(enable ? R.color.arrow_button : R.color.items_disable_text));
	}

	/**
	 * Cancels the loader of weight data from the DB.
	 */
	private void cancelDataLoader() {
		// Does nothing when no loader exists. dataLoader is cleared after cancelling, so a second
		// call is also a no-op.
		if (dataLoader != null) {
			dataLoader.cancel(true);
			dataLoader.hideProgressIndicator();
			dataLoader = null;
		}
	}

	/**
	 * Initialises class members, used for interaction with DB and application logic.
	 */
	private void initDBHelpers() {
		// Load patient data helper :
		patientDB = PatientDBHelper.getInstance(this.getApplicationContext(), MMMApplication.getConfiguration());
		// Init wheel manager :
		wheelManager = new WheelManager();
	}

	/**
	 * Update chart.
	 * 
	 * @param daysNumber
	 *            number of days on the chart
	 * @param latestChangeDate
	 *            date of the latest goal change
	 */
	private void updateChart(final int daysNumber, final Date latestChangeDate) {
		// set goal to chart
		if (enableGoal) {
			burndownChart.enableGoal();
		} else {
			burndownChart.disableGoal();
		}
		// set day number
		burndownChart.setDaysNumber(daysNumber);
		// SparseArray keeps keys in ascending order, so the last entry is the point with the
		// highest day key. The current day is the number of days from the start date to that
		// point's date.
		if (chartData.size() > 0) {
			burndownChart.setCurrentDay(Utils.daysBetween(startDate, chartData.valueAt(chartData.size() - 1).first));
		}
		burndownChart.setDayOfLatestChange(Utils.daysBetween(startDate, latestChangeDate));
		// set goal type
		burndownChart.setGoalType(DataUtils.doubleEquals(weekRateWeight, 0));
		// redraw graphics

		burndownChart.forceWidget();

		burndownChart.invalidate();
	}

	@Override
	public Pair<Double, Double> goalsBounds() {
		return null;
	}

	@Override
	public double dataByDayNumber(final int dayNumber) {
		// Day -1 is the start and day -2 is the goal; any day without a point, or any day before
		// the first load, gives -1.
		double result = -1;
		if (chartData != null) {
			// -1 is the start day, -2 is the goal day
			if (dayNumber == -1) {
				result = initialWeight;
			} else if (dayNumber == -2) {
				result = goalWeight;
			} else {
				Pair<Date, Double> val = chartData.get(dayNumber);
				if (val != null) {
					result = val.second;
				}
			}
		}
		return result;
	}

	@Override
	public String dateByDayNumber(final int dayNumber) {
		// Days without a point, and any day before the first load, give an empty string.
		String result = "";

		// -1 is the start day, -2 is the goal day
		if (chartData == null) {
			result = "";
		} else if (dayNumber == -1) {
			result = Utils.formatShortDate(startDate, getApplicationContext());
		} else if (dayNumber == -2) {
			result = Utils.formatShortDate(goalDate, getApplicationContext());
		} else {
			Pair<Date, Double> val = chartData.get(dayNumber);
			result = (val == null) ? "" : Utils.formatShortDate(val.first, getApplicationContext());
		}

		return result;
	}

	@Override
	public Pair<Double, Double> getMinAndMaxValues() {
		return minAndMax;
	}

	@Override
	public List<Double> filteredData() {
		return null;
	}

	@Override
	public String getChartTitle() {
		return getResources().getString(
				patientDB.selectOutputGoalEnabled(MeasurementType.Weight) ? R.string.hp_chart_title : R.string.weight_input_page_title);
	}

	@Override
	public CharSequence[] getDataForCloud(final String... strings) {
		CharSequence[] ret = new CharSequence[2];
		// Expects at least two strings: strings[0] is the value and strings[1] is the date.
		ret[0] = TextUtils.expandTemplate(getResources().getText(R.string.wlpc_info_cloud_vale), strings[0], unitString());
		ret[1] = TextUtils.expandTemplate(getResources().getText(R.string.wlpc_info_cloud_date), strings[1]);

		return ret;
	}

	@Override
	public boolean dataAvailable() {
		// False until a load has delivered at least one point.
		return (chartData != null) && (chartData.size() > 0);
	}
}
// ================================ End of file :
