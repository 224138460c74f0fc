/*
 * Runs the weight entry screen on top of the inherited measurement-page flow, adding an info area
 * with a chart and registration counters, and a numeric wheel for editing a value. Data first
 * arrives through the loader started in createAndStartDataLoader. After that, every add, edit,
 * delete, time change or chart refresh goes through initCountersAndStars, which re-queries
 * patientDB and redraws the info area via updateInfoArea. An edit made on the wheel reaches
 * onItemUpdate, which stores the item, swaps it into the selector and refreshes the counters.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.view.View;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.MeasurementType;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.NotificationDataHolder;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.MeasurementItem;
import com.elrora.mmm.dataloaders.WeightInputPageDataLoader;
import com.elrora.mmm.listener.DinamicSingleWheelTopBorderListener;
import com.elrora.mmm.manager.MeasurementManager;
import com.elrora.mmm.widgets.DinamicWheelUpdater;
import com.elrora.mmm.widgets.infoarea.WeightPageInfoArea;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeightInputPage extends MeasurementInputPage {

	/**
	 * Assigned only in initDataChart, and every other use here dereferences it, so it must be set
	 * before initDBHelpers or any refresh runs.
	 */
	private WeightPageInfoArea infoArea;
	
	/**
	 * Built on the first touch and reused afterwards, so its suffix and bounds come from the
	 * weight unit stored at that moment.
	 */
	private DinamicWheelUpdater doubleWheelUpdater;

	@Override
	protected void initDBHelpers() {
		super.initDBHelpers();

		final UnitDataHolder weightUnit = patientDB.getMeasurementTypeUnit(MeasurementType.Weight);
		infoArea.setUnit(weightUnit);
		// When a weight output goal is enabled the chart gets the goal-chart title; otherwise it
		// reuses the page's own top-border title.
		infoArea.setChartTitle(getResources().getString(patientDB.selectOutputGoalEnabled(MeasurementType.Weight) ? R.string.hp_chart_title : this.getTopBorderTitleId()));

		itemSelector.unit = weightUnit;
	}

	@Override
	protected int getContentViewId() {
		return R.layout.weight_input_page;
	}

	@Override
	public com.elrora.mmm.business.Module getModule() {
		return com.elrora.mmm.business.Module.WEIGHT;
	}

	@Override
	protected int getTopBorderTitleId() {
		return R.string.weight_input_page_title;
	}

	@Override
	public void onAddBtnClick(View v) {

		if (wheelManager.isActive())
			wheelManager.hideWheel();

		final NameDataHolder weightGroup = new NameDataHolder(getResources().getString(MeasurementType.Weight.getResourceId()), MeasurementType.Weight.getTagName());

		final Intent dataIntent = new Intent();
		dataIntent.putExtra("SELECTED_ITEM", weightGroup);

		// No picker is launched: the weight group goes straight to onActivityResult with
		// RESULT_OK, so the inherited result handling proceeds as though weight had been chosen
		// under the SELECTED_ITEM key.
		onActivityResult(0, Activity.RESULT_OK, dataIntent);
	}

	@Override
	public void onItemSelected() {
	}

	@Override
	protected int getLeftRegs(NotificationDataHolder nData) {
		return nData.getNumberOfPendingWeightRegistrations();
	}

	@Override
	protected int getLeftRegsTextId() {
		return R.string.weight_reg_left;
	}

	@Override
	public void onElementTouch() {
		final MeasurementItem currentItem = (MeasurementItem) itemSelector.getCurrentItem();

		// Resets the wheel to the selected item's value first, so it opens on the value being
		// edited.
		initDoubleWheelUpdater(currentItem.getValue());

		wheelManager.showWheel(doubleWheelUpdater);
	}

	@Override
	protected void initDataChart() {
		infoArea = (WeightPageInfoArea) findViewById(R.id.wp_info_area);
	}

	@Override
	protected void createAndStartDataLoader() {
		// Kept in measurementsDataLoader before it starts; it gets the selected day and today's
		// date separately, plus both the page's and the info area's progress bars.
		final WeightInputPageDataLoader loader = new WeightInputPageDataLoader(this, addButton, patientDB, progressBar, infoArea.progressBar);
		measurementsDataLoader = loader;
		loader.execute(new WeightInputPageDataLoader.LoaderInputData[]{loader.new LoaderInputData(this.app.getCurrentDate().getTime(), this.app.getTodayDate().getTime(), getResources(), measurementDataManager)});
	}

	/**
	 * Redraws the info area in one pass: counters and stars from nData, then the unit, then the
	 * chart for the selected day, and finally invalidate to force a repaint.
	 */
	public void updateInfoArea(final NotificationDataHolder nData, final OutputVarGoalDataHolder outputVarGoal, final List<ValueDataHolder> chartData, final Pair<Date, Double> latestWeight, final UnitDataHolder weightUnit) {

		infoArea.updateRegsInfo(nData.getNumberOfPendingWeightRegistrations(), nData.getTotalNumberOfRegistrations(), nData.getNumberOfLightedStars());

		infoArea.setUnit(weightUnit);
		infoArea.updateChart(app.getCurrentDate().getTime(), outputVarGoal, chartData, latestWeight);
		infoArea.invalidate();
	}

	@Override
	protected void addToData(final MeasurementItem mi) {
		// Adding an item only reloads counters and chart from the database; no local list is kept
		// here.
		initCountersAndStars();
	}

	@Override
	protected void updateCharts() {
		initCountersAndStars();
	}

	private void initDoubleWheelUpdater(final double value) {
		if (doubleWheelUpdater != null) {
			doubleWheelUpdater.setCurrentVal(value);
		} else {

			final UnitDataHolder unit = patientDB.getMeasurementTypeUnit(MeasurementType.Weight);

			// Using ceil on the minimum and floor on the maximum keeps the integer bounds inside
			// the valid range, e.g. 20.5 to 300.7 becomes 21 to 300.
			final int limitLow = (int) Math.ceil(Utils.getValidMeasurementTypeRange(MeasurementType.Weight, unit.getUnit()).getMin());
			final int limitHigh = (int) Math.floor(Utils.getValidMeasurementTypeRange(MeasurementType.Weight, unit.getUnit()).getMax());
			final UnitDataHolder unitHolder = patientDB.getMeasurementTypeUnit(MeasurementType.Weight);

			doubleWheelUpdater = new DinamicWheelUpdater(this, null, getResources().getString(R.string.weight_wheel_title));
			doubleWheelUpdater.setSuffix(getResources().getString(unitHolder.getUnit().getResourceId()));
			doubleWheelUpdater.initWheel(limitLow, limitHigh, 1, unitHolder.getDecimals());
			doubleWheelUpdater.setCurrentVal(value);

			doubleWheelUpdater.setListener(new DinamicSingleWheelTopBorderListener() {

				@Override
				public void onCancelBtnClick() {
					wheelManager.hideWheel();
				}

				@Override
				public void onDoneBtnClick(final double measureVal) {

					final MeasurementItem currentItem = (MeasurementItem) itemSelector.getCurrentItem();

					// With no current item the done button only closes the wheel and the chosen
					// value is dropped.
					if (currentItem == null) {
						wheelManager.hideWheel();
					} else {
						// The item keeps its own unit and only the number changes; onItemUpdate
						// then stores it and refreshes the page.
						currentItem.setValue(measureVal, currentItem.getUnit());
						wheelManager.hideWheel();
						onItemUpdate(currentItem);
					}
				}
			});
		}
	}

	@Override
	public boolean onItemRemove(final MeasurementItem item) {
		patientDB.deleteMeasureEvent(item.getMeasureEventId());
		initCountersAndStars();

		return true;
	}

	@Override
	public void onItemUpdate(final MeasurementItem item) {

		// Stores the item first, so initCountersAndStars below reads the new value back from
		// patientDB.
		MeasurementManager.updateMeasurementItem(patientDB, this, item);

		itemSelector.substituteItemInCurrentView(item);

		initCountersAndStars();
	}

	/**
	 * Rebuilds everything the info area shows from patientDB for the selected day: notification
	 * counts, weight goal limits, chart data and the latest weight.
	 */
	private void initCountersAndStars() {
		NotificationDataHolder nData = patientDB.getNotificationData(app.getCurrentDate().getTime());
		final OutputVarGoalDataHolder outputVarGoal = MeasurementManager.selectOutputGoalLimits(patientDB, MeasurementType.Weight);
		final ValueDataHolder lastValue = patientDB.selectLastValue(MeasurementType.Weight, patientDB.getMeasurementTypeUnit(MeasurementType.Weight).getUnit());

		final Date dateOfCurrentWeight;

		// With no recorded weight, the latest-weight date falls back to the goal's start date,
		// copied into a new Date through Calendar.
		if (lastValue == null) {
			final Calendar c = Calendar.getInstance();
			c.setTime(outputVarGoal.getStartDate());

			dateOfCurrentWeight = c.getTime();
		} else {
			dateOfCurrentWeight = lastValue.getDate();
		}

		final Pair<Date, Double> latestWeight = new Pair<Date, Double>(dateOfCurrentWeight, MeasurementManager.selectLastValue(patientDB, MeasurementType.Weight));

		updateInfoArea(nData, outputVarGoal, patientDB.getWeightChartData(), latestWeight, patientDB.getMeasurementTypeUnit(MeasurementType.Weight));
	}

	@Override
	protected void onTimeUpdated(MeasurementItem currentItem) {
		initCountersAndStars();
	}

	@Override
	protected int getDayLimitation() {
		// The day limit comes from the WeightInput feature entry for the user's current role.
		return FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.WeightInput, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation();
	}
		
}
