/*
 * Loads the data for one meal on the food input page in the background and passes it to the page.
 * Before the meal data, it copies the three macronutrient percentage settings into static
 * FoodItemManager fields. It then reads the energy list for the meal's day, the food energy unit
 * and the meal's food items, and builds their composition. Each step runs only if the task has not
 * been cancelled, so any cancel leaves the result null and onPostExecute then skips
 * page.updateData.
 */
package com.elrora.mmm.dataloaders;

import android.widget.Button;
import android.widget.ProgressBar;

import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.MealEnergyDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.action.FoodInputPage;
import com.elrora.mmm.manager.FoodItemManager;
import com.elrora.mmm.view.MealType;

import java.util.HashMap;
import java.util.List;

public class FoodInputPageDataLoader
		extends
		InputPageDataLoader<FoodInputPageDataLoader.LoaderInputData, FoodInputPageDataLoader.LoaderOutputData> {

	/**
	 * The meal to load; its timestamp picks the day and its id picks the items.
	 */
	public final class LoaderInputData {
		public final MealType mealType;

		public LoaderInputData(final MealType mealType) {
			this.mealType = mealType;
		}
	}

	public final class LoaderOutputData {
		public final List<FoodItemDishMealDataHolder> items;
		/**
		 * Keyed by String as returned from getEnergyList, for the whole day of the meal.
		 */
		public final HashMap<String, MealEnergyDataHolder> energyList;
		public final UnitDataHolder foodEnergyUnit;
		public final FoodCompositionDataHolder foodComposition;

		public LoaderOutputData(final List<FoodItemDishMealDataHolder> items,
				final HashMap<String, MealEnergyDataHolder> energyList, final UnitDataHolder foodEnergyUnit,
				final FoodCompositionDataHolder foodComposition) {
			this.items = items;
			this.energyList = energyList;
			this.foodEnergyUnit = foodEnergyUnit;
			this.foodComposition = foodComposition;
		}
	}

	private final FoodInputPage page;

	public FoodInputPageDataLoader(final FoodInputPage page, final Button addButton, final PatientDBHelper patientDB,
			final ProgressBar... progressBars) {
		super(addButton, patientDB, progressBars);
		this.page = page;
	}

	/**
	 * The nesting makes every step depend on the previous ones having run without cancellation;
	 * leaving early at any level returns the initial null.
	 */
	@Override
	protected LoaderOutputData doInBackground(final LoaderInputData... params) {

		LoaderOutputData loaderOutputData = null;
		MealType mealType = params[0].mealType;

		FoodCompositionDataHolder foodComposition = new FoodCompositionDataHolder();

		if (!isCancelled()) {
			FoodItemManager.DesiredMacronutrientDistributionCarbs = (float) patientDB
					.selectSetting(SettingType.MacronutrientDistributionPercentageCarboHydrates);
			if (!isCancelled()) {
				FoodItemManager.DesiredMacronutrientDistributionFat = (float) patientDB
						.selectSetting(SettingType.MacronutrientDistributionPercentageFat);
				if (!isCancelled()) {
					FoodItemManager.DesiredMacronutrientDistributionProtein = (float) patientDB
							.selectSetting(SettingType.MacronutrientDistributionPercentageProtein);
					if (!isCancelled()) {
						// The range spans from the start to the end of the meal's day, so the list
						// covers all meals of that day.
						final HashMap<String, MealEnergyDataHolder> energyList = patientDB.getEnergyList(
								DataUtils.getStartDayTime(mealType.timestamp), DataUtils.getEndDayTime(mealType.timestamp));
						if (!isCancelled()) {
							final UnitDataHolder foodEnergyUnit = patientDB
									.getMeasurementTypeUnit(MeasurementType.FoodEnergy);
							if (!isCancelled()) {
								// Items are looked up by the meal's id rather than by date.
								final List<FoodItemDishMealDataHolder> items = FoodItemManager
										.getAllFoodForMeasureEvent(patientDB, mealType.id);
								if (!isCancelled()) {
									// Fills the fresh holder from items; no composition is carried
									// over from earlier loads.
									DataUtils.updateFoodComposition(foodComposition, items);
									if (!isCancelled()) {
										loaderOutputData = new LoaderOutputData(items, energyList, foodEnergyUnit,
												foodComposition);
									}
								}
							}
						}
					}
				}
			}
		}

		return loaderOutputData;
	}

	/**
	 * The base class runs first, which re-enables the add button even when the result is null.
	 */
	@Override
	protected void onPostExecute(final LoaderOutputData result) {
		super.onPostExecute(result);

		if (result != null) {

			page.updateData(result);

		}
	}

}
