/*
 * Loads, off the UI thread, what the blood glucose goal page shows: the percent unit, the goal
 * limits and a chart series, with the oldest entries blanked when the role's day limit is short.
 * onPostExecute then passes the result to the page.
 */
package com.elrora.mmm.dataloaders;

import android.widget.ProgressBar;

import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.action.BloodGlucoseGoalPage;

import java.util.List;

public class BloodGlucoseGoalPageDataLoader extends DataLoader<BloodGlucoseGoalPageDataLoader.LoaderInputData, Void, BloodGlucoseGoalPageDataLoader.LoaderOutputData> {

	private final BloodGlucoseGoalPage page;
	
	public BloodGlucoseGoalPageDataLoader(
			
			final BloodGlucoseGoalPage page,
			final PatientDBHelper patientDB,
			final ProgressBar... indicators) {		
	
		super(patientDB, indicators);
		this.page = page;

	}

	public final class LoaderInputData {
		
		public final int dayLimitation;
		
		public LoaderInputData(final int dayLimitation) {
			this.dayLimitation = dayLimitation;
		}
	}
	
	public final class LoaderOutputData {
		
		public final boolean canActivateGoal;
		public final boolean enableGoal;
		public final List<ValueDataHolder> chartData;
		public final double goalValue;
		public final UnitDataHolder percentUnit;
		
		public LoaderOutputData(final boolean canActivateGoal, final boolean enableGoal, final List<ValueDataHolder> chartData, final double goalValue, final UnitDataHolder percentUnit) {
			this.canActivateGoal = canActivateGoal;
			this.enableGoal = enableGoal;
			this.chartData = chartData;
			this.goalValue = goalValue;
			this.percentUnit = percentUnit;
		}
	}
	
	@Override
	protected LoaderOutputData doInBackground(final LoaderInputData... dataHolders) {
		
		// Stays 0 for an unlimited day limit, leaving every chart entry as loaded.
		int numMonths = 0;
		final int dayLimitation = dataHolders[0].dayLimitation;
		if(dayLimitation != Integer.MAX_VALUE) {
			// Each started 30 days of limit keeps one more entry, with a minimum of one. For
			// example, 45 days gives ceil(1.5)=2, so 6-2=4 entries are blanked. 200 days gives 7,
			// a negative count, so nothing is blanked.
			numMonths = 6 - Math.max(1, (int)Math.ceil(dayLimitation/30d));
		}
		
		final UnitDataHolder percentUnit = patientDB.getUnit(Units.Percent);
		
		if(isCancelled())
			return null;
		
		final OutputVarGoalDataHolder goal = patientDB.selectOutputGoalLimits(MeasurementType.AllBloodGlucose, Units.MillimolPerLiter);
		
		if(isCancelled())
			return null;
		
		// Must return at least numMonths entries, because the first numMonths are overwritten by
		// index.
		final List<ValueDataHolder> chartData = patientDB.selectBloodGlucoseGoalChartData(6);
		
		for(int i = 0; i < numMonths; i++) {
			
			// -1 replaces the value of each entry outside the allowed span.
			chartData.get(i).value = -1d; 
			
			if(isCancelled())
				return null;
		}

		return new LoaderOutputData(goal.isEnabledIsEditable(), goal.isEnabled(), chartData, goal.upperLimit, percentUnit);
	}
	
	@Override
	protected void onPostExecute(final LoaderOutputData data) {
		
		super.onPostExecute(data);
		
		// A null result, from an early return after cancellation, leaves the page untouched.
		if(data != null)
			page.updateData(data);
	}
	
}
