/*
 * Loads a summary report for a start and end date from the patient database in the background,
 * then pushes its registered-versus-expected figures into the matching areas of the summary page.
 * The registration, exercise, walking, burned-energy and food-energy areas are refreshed for every
 * non-null result. The weight and blood glucose areas are refreshed only when the report's own
 * goal flags are set.
 */
package com.elrora.mmm.dataloaders;

import android.widget.ProgressBar;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.SummaryReportDataHolder;
import com.elrora.mmm.action.SummaryPage;

import java.util.Date;

/**
 * The Class SummaryPageDataLoader.
 *
 */
public final class SummaryPageDataLoader extends DataLoader<SummaryPageDataLoader.LoaderData, Void, SummaryReportDataHolder> {

	private final SummaryPage page;

	public SummaryPageDataLoader(SummaryPage page, PatientDBHelper patientDB, ProgressBar ... progressBars) {
		super(patientDB, progressBars);
		this.page = page;
	}

	@Override
	protected SummaryReportDataHolder doInBackground(LoaderData... params) {
		// Only the first LoaderData is read, so an empty params array throws
		// ArrayIndexOutOfBoundsException. The loader itself is passed along with the date range.
		return patientDB.getSummaryReport(params[0].startDate, params[0].endDate, this);
	}

	@Override
	protected void onPostExecute(SummaryReportDataHolder result) {
		super.onPostExecute(result);
		// A null report leaves every area of the page as it was.
		if (result != null) {
			page.updateRegistrationSummaryArea(result.registredSummaryData.totalRegistrations, result.expectedSummaryData.totalRegistrations, result.numLitStars);
			// With the weight goal off, the weight loss area is not touched and keeps whatever it
			// showed before.
			if (result.weightGoalEnabled) {
				page.updateWeightLossArea(result.registredSummaryData.weightLoss, result.expectedSummaryData.weightLoss, result.registredSummaryData.averageWeight,
						result.expectedSummaryData.averageWeight);
			}
			if (result.bloodGlucoseGoalEnabled) {
				page.updateBloogGlucoseArea(result.registredSummaryData.bloodGlucoseGoalValue, result.expectedSummaryData.bloodGlucoseGoalValue);
			}
			page.updateExercisedArea(result.registredSummaryData.numExercises, result.expectedSummaryData.numExercises);
			page.updateWalkedArea(result.distanceWalked, result.registredSummaryData.numPedometerSteps, result.expectedSummaryData.numPedometerSteps);

			page.updateTotalBurnedEnergyText(result.registredSummaryData.totalExerciseEnergy, result.expectedSummaryData.totalExerciseEnergy);

			// food energy
			page.updateTotalFoodEnergyArea(result.registredSummaryData.totalFoodEnergy, result.expectedSummaryData.totalFoodEnergy);
			page.updateAverageEnergyArea(result.registredSummaryData.averageFoodEnergy, result.expectedSummaryData.averageFoodEnergy);
			page.updateEnergyDistributionArea(result.registredSummaryData.foodEnergyDistribution, result.dateOfBestDay);
		}
	}

	/**
	 * This is a non-static inner class, so callers must build it from a loader instance, as in
	 * loader.new LoaderData(start, end).
	 */
	public final class LoaderData {
		public final Date startDate;
		public final Date endDate;

		public LoaderData(Date startDate, Date endDate) {
			this.startDate = startDate;
			this.endDate = endDate;
		}
	}
}
