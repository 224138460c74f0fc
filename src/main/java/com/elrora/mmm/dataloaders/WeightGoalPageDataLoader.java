/*
 * Builds what the weight goal page draws: goal settings, the latest weight, a projected goal date,
 * one chart point per day since the goal start, the value range and the chart length in days. The
 * background step reads the unit, goal limits and last stored value first. It then derives the
 * goal date, folds the history into daily points and sizes the chart. A cancellation check follows
 * each step and returns null, which onPostExecute treats as nothing to show.
 */
package com.elrora.mmm.dataloaders;

import android.util.Pair;
import android.util.SparseArray;
import android.widget.ProgressBar;

import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.WeightGoalPage;
import com.elrora.mmm.manager.MeasurementManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeightGoalPageDataLoader extends DataLoader<Void, Void, WeightGoalPageDataLoader.LoaderOutputData> {
	private final WeightGoalPage page;

	public WeightGoalPageDataLoader(WeightGoalPage page, PatientDBHelper patientDB, ProgressBar ... progressBars) {
		super(patientDB, progressBars);
		this.page = page;
	}

	@Override
	protected LoaderOutputData doInBackground(Void... params) {
		LoaderOutputData data = null;
		UnitDataHolder weightUnit = patientDB.getMeasurementTypeUnit(MeasurementType.Weight);
		if (isCancelled()) {
			return data;
		}
		OutputVarGoalDataHolder weightGoal = MeasurementManager.selectOutputGoalLimits(patientDB, MeasurementType.Weight);
		if (isCancelled()) {
			return data;
		}
		ValueDataHolder lastWeightValue = patientDB.selectLastValue(MeasurementType.Weight, weightUnit.getUnit());
		if (isCancelled()) {
			return data;
		}
		Date dateOfCurrentWeight;
		// With no stored weight, the goal's start date is used as the date of the current weight;
		// the Calendar round trip yields a new Date with the same time, not the goal's own
		// instance.
		if (lastWeightValue == null){ 
			Calendar c = Calendar.getInstance();
			c.setTime(weightGoal.getStartDate());
			dateOfCurrentWeight = c.getTime();
		}
		else{
			dateOfCurrentWeight = lastWeightValue.getDate();
		}
		if (isCancelled()) {
			return data;
		}
		double currentWeight = MeasurementManager.selectLastValue(patientDB, MeasurementType.Weight);
		if (isCancelled()) {
			return data;
		}
		final double weekRateWeight 	= weightGoal.getWeekRate();
		final double goalWeight 		= weightGoal.upperLimit;
		final double initialWeight 		= weightGoal.getInitialValue();
		final Date 	 startDate 			= weightGoal.getStartDate();
		final Date 	 latestChangeDate 	= weightGoal.getLatestChangeDate();
		boolean      enableGoal 		= weightGoal.isEnabled();  
		// A week rate equal to zero by DataUtils.doubleEquals marks a maintain-type goal, which
		// changes how many days the chart spans below.
		boolean   	 maintainTypeGoal 	= DataUtils.doubleEquals(weekRateWeight, 0d); 
		if (isCancelled()) {
			return data;
		}
		Date 		goalDate 			= OutputVarGoalDataHolder.calculateEndDateOfUpperLimit(weekRateWeight, currentWeight, goalWeight, dateOfCurrentWeight, latestChangeDate);
		if (isCancelled()) {
			return data;
		}
		// History runs from the start of the goal's start day to the end of today, in the unit
		// read above.
		List<ValueDataHolder> historyData = patientDB.selectVarData(MeasurementType.Weight, weightUnit.getUnit(), DataUtils.getStartDayTime(startDate), DataUtils.getEndDayTime(new Date()));
		if (isCancelled()) {
			return data;
		}
		// With the goal on, the range starts out spanning initial and goal weight, e.g. initial 90
		// and goal 80 give 80..90. With it off, both ends start at the initial weight.
		double minVal = (enableGoal)?Math.min(initialWeight, goalWeight):initialWeight;
		double maxVal = (enableGoal)?Math.max(initialWeight, goalWeight):initialWeight;
		SparseArray<Pair<Date, Double>> chartData;
		if(historyData != null && historyData.size() >= 1){
			chartData = new SparseArray<Pair<Date,Double>>(historyData.size());
			// keep the latest registration of each day
			for (ValueDataHolder value : historyData) {
				// The key is 1 plus the whole days from the goal start, so a reading on the start
				// day gets key 1. A later reading on an already-used day replaces the stored one;
				// e.g. readings at 20:00 and 08:00 on day 3 leave the 20:00 one, whatever their
				// order in the list.
				int dayKey = Utils.daysBetween(startDate, value.getCalendar().getTime())+1;
				Pair<Date, Double> currentValue = chartData.get(dayKey);
				if( currentValue != null ){
					if(currentValue.first.getTime() < value.getCalendar().getTimeInMillis()){
						chartData.put(dayKey, new Pair<Date, Double>(value.getDate(), value.value));
					}
				}
				else{
					chartData.put(dayKey, new Pair<Date, Double>(value.getDate(), value.value));
				}
				if (isCancelled()) {
					return null;
				}
			}
			// get minVal and maxValue from sorted list
			for(int i=0; i < chartData.size(); i++){
				// Each kept daily value widens the range, e.g. 80..90 plus a day at 92 becomes
				// 80..92.
				Pair<Date, Double> value = chartData.valueAt(i);
				if(value.second > maxVal){
					maxVal = value.second;
				}
				if(value.second < minVal){
					minVal = value.second;
				}
				if (isCancelled()) {
					return null;
				}
			}
		}
		else{
			// Without history the chart is empty and the range stays as set from the goal.
			chartData = new SparseArray<Pair<Date, Double>>();
		}
		int daysNumber;
		if(enableGoal){
			// With the goal on, the span is the days from goal start to goal date. A zero span
			// falls back to the number of charted days. For a maintain goal it is the larger of
			// the days up to the latest weight and ceil(1.29 × span), e.g. 100 becomes 129.
			daysNumber = Utils.daysBetween(startDate, goalDate);
			if(daysNumber == 0){
				daysNumber = chartData.size(); // we have reached our weight goal, so there is only need to show historical data
			}
			if(maintainTypeGoal){
				// print forward as needed
				daysNumber = Math.max(Utils.daysBetween(startDate, dateOfCurrentWeight), (int)Math.ceil(1.29 * daysNumber));
			}
			
		} else {
			// With the goal off, the chart only reaches the date of the latest weight.
			daysNumber = Utils.daysBetween(startDate, dateOfCurrentWeight);
		}
		// E.g. with the goal off and the latest weight on the start day, 0 becomes 1.
		daysNumber++; // daysBetween will return 0 for same day, but graph first value is start date
		if (isCancelled()) {
			return data;
		}
		// canActivateGoal takes the goal's isEnabledIsEditable flag, while enableGoal takes
		// isEnabled.
		data = new LoaderOutputData(
				currentWeight, weekRateWeight, goalWeight, 
				initialWeight, startDate, latestChangeDate, goalDate,
				weightGoal.isEnabledIsEditable(), enableGoal, chartData, 
				new Pair<Double, Double>(minVal, maxVal), daysNumber,
				weightUnit);
		return data;
	}

	@Override
	protected void onPostExecute(LoaderOutputData result) {
		super.onPostExecute(result);
		if (result != null) {
			page.updateData(result);
		} 
	}
	
	/**
	 * The result is handed to the page as one object. chartData keys are day offsets from the
	 * start date plus 1, and minAndMax holds the minimum first and the maximum second.
	 */
	public final class LoaderOutputData {
		public final double currentWeight;
		public final double weekRateWeight;
		public final double goalWeight;
		public final double initialWeight;
		public final Date startDate;
		public final Date latestChangeDate;
		public final Date goalDate;
		public final boolean canActivateGoal;
		public final boolean enableGoal;
		public final SparseArray<Pair<Date, Double>> chartData;
		public final Pair<Double, Double> minAndMax;
		public final int daysNumber;
		public final UnitDataHolder weightUnit;

		public LoaderOutputData(double currentWeight, double weekRateWeight,
				double goalWeight, double initialWeight, Date startDate,
				Date latestChangeDate, Date goalDate,
				boolean canActivateGoal, boolean enableGoal,
				SparseArray<Pair<Date, Double>> chartData,
				Pair<Double, Double> minAndMax, int daysNumber,
				UnitDataHolder weightUnit) {
			this.currentWeight 		= currentWeight;
			this.weekRateWeight 	= weekRateWeight;
			this.goalWeight 		= goalWeight;
			this.initialWeight 		= initialWeight;
			this.startDate			= startDate;
			this.latestChangeDate	= latestChangeDate;
			this.goalDate 			= goalDate;
			this.canActivateGoal 	= canActivateGoal;
			this.enableGoal 		= enableGoal;
			this.chartData 			= chartData;
			this.minAndMax 			= minAndMax;
			this.daysNumber 		= daysNumber;
			this.weightUnit 		= weightUnit;
		}
	}
}
