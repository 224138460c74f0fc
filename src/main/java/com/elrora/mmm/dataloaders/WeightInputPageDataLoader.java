/*
 * Loads everything the weight input page shows for one day: that day's weight measurement items,
 * notification data, the weight goal limits, the weight unit, the latest weight with its date, and
 * the weight chart data. The background step runs these reads in sequence and returns null as soon
 * as the task is cancelled. The page then gets the items first and everything else in a single
 * info-area update.
 */
package com.elrora.mmm.dataloaders;

import android.content.res.Resources;
import android.util.Pair;
import android.widget.Button;
import android.widget.ProgressBar;

import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.NotificationDataHolder;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.action.WeightInputPage;
import com.elrora.mmm.business.MeasurementItem;
import com.elrora.mmm.business.Module;
import com.elrora.mmm.manager.MeasurementDataManager;
import com.elrora.mmm.manager.MeasurementManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeightInputPageDataLoader extends MeasurementPageDataLoader<WeightInputPageDataLoader.LoaderInputData, WeightInputPageDataLoader.LoaderOutputData,MeasurementItem> {

	private final WeightInputPage page;

	public WeightInputPageDataLoader(WeightInputPage page, Button addButton, PatientDBHelper patientDB, ProgressBar ... progressBars) {
		super(addButton, patientDB, progressBars);
		this.page = page;
	}

	@Override
	protected LoaderOutputData doInBackground(LoaderInputData... params) {
		LoaderOutputData data = null;
		Date currentDate = params[0].currentDate;
		// The module is always WEIGHT, and the date is moved to the end of the day. Notification
		// data below uses currentDate as given.
		List<MeasurementItem>items = MeasurementManager.getMeasurementDataByDate(patientDB, params[0].resources, Module.WEIGHT, DataUtils.getEndDayTime(currentDate));
		if (isCancelled()) {
			return data;
		}
		NotificationDataHolder nData = patientDB.getNotificationData(currentDate);
		if (isCancelled()) {
			return data;
		}
		OutputVarGoalDataHolder outputVarGoal = MeasurementManager.selectOutputGoalLimits(patientDB, MeasurementType.Weight);
		if (isCancelled()) {
			return data;
		}
		UnitDataHolder weightUnit = patientDB.getMeasurementTypeUnit(MeasurementType.Weight);
		if (isCancelled()) {
			return data;
		}
		// weightUnit must be non-null here, because getUnit is called on it directly.
		ValueDataHolder lastValue = patientDB.selectLastValue(MeasurementType.Weight, weightUnit.getUnit());
		Date dateOfCurrentWeight;
		// With no stored weight, the goal's start date becomes the date paired with the latest
		// value.
		if (lastValue == null){ 
			Calendar c = Calendar.getInstance();
			c.setTime(outputVarGoal.getStartDate());
			dateOfCurrentWeight = c.getTime();
		}
		else{
			dateOfCurrentWeight = lastValue.getDate();
		}
		// The date comes from the stored value, while the number comes from
		// MeasurementManager.selectLastValue, a separate query.
		Pair<Date, Double> latestWeight = new Pair<Date, Double>(dateOfCurrentWeight, MeasurementManager.selectLastValue(patientDB, MeasurementType.Weight));
		if (isCancelled()) {
			return data;
		}
		// Chart data is read here, after the last cancellation check, so it is fetched even if the
		// task is cancelled meanwhile.
		data = new LoaderOutputData(items, nData, patientDB.getWeightChartData(), outputVarGoal, latestWeight, weightUnit);
		return data;
	}

	@Override
	protected void onPostExecute(LoaderOutputData result) {
		super.onPostExecute(result);
		if (result != null) {
			page.updateMeasurementData(result.items);
			// Goal, chart, latest weight and unit reach the page together, so it can draw the info
			// area from one consistent set.
			page.updateInfoArea(result.nData, result.outputVarGoal, result.chartData, result.latestWeight, result.weightUnit);
		} 
	}

	/**
	 * Adds nothing to the base input. As a non-static inner class it is created through a loader
	 * instance.
	 */
	public final class LoaderInputData extends MeasurementPageDataLoader<LoaderInputData, LoaderOutputData,MeasurementItem>.LoaderInputData {
		public LoaderInputData(Date currentDate, Date todayDate, Resources resources, MeasurementDataManager measurementDataManager) {
			super(currentDate, todayDate, resources, measurementDataManager);
		}
	}
	
	/**
	 * Extends the base items and notification data with the weight chart list, goal limits, the
	 * date/value pair of the latest weight, and the unit.
	 */
	public final class LoaderOutputData extends MeasurementPageDataLoader<LoaderInputData, LoaderOutputData,MeasurementItem>.LoaderOutputData<MeasurementItem> {
		public final List<ValueDataHolder> chartData;
		public final OutputVarGoalDataHolder outputVarGoal;
		public final Pair<Date, Double> latestWeight;
		public final UnitDataHolder weightUnit;

		public LoaderOutputData(List<MeasurementItem> items, NotificationDataHolder nData, List<ValueDataHolder> chartData, OutputVarGoalDataHolder outputVarGoal, Pair<Date, Double> latestWeight, UnitDataHolder weightUnit) {
			super(items, nData);
			this.chartData = chartData;
			this.outputVarGoal = outputVarGoal;
			this.latestWeight = latestWeight;
			this.weightUnit = weightUnit;
		}
	}

}
