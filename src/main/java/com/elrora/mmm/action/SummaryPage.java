/*
 * Builds a weekly summary screen with sections for registrations and stars, weight, blood glucose
 * control, exercise count, walking, burned and eaten energy, macronutrient split and the best week
 * day. loadViews binds the views, caches the unexpanded template strings and limits how far back
 * the week arrows may go by role. loadData then hides disabled sections, resets every section to
 * "-" placeholders and clamps the range to the patient's creation week. It replaces any running
 * SummaryPageDataLoader with a new one for the selected weeks. The public update methods fill the
 * cached templates through TextUtils.expandTemplate, and both arrow clicks rerun loadData.
 */
package com.elrora.mmm.action;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.WeekDay;
import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueUnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.Stars;
import com.elrora.mmm.dataloaders.SummaryPageDataLoader;
import com.elrora.mmm.listener.TopBorderArrowsListener;
import com.elrora.mmm.widgets.GlancedIcon;
import com.elrora.mmm.widgets.PieChart;
import com.elrora.mmm.widgets.topborder.ArrowsWeeksTopBorder;

import java.util.Calendar;

public class SummaryPage extends ApplicationPage implements TopBorderArrowsListener {
	private TextView regsText;
	private CharSequence regsString; // Need one to keep the regs placeholders!
	private TextView weightLoss;
	private CharSequence weightLossText;
	/**
	 * Used in place of weightLossText when the expected weight loss is zero, so the weight section
	 * then shows average weight.
	 */
	private CharSequence averageWeightText;
	private Stars stars;
	private TextView walked;
	private CharSequence walkedText;
	private TextView exerciseTimes;
	private CharSequence exerciseTimesText;
	private TextView bestWeekDay;
	private CharSequence bestWeekDayText;
	private TextView averageEnergy;
	private CharSequence averageEnergyText;
	private TextView totalEnergy;
	private CharSequence totalEnergyText;
	private TextView totalEnergyBurned;
	private CharSequence totalEnergyBurnedText;
	private PieChart energyDistributionChart;
	private TextView bloodGlucose;
	private CharSequence bloodGlucoseText;
	private ViewGroup bestDayContainer;
	private MMMApplication app;
	private GlancedIcon monIcon;
	private GlancedIcon weightIcon;
	private GlancedIcon glucoseIcon;
	private View weightSectionBG;
	private View glucoseSectionBG;
	private ArrowsWeeksTopBorder weeksBorder;
	private ProgressBar progressBar;
	/**
	 * The loader started by the latest loadData call, or null when none is held; cancelDataLoader
	 * clears it.
	 */
	private SummaryPageDataLoader dataLoader = null;
	protected PatientDBHelper patientDB;

	@Override
	protected void loadViews() {
		setContentView(R.layout.summary_page);

		regsText = (TextView) findViewById(R.id.sp_regs_theregs);
		regsString = getResources().getText(R.string.sp_regs_needed_done);

		stars = new Stars((LinearLayout) findViewById(R.id.stars));

		weightIcon = (GlancedIcon) findViewById(R.id.sp_weight_icon);
		weightSectionBG = findViewById(R.id.sp_weight_section_bg);
		weightLossText = getResources().getText(R.string.sp_weight_loss);
		averageWeightText = getResources().getText(R.string.sp_average_weight);
		weightLoss = (TextView) findViewById(R.id.sp_weight_loss_text);

		glucoseIcon = (GlancedIcon) findViewById(R.id.sp_glucose_icon);
		glucoseSectionBG = findViewById(R.id.sp_glucose_section_bg);
		bloodGlucoseText = getResources().getText(
				R.string.blood_glucose_control);
		bloodGlucose = (TextView) findViewById(R.id.sp_glucose_text);

		monIcon = (GlancedIcon) findViewById(R.id.wp_mon_icon);

		exerciseTimesText = getResources().getText(R.string.sp_exercised);
		exerciseTimes = (TextView) findViewById(R.id.sp_ex_times_text);

		walkedText = getResources().getText(R.string.sp_walked);
		walked = (TextView) findViewById(R.id.sp_ex_walked_text);

		totalEnergyBurnedText = getResources().getText(R.string.sp_total_burned);
		totalEnergyBurned = (TextView) findViewById(R.id.sp_ex_burned_text);

		totalEnergyText = getResources().getText(R.string.sp_food_total);
		totalEnergy = (TextView) findViewById(R.id.sp_ex_total_energy_text);

		averageEnergyText = getResources().getText(R.string.sp_food_average);
		averageEnergy = (TextView) findViewById(R.id.sp_ex_average_energy_text);

		energyDistributionChart = (PieChart) findViewById(R.id.sp_food_pie_chart);

		bestWeekDay = (TextView) findViewById(R.id.sp_bestday);
		bestWeekDayText = getResources().getText(R.string.sp_my_best_week_day);
		bestDayContainer = (ViewGroup) findViewById(R.id.sp_bestday_container);

		weeksBorder = (ArrowsWeeksTopBorder) findViewById(R.id.weeksTopBorder);
		progressBar = (ProgressBar) findViewById(R.id.sp_progress_bar);

		// the role's day limitation is converted to a number of weeks back
		int maxDaysBack =FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.WeeklySummary,MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation();
		
		// Integer.MAX_VALUE is passed through because dividing it by 7 would turn "no limit" into
		// a finite count; otherwise whole weeks are kept, e.g. a 30 day limit gives 30/7 = 4
		// weeks.
		weeksBorder.initRange(1, maxDaysBack == Integer.MAX_VALUE?Integer.MAX_VALUE:maxDaysBack/7);
		weeksBorder.setListener(this);
		
		// Kept for getTodayDate in initWeeksBorder and setCurrentDate in the best-day click
		// handler.
		app = (MMMApplication) getApplicationContext();
		patientDB = PatientDBHelper.getInstance(getApplicationContext(),MMMApplication.getConfiguration());

	}

	@Override
	protected void loadData() {
		// Both flags are read once per load and shared by the section init methods and
		// calculateRoundedBorders, so hidden sections and margin changes agree.
		boolean isBloodGlucoseEnabled = patientDB
				.selectOutputGoalEnabled(MeasurementType.AllBloodGlucose);
		boolean isWeightLossEnabled = patientDB
				.selectOutputGoalEnabled(MeasurementType.Weight);

		// Every section is reset to placeholders before the loader starts, so figures from the
		// previously shown week don't stay on screen while the new ones load.
		initRegistrationSummaryArea();
		initWeightLossArea(isWeightLossEnabled);
		initBloogGlucoseArea(isBloodGlucoseEnabled);
		initExercisedArea();
		initWalkedArea();
		initTotalBurnedEnergyText();
		initTotalFoodEnergyArea();
		initAverageEnergyArea();
		initEnergyDistributionArea();
		// Runs before the loader is created below, which takes its start and end week days from
		// this border.
		initWeeksBorder();
		calculateRoundedBorders(isBloodGlucoseEnabled, isWeightLossEnabled);

		// Any earlier loader is cancelled first, so this page holds at most one loader at a time.
		cancelDataLoader();
		dataLoader = new SummaryPageDataLoader(this, patientDB, progressBar);
		// LoaderData is an inner class of the loader, so it is created through the loader
		// instance.
		dataLoader.execute(dataLoader.new LoaderData(weeksBorder
				.getStartWeekDay(), weeksBorder.getEndWeekDay()));
	}

	@Override
	protected void onDestroy() {
		// Cancelled before super.onDestroy so the loader and its progress indicator are let go
		// along with the page.
		cancelDataLoader();
		super.onDestroy();
	}

	/**
	 * Cancels the loader, hides its progress indicator and drops the reference; with no loader
	 * held it does nothing, so repeated calls are harmless.
	 */
	private void cancelDataLoader() {
		if (dataLoader != null) {
			dataLoader.cancel(true);
			dataLoader.hideProgressIndicator();
			dataLoader = null;
		}
	}

	@Override
	protected void reloadData() {
		// A reload reruns the whole loadData, placeholders and new loader included.
		loadData();
	}

	private void initWeeksBorder() {
		weeksBorder.setTitle(getResources().getText(
				R.string.sp_weeks_top_border_title).toString());

		// Cloned because the set call below changes the calendar, and the application's today date
		// must stay as it is.
		Calendar firstDayOfWeek = (Calendar) app.getTodayDate().clone();
		Calendar patientCreationDate = patientDB.getPatientCreationTime();
		// Moves to the first day of the current week as the default locale defines it.
		firstDayOfWeek.set(Calendar.DAY_OF_WEEK, Calendar.getInstance()
				.getFirstDayOfWeek());

		int daysToFirstDayOfWeek = Utils.daysBetween(firstDayOfWeek,
				app.getTodayDate());
		// Counts whole weeks back to the patient's creation after discounting the current partial
		// week, rounding up, e.g. created 20 days ago and 3 days into this week gives ceil((20 -
		// 3) / 7.0) = ceil(2.43) = 3; a new patient still gets 1.
		int maxWeeks = Math.max(1,
				(int) Math.ceil((Utils.daysBetween(patientCreationDate,
						app.getTodayDate()) - daysToFirstDayOfWeek) / 7.0));

		// no browsing back past the week the patient was created
		if (weeksBorder.getMaxWeeksBackCount() > maxWeeks) {
			// Only narrows the range: a role limit already below the creation-based count is left
			// untouched.
			weeksBorder.hideArrowWhenMaxWeeksBackReached = true;
			weeksBorder.updateMaxWeeksBack(maxWeeks);
		}
	}

	private void initEnergyDistributionArea() {
		// Actual distribution starts at zero until the loader supplies it, while the desired split
		// comes from the fat, protein and carbohydrate percentage settings in that order.
		energyDistributionChart.setDistributionByEnergy(0.0f, 0.0f, 0.0f);
		energyDistributionChart
				.setDesiredDistributionByEnergy(
						(float) patientDB
								.selectSetting(SettingType.MacronutrientDistributionPercentageFat),
						(float) patientDB
								.selectSetting(SettingType.MacronutrientDistributionPercentageProtein),
						(float) patientDB
								.selectSetting(SettingType.MacronutrientDistributionPercentageCarboHydrates));

		bestWeekDay.setText(TextUtils.expandTemplate(bestWeekDayText, "-"));
		// No best day is known yet, so the click handler from a previous load is removed.
		bestDayContainer.setOnClickListener(null);
	}

	public void updateEnergyDistributionArea(
			final FoodCompositionDataHolder distribution,
			final Calendar dateOfBestDay) {
		energyDistributionChart.setDistributionByEnergy(
				(float) distribution.getFatEnergyDistr(),
				(float) distribution.getProtEnergyDistr(),
				(float) distribution.getCarbEnergyDistr());

		// The best day's date is turned into a week day whose resource gives the localized name.
		WeekDay weekDay = DataUtils.getWeekDay(dateOfBestDay.getTime());
		bestWeekDay.setText(TextUtils.expandTemplate(bestWeekDayText,
				getResources().getText(weekDay.getResourceId())));

		// Tapping the best day opens HomePage on that date; FLAG_ACTIVITY_CLEAR_TOP brings an
		// existing HomePage in the task forward and closes activities above it.
		bestDayContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The application date is set before the intent is sent so HomePage shows the
				// chosen day.
				app.setCurrentDate(dateOfBestDay.getTime());
				Intent intent = new Intent(SummaryPage.this, HomePage.class);
				startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		});
	}

	private void initAverageEnergyArea() {
		// The template has three slots, actual, expected and unit name; the unit is left blank
		// until the loader reports it.
		averageEnergy
				.setText(TextUtils.expandTemplate(averageEnergyText, "-", "-",""));
	}

	public void updateAverageEnergyArea(
			final ValueUnitDataHolder registredAverageFoodEnergy,
			final ValueUnitDataHolder expectedAverageFoodEnergy) {
		// A NaN value means no data and is shown as "-"; both numbers use the decimals and name of
		// the registered value's unit.
		double registredValue = registredAverageFoodEnergy.value;
		double expectedValue = expectedAverageFoodEnergy.value;
		UnitDataHolder unit = patientDB
				.getUnit(registredAverageFoodEnergy.unit);

		String actualEnergy;
		if (Double.isNaN(registredValue)) {
			actualEnergy = "-";
		} else {
			actualEnergy = Utils
					.formatValue(registredValue, unit.getDecimals());
		}

		String expectedText = Double.isNaN(expectedValue) ? "-" : Utils
				.formatValue(expectedValue, unit.getDecimals());

		averageEnergy
				.setText(TextUtils.expandTemplate(averageEnergyText,
						actualEnergy, expectedText, unit.getName()));
	}

	private void initTotalFoodEnergyArea() {
		totalEnergy
				.setText(TextUtils.expandTemplate(totalEnergyText, "-", "-",""));
	}

	public void updateTotalFoodEnergyArea(
			final ValueUnitDataHolder registredTotalFoodEnergy,
			final ValueUnitDataHolder expectedTotalFoodEnergy) {
		// Same pattern as updateAverageEnergyArea, applied to the total eaten energy template.
		double registredValue = registredTotalFoodEnergy.value;
		double expectedValue = expectedTotalFoodEnergy.value;
		UnitDataHolder unit = patientDB.getUnit(registredTotalFoodEnergy.unit);

		String actualEnergy;
		if (Double.isNaN(registredValue)) {
			actualEnergy = "-";
		} else {
			actualEnergy = Utils
					.formatValue(registredValue, unit.getDecimals());
		}

		String expectedText = Double.isNaN(expectedValue) ? "-" : Utils
				.formatValue(expectedValue, unit.getDecimals());

		totalEnergy.setText(TextUtils.expandTemplate(totalEnergyText,
				actualEnergy, expectedText, unit.getName()));
	}

	private void initTotalBurnedEnergyText() {
		totalEnergyBurned.setText(TextUtils.expandTemplate(totalEnergyBurnedText, "-", "-",""));
	}

	public void updateTotalBurnedEnergyText(
			final ValueUnitDataHolder registredTotalExerciseEnergy,
			final ValueUnitDataHolder expectedTotalExerciseEnergy) {
		// Same pattern as the food energy areas, applied to energy burned by exercise.
		double registredValue = registredTotalExerciseEnergy.value;
		double expectedValue = expectedTotalExerciseEnergy.value;
		UnitDataHolder unit = patientDB
				.getUnit(registredTotalExerciseEnergy.unit);

		String actuallyBurned;
		if (Double.isNaN(registredValue)) {
			actuallyBurned = "-";
		} else {
			actuallyBurned = Utils.formatValue(registredValue,
					unit.getDecimals());
		}

		String expectedText = Double.isNaN(expectedValue) ? "-" : Utils
				.formatValue(expectedValue, unit.getDecimals());

		totalEnergyBurned.setText(TextUtils.expandTemplate(totalEnergyBurnedText,
				actuallyBurned, expectedText, unit.getName()));
	}

	private void initWalkedArea() {
		// Four slots in order: distance, distance unit name, steps done and steps needed; the unit
		// is blank.
		walked.setText(TextUtils.expandTemplate(walkedText,"-","","-","-"));
	}

	public void updateWalkedArea(final ValueUnitDataHolder distanceWalked,
			final int registredPedometerSteps, final int expectedPedometerSteps) {
		UnitDataHolder walkedUnit = patientDB.getUnit(distanceWalked.unit);
		// Only the distance can be NaN; step counts are ints and are always formatted with zero
		// decimals.
		String distanceText = Double.isNaN(distanceWalked.value) ? "-" : Utils
				.formatValue(distanceWalked.value, walkedUnit.getDecimals());

		String stepsDone = Utils.formatValue(registredPedometerSteps, 0);
		String stepsNeeded = Utils.formatValue(expectedPedometerSteps, 0);
		walked.setText(TextUtils.expandTemplate(walkedText, distanceText,
				walkedUnit.getName(), stepsDone, stepsNeeded));
	}

	private void initExercisedArea() {
		// Two slots: exercises done and exercises needed.
		exerciseTimes.setText(TextUtils.expandTemplate(exerciseTimesText, "-",
				"-"));
	}

	public void updateExercisedArea(final int registredNumExercises,
			final int expectedNumExercises) {

		String exercisesDone = Utils.formatValue(registredNumExercises, 0);
		String exercisesNeeded = Utils.formatValue(expectedNumExercises, 0);
		exerciseTimes.setText(TextUtils.expandTemplate(exerciseTimesText,
				exercisesDone, exercisesNeeded));
	}

	/**
	 * Adjusts icon margins and corners to which optional sections are visible: with weight enabled
	 * the monitor icon loses its top margin and corners, the glucose icon loses its corners and,
	 * only if glucose is enabled, its top margin; with only glucose enabled just the monitor icon
	 * changes; with neither nothing changes. The values are fixed, so repeated loads set the same
	 * state.
	 */
	private void calculateRoundedBorders(final boolean isBloodGlucoseEnabled,
			final boolean isWeightLossEnabled) {

		if (isWeightLossEnabled) {
			ViewGroup.MarginLayoutParams monLp = (ViewGroup.MarginLayoutParams) monIcon
					.getLayoutParams();
			monLp.topMargin = 0;
			monIcon.setLayoutParams(monLp);

			if (isBloodGlucoseEnabled) {
				ViewGroup.MarginLayoutParams bgLp = (ViewGroup.MarginLayoutParams) glucoseIcon
						.getLayoutParams();
				bgLp.topMargin = 0;
				glucoseIcon.setLayoutParams(bgLp);
			}
			glucoseIcon.clearRoundedCorners();
			glucoseIcon.updateAttributes();
			monIcon.clearRoundedCorners();
			monIcon.updateAttributes();
		} else if (isBloodGlucoseEnabled) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) monIcon
					.getLayoutParams();
			lp.topMargin = 0;
			monIcon.setLayoutParams(lp);
			monIcon.clearRoundedCorners();
			monIcon.updateAttributes();
		}
	}

	private void initBloogGlucoseArea(final boolean enabled) {
		// A disabled section hides its icon, background and text, but the text still gets its
		// placeholder below.
		if (!enabled) {
			glucoseIcon.setVisibility(View.GONE);
			glucoseSectionBG.setVisibility(View.GONE);
			bloodGlucose.setVisibility(View.GONE);
		}

		bloodGlucose.setText(TextUtils.expandTemplate(bloodGlucoseText, "-",
				"-"));
	}

	public void updateBloogGlucoseArea(final double registredValue,
			final double expectedValue) {
		// Values are formatted with the Percent unit's decimals; this template has no unit slot.
		UnitDataHolder percentUnit = patientDB.getUnit(Units.Percent);

		String bloodGlucoseDoneValue;
		if (Double.isNaN(registredValue)) {
			bloodGlucoseDoneValue = "-";
		} else {
			bloodGlucoseDoneValue = Utils.formatValue(registredValue,
					percentUnit.getDecimals());
		}

		String expectedText = Double.isNaN(expectedValue) ? "-" : Utils
				.formatValue(expectedValue, percentUnit.getDecimals());

		bloodGlucose.setText(TextUtils.expandTemplate(bloodGlucoseText,
				bloodGlucoseDoneValue, expectedText));
	}

	private void initWeightLossArea(final boolean enabled) {
		// Unlike the glucose section, a disabled weight section does not get its placeholder text
		// set.
		if (enabled) {
			weightLoss.setText(TextUtils.expandTemplate(weightLossText, "-",
					"-",""));
		} else {
			weightLoss.setVisibility(View.GONE);
			weightSectionBG.setVisibility(View.GONE);
			weightIcon.setVisibility(View.GONE);
		}
	}

	public void updateWeightLossArea(
			final ValueUnitDataHolder registredWeightLoss,
			final ValueUnitDataHolder expectedWeightLoss,
			final ValueUnitDataHolder registredAverageWeight,
			final ValueUnitDataHolder expectedAverageWeight) {
		// Zero expected weight loss switches to the average weight template, comparing registered
		// and expected average weight in the average weight's unit; otherwise the weight loss
		// values are shown with the weight loss unit.
		if (DataUtils.doubleEquals(expectedWeightLoss.value, 0)) {
			UnitDataHolder unit = patientDB.getUnit(registredAverageWeight.unit);
			double registredValue = registredAverageWeight.value;
			double expectedValue = expectedAverageWeight.value;
			String weightLossDoneValue;
			if (Double.isNaN(registredValue)) {
				weightLossDoneValue = "-";
			} else {
				weightLossDoneValue = Utils.formatValue(registredValue,
						unit.getDecimals());
			}

			String weightLossNeededValue;
			if (Double.isNaN(expectedValue)) {
				weightLossNeededValue = "-";
			} else {
				weightLossNeededValue = Utils.formatValue(expectedValue,
						unit.getDecimals());
			}

			weightLoss.setText(TextUtils.expandTemplate(averageWeightText,
					weightLossDoneValue, weightLossNeededValue, unit.getName()));
		} else {
			UnitDataHolder unit = patientDB.getUnit(registredWeightLoss.unit);
			double registredValue = registredWeightLoss.value;
			double expectedValue = expectedWeightLoss.value;
			String weightLossDoneValue;
			if (Double.isNaN(registredValue)) {
				weightLossDoneValue = "-";
			} else {
				weightLossDoneValue = Utils.formatValue(registredValue,
						unit.getDecimals());
			}

			String expectedText = Double.isNaN(expectedValue) ? "-" : Utils
					.formatValue(expectedValue, unit.getDecimals());

			weightLoss.setText(TextUtils.expandTemplate(weightLossText,
					weightLossDoneValue, expectedText, unit.getName()));
		}
	}

	private void initRegistrationSummaryArea() {
		// Placeholders for done and needed counts, with no stars lit.
		regsText.setText(TextUtils.expandTemplate(regsString, "-", "-"));
		stars.setLightStarsCount(0);
	}

	public void updateRegistrationSummaryArea(
			final int registredRegistrations, final int expectedRegistrations,
			final int numLitStars) {
		regsText
				.setText(TextUtils.expandTemplate(regsString, Utils.formatValue(
						registredRegistrations, 0), Utils.formatValue(
						expectedRegistrations, 0)));
		stars.setLightStarsCount(numLitStars);
	}

	@Override
	public void onLeftBtnClick() {
		loadData();
	}

	@Override
	public void onRightBtnClick() {
		loadData();
	}
}
