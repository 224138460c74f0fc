/*
 * Loads the summary data for the food input module's info area on a background task and hands it
 * to the page. doInBackground picks a day window, gets or updates a per-day energy list for it and
 * totals the energy of the selected day. It also reads that day's calorie limit, notifications and
 * food composition. It copies three macronutrient settings into static FoodItemManager fields that
 * other code can read. It checks isCancelled after most steps and returns null as soon as the task
 * is cancelled; onPostExecute passes only a non-null result to page.updateInfoArea.
 */
package com.elrora.mmm.dataloaders;

import android.util.Pair;
import android.widget.ProgressBar;

import com.elrora.data.DataUtils;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.NotificationDataHolder;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.FoodInputModule;
import com.elrora.mmm.manager.FoodItemManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public final class FoodInputModuleInfoAreaDataLoader
		extends
		DataLoader<FoodInputModuleInfoAreaDataLoader.LoaderInputData, Void, FoodInputModuleInfoAreaDataLoader.LoaderOutputData> {

	/**
	 * Request for one load. currentDate is the day being shown and todayDate anchors the window of
	 * daysToLoad days.
	 */
	public final class LoaderInputData extends DataLoader<LoaderInputData, Void, LoaderOutputData>.LoaderInputData {
		public final Date todayDate;
		public final int daysToLoad;
		/**
		 * A null list makes the loader read the whole window from the database; otherwise action
		 * decides whether this list is patched, kept or replaced.
		 */
		public final List<Float> energyHistory;
		public final float currentDayEnergyValue;
		/**
		 * Only read when energyHistory is not null.
		 */
		public final EnergyHistoryAction action;

		public LoaderInputData(final Date currentDate, final Date todayDate, final int daysToLoad,
				final List<Float> energyHistory, final float currentDayEnergyValue, final EnergyHistoryAction action) {
			super(currentDate);
			this.todayDate = todayDate;
			this.daysToLoad = daysToLoad;
			this.energyHistory = energyHistory;
			this.currentDayEnergyValue = currentDayEnergyValue;
			this.action = action;
		}
	}

	/**
	 * Result delivered to page.updateInfoArea; energyHistory may be the same list object that came
	 * in with the request.
	 */
	public final class LoaderOutputData {
		public final double totalEnergy;
		public final double maxAllowedCalorieIntake;
		public final NotificationDataHolder nData;
		public final FoodCompositionDataHolder foodComposition;
		public final List<Float> energyHistory;
		/**
		 * Lowest and highest non-null values in energyHistory, each starting from zero.
		 */
		public final Pair<Double, Double> minAndMax;

		public LoaderOutputData(final double maxAllowedCalorieIntake, final double totalEnergy,
				final NotificationDataHolder nData, final FoodCompositionDataHolder foodComposition,
				final List<Float> energyHistory, final Pair<Double, Double> minAndMax) {
			this.totalEnergy = totalEnergy;
			this.maxAllowedCalorieIntake = maxAllowedCalorieIntake;
			this.nData = nData;
			this.foodComposition = foodComposition;
			this.energyHistory = energyHistory;
			this.minAndMax = minAndMax;
		}
	}

	/**
	 * Page whose updateInfoArea receives the result on completion.
	 */
	private final FoodInputModule page;

	public FoodInputModuleInfoAreaDataLoader(final FoodInputModule page, final PatientDBHelper patientDB,
			final ProgressBar... progressBars) {
		super(patientDB, progressBars);
		this.page = page;
	}

	/**
	 * The order of reads is fixed only by the cancellation checks between them; a cancel at any
	 * check discards all work done so far by returning null.
	 */
	@Override
	protected LoaderOutputData doInBackground(final LoaderInputData... params) {

		List<Float> energyHistory = params[0].energyHistory;
		final float currentDayEnergyValue = params[0].currentDayEnergyValue;

		final EnergyHistoryAction action = params[0].action;

		final Date currentDate = params[0].currentDate;
		final Date todayDate = params[0].todayDate;

		FoodCompositionDataHolder foodComposition = new FoodCompositionDataHolder();

		int diff = Utils.daysBetween(currentDate, todayDate);
		final int daysToLoad = params[0].daysToLoad;
		final Calendar startDate = Calendar.getInstance();
		final Calendar endDate = Calendar.getInstance();
		final Calendar startCal = Calendar.getInstance();
		final Calendar endCal = Calendar.getInstance();

		// Both branches end the window at the end of today; only the far branch then shifts it.
		endDate.setTime(DataUtils.getEndDayTime(todayDate));

		// Far from today, the window starts at currentDate and its end moves by daysToLoad - 1 -
		// diff days; daysToLoad 7 and diff 10 move it back 4 days. Near today, it is the
		// daysToLoad days ending today; 7 gives today-6 through today.
		if (Math.abs(diff) >= daysToLoad) {
			endDate.add(Calendar.DAY_OF_YEAR, daysToLoad - 1 - diff);
			startDate.setTime(DataUtils.getStartDayTime(currentDate));
		} else {
			startDate.setTime(DataUtils.getStartDayTime(todayDate));
			startDate.add(Calendar.DAY_OF_YEAR, -(daysToLoad - 1));
		}

		// No cached history, so the full window comes from the database.
		if (energyHistory == null) {
			energyHistory = FoodItemManager.getEnergyValuesForDates(patientDB, startDate.getTime(), endDate.getTime());
			if (isCancelled()) {
				return null;
			}
		} else {
			final int size = energyHistory.size();
			final List<Float> tempEnergyHistory = new ArrayList<Float>(size);
			switch (action) {
			case ChangeCurrentDay:
				// Index of currentDate within the window. For the window today-6..today and
				// currentDate today-2 this is 4, so only that slot is overwritten.
				final int currentDay = Utils.daysBetween(startDate.getTime(), DataUtils.getStartDayTime(currentDate));
				// Writes into the caller's list in place; an index outside the list, such as a
				// currentDate outside the window, makes set throw.
				energyHistory.set(currentDay, currentDayEnergyValue);
				break;
			case MoveBackward:
				// Near today the window does not move, so the cached list is kept as is; it is
				// only reloaded once the window has shifted.
				if (Math.abs(diff) >= daysToLoad) {
					energyHistory = FoodItemManager.getEnergyValuesForDates(patientDB, startDate.getTime(),
							endDate.getTime());
				}
				break;
			// Any other action discards the cached list and reloads the window.
			default:
				energyHistory = FoodItemManager.getEnergyValuesForDates(patientDB, startDate.getTime(),
						endDate.getTime());
				break;
			}

			if (isCancelled()) {
				return null;
			}
		}

		// startCal and endCal bound the single selected day, unlike the multi-day window above.
		startCal.setTimeInMillis(DataUtils.getStartDayTime(currentDate).getTime());

		if (isCancelled()) {
			return null;
		}

		endCal.setTimeInMillis(DataUtils.getEndDayTime(currentDate).getTime());

		if (isCancelled()) {
			return null;
		}

		// Energy eaten on the selected day alone, separate from currentDayEnergyValue in the
		// request.
		final double totalEnergy = patientDB.getTotalFoodEnergy(startCal.getTime(), endCal.getTime());

		if (isCancelled()) {
			return null;
		}

		final double maxAllowedCalorieIntake = patientDB.selectMaxAllowedCalorieIntake(currentDate);

		if (isCancelled()) {
			return null;
		}

		final NotificationDataHolder nData = patientDB.getNotificationData(currentDate);

		if (isCancelled()) {
			return null;
		}

		final Collection<FoodItemDishMealDataHolder> items = FoodItemManager.getAllFoodByDate(patientDB, currentDate);

		if (isCancelled()) {
			return null;
		}

		DataUtils.updateFoodComposition(foodComposition, items);

		if (isCancelled()) {
			return null;
		}

		// Starting both at zero keeps zero inside the range, so positive values [120, 300] give
		// (0, 300).
		float minEnergy = 0.0f;
		float maxEnergy = 0.0f;

		for (final Float energy : energyHistory) {

			// Days with no value leave the range unchanged.
			if (energy == null) {
				continue;
			}

			if (energy < minEnergy) {
				minEnergy = energy;
			}

			if (energy > maxEnergy) {
				maxEnergy = energy;
			}

			if (isCancelled()) {
				return null;
			}
		}

		final Pair<Double, Double> minAndMax = new Pair<Double, Double>((double) minEnergy, (double) maxEnergy);

		// These static fields are shared state that the settings read here overwrite for every
		// other reader of FoodItemManager.
		FoodItemManager.DesiredMacronutrientDistributionFat = (float) patientDB
				.selectSetting(SettingType.MacronutrientDistributionPercentageFat);

		if (isCancelled()) {
			return null;
		}

		FoodItemManager.DesiredMacronutrientDistributionProtein = (float) patientDB
				.selectSetting(SettingType.MacronutrientDistributionPercentageProtein);

		if (isCancelled()) {
			return null;
		}

		FoodItemManager.DesiredMacronutrientDistributionCarbs = (float) patientDB
				.selectSetting(SettingType.MacronutrientDistributionPercentageCarboHydrates);

		if (isCancelled()) {
			return null;
		}

		// The calorie limit comes before the total, matching the constructor's parameter order.
		return new LoaderOutputData(maxAllowedCalorieIntake, totalEnergy, nData, foodComposition, energyHistory,
				minAndMax);

	}

	@Override
	protected void onPostExecute(final LoaderOutputData result) {
		super.onPostExecute(result);

		if (result != null) {

			page.updateInfoArea(result);

		}
	}

}
