/*
 * Shows and edits the food items of one meal, whose type comes from the MEAL_TYPE intent extra.
 * Each load cancels any running FoodInputPageDataLoader and starts a new one. Its result comes
 * back through updateData(LoaderOutputData), which fills the item selector, the energy bar, the
 * goal management area and the carb, protein and fat gram totals. Items arrive from another screen
 * in onActivityResult, change amount through the two-column wheel built by initGrammWheelUpdater,
 * and leave through onItemRemove, with each change written through patientDB. currentFoodItem and
 * currentFoodItemSelectorIndex, set in onItemSelected and kept across recreation, let a reload put
 * the selected row back in place.
 */
package com.elrora.mmm.action;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.EnergyDataHolder;
import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.MealEnergyDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.dataloaders.FoodInputPageDataLoader;
import com.elrora.mmm.listener.DoubleWheelTopBorderListener;
import com.elrora.mmm.listener.FoodItemTouchListener;
import com.elrora.mmm.manager.FoodItemManager;
import com.elrora.mmm.manager.IntentManager;
import com.elrora.mmm.util.Pair;
import com.elrora.mmm.view.FoodItemRepresentation;
import com.elrora.mmm.view.MealType;
import com.elrora.mmm.view.SimpleObjectRepresentation;
import com.elrora.mmm.widgets.FoodDoubleWheelUpdater;
import com.elrora.mmm.widgets.GoalManagementArea;
import com.elrora.mmm.widgets.PageIndicator;
import com.elrora.mmm.widgets.RealViewSwitcher;
import com.elrora.mmm.widgets.dialog.MMMMessageBox;
import com.elrora.mmm.widgets.selector.FoodItemSelector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class FoodInputPage extends InputPage<FoodItemDishMealDataHolder>
										  implements 
 RealViewSwitcher.OnScreenSwitchListener,
 FoodItemTouchListener,
 ItemRepresentationPage<FoodItemDishMealDataHolder, SimpleObjectRepresentation<FoodItemDishMealDataHolder>> {

	/**
	 * Left is the unit recorded when the wheel's serving entry is chosen; it is set to a gram
	 * holder only when the wheel is first built. Right is the serving size in grams; it is reset
	 * on every wheel build and multiplied by the serving count on Done.
	 */
	private final Pair<NameDataHolder, Double> serveSize = new Pair<NameDataHolder, Double>();
	
	/**
	 * Units of the item the wheel was last opened for, set in onAmountClick. Wheel column index n
	 * maps to listUnits.get(n-1) because index 0 is the serving entry.
	 */
	private List<NameDataHolder> listUnits;
	private GoalManagementArea goalManagementArea;
	private PageIndicator pageIndicator;
	private RealViewSwitcher rvs;
	private ProgressBar progressBar;
	private TextView areaTitle,
	 				 totalGramCarbText,
	  				 totalGramProtText,
	  				 totalGramFatText;
	
	private MealType mealType;
	private UnitDataHolder gramUnit;
	private FoodDoubleWheelUpdater amountWheelUpdater;
	// upper limit in grams for the amount wheel values
	private static final double default_grams_amount = 5000.0;
	/**
	 * Shared left-column values 1..5000 for the gram unit, built once. The entry at index i is
	 * i+1, so a wheel index turns into a count by adding one.
	 */
	private static final List<Integer> valuesGram = new ArrayList<Integer>();
	static {
		for (int i = 1; i <= default_grams_amount; i++) {
			valuesGram.add(i);
		}
	}
	/**
	 * Set only after super.onCreate returns, so onRecalculationEnergy ignores any call made during
	 * setup.
	 */
	private boolean initializationFinished = false;
	
	private final static String CurrentFoodItemKey = "FoodInputPageCurrentFoodItemKey";
	private final static String CurrentFoodItemSelectorIndexKey = "FoodInputPageCurrentFoodItemSelectorIndexKey";
	private FoodItemDishMealDataHolder currentFoodItem = null;
	/**
	 * -1 means no remembered row, and loadDataToItemSelector then skips repositioning.
	 */
	private int currentFoodItemSelectorIndex = -1;
	private FoodInputPageDataLoader dataLoader = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Restored before super.onCreate so both fields are already set for anything that call
		// triggers.
		if (savedInstanceState != null) {
			Serializable ci = savedInstanceState.getSerializable(CurrentFoodItemKey);
			if (ci != null) {
				currentFoodItem = (FoodItemDishMealDataHolder) ci;
			}
			currentFoodItemSelectorIndex = savedInstanceState
					.getInt(CurrentFoodItemSelectorIndexKey, -1);
		}

		super.onCreate(savedInstanceState);
		initializationFinished = true;
	}

	protected void onDestroy() {
		cancelDataLoader();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the item the selector currently shows rather than the currentFoodItem field.
		outState.putSerializable(CurrentFoodItemKey,
				(FoodItemDishMealDataHolder) itemSelector.getCurrentItem());
		outState.putInt(CurrentFoodItemSelectorIndexKey,
				currentFoodItemSelectorIndex);
	}


	@Override
	protected void loadViews() {
		super.loadViews();
		itemSelector = (FoodItemSelector) findViewById(R.id.foodItemSelector);
		goalManagementArea = (GoalManagementArea) findViewById(R.id.foodInputPageGoalManagementArea);
		progressBar = (ProgressBar) findViewById(R.id.fip_progress_bar);

		itemSelector.setItemLayoutId(R.layout.foodinputpage_selector_item);
		itemSelector.initViews();
		((FoodItemSelector) itemSelector).setItemSelectorListener(this);
		((FoodItemSelector) itemSelector).setFoodItemTouchListener(this);

		rvs = (RealViewSwitcher) findViewById(R.id.fip_rvs);
		rvs.setOnScreenSwitchListener(this);

		pageIndicator = (PageIndicator) findViewById(R.id.fip_area_switcher);
		// The page count comes from the switcher's children, so the indicator matches however many
		// screens the layout holds.
		pageIndicator.setPageCount(rvs.getChildCount());
		pageIndicator.setCurrentpage(0);

		totalGramCarbText = (TextView) findViewById(R.id.fia_wimf_gram_carb_value);
		totalGramProtText = (TextView) findViewById(R.id.fia_wimf_gram_prot_value);
		totalGramFatText = (TextView) findViewById(R.id.fia_wimf_gram_fat_value);
		
		areaTitle = (TextView) findViewById(R.id.fia_wimf_title_gram);
	}

	@Override
	protected void loadData() {
		// Read first because updateData passes it to the loader and the titles use its name.
		mealType = (MealType) getIntent().getExtras().get("MEAL_TYPE");
	
		super.loadData();
		
		// Kept for setGramDistribution, which needs it whenever a loader result or a recalculation
		// arrives.
		gramUnit = patientDB.getUnit(Units.Gram);
		updateData();
	}
	
	@Override
	protected void initDBHelpers() {
		super.initDBHelpers();
		
		itemSelector.unit = patientDB.getMeasurementTypeUnit(MeasurementType.FoodEnergy);
		
		((FoodItemSelector) itemSelector).setGramUnit(patientDB.getUnit(Units.Gram));
	}


	@Override
	protected void reloadData() {
		topBorder
		  .refreshInfo((MMMApplication)getApplicationContext());
		updateData();
	}

	private void updateData() {
		// The previous loader is cancelled first, so dataLoader only ever holds the newest one.
		cancelDataLoader();
		dataLoader = new FoodInputPageDataLoader(
				this, 
				addButton, 
				patientDB, 
				progressBar,
				goalManagementArea.goalManagementAreaProgressBar);
		dataLoader.execute(dataLoader.new LoaderInputData(mealType));
	}

	/**
	 * Updates UI using data loaded by dataLoader
	 */
	public void updateData(FoodInputPageDataLoader.LoaderOutputData data) {

		initEnergyBar(data.energyList, data.foodEnergyUnit);
		loadDataToItemSelector(data.items);
		initGoalManagementArea(data.items, data.foodComposition);
		// Fills the meal name into the localized title format.
		areaTitle.setText(String.format(getResources().getString(R.string.fp_wats_in_my_meal), mealType.myName));
		setGramDistribution(data.foodComposition, gramUnit);
	}

	/**
	 * Stops data loading thread
	 * 
	 * @return true if thread was stopped
	 */
	private boolean cancelDataLoader() {
		// Returns the result of cancel(true), which onActivityResult uses to decide whether to
		// restart loading. The progress indicator is hidden even when cancel returns false.
		boolean cancelled = false;
		if (dataLoader != null) {
			cancelled = dataLoader.cancel(true);
			dataLoader.hideProgressIndicator();
			dataLoader = null;
		}
		return cancelled;
	}

	/**
	 * Rebuilds the selector and puts the remembered item, matched by tagName, back at its
	 * remembered row. For example, items [A,B,C,D] with C saved at index 1 are added as A, C, B,
	 * D. A remembered row past the end, left by removed rows, puts it last.
	 */
	private void loadDataToItemSelector(List<FoodItemDishMealDataHolder> items) {

		View last = null;
		View current = null;
		int i;
		int currentItemIndex = -1;
		// Repositioning runs only when both a row index and an item were remembered. Matching on
		// tagName finds the reloaded copy of the item.
		if (currentFoodItemSelectorIndex > -1 && currentFoodItem != null) {
			for (i = 0; i < items.size(); i++) {
				if (items.get(i).tagName.equals(currentFoodItem.tagName)) {
					currentItemIndex = i;
					break;
				}
			}
		}
		
		if (currentItemIndex > -1) {
			
			FoodItemDishMealDataHolder currentItem = (FoodItemDishMealDataHolder)
		      items.remove(currentItemIndex);
			int insertIndex = Math.min(currentFoodItemSelectorIndex, items.size());
			for (i = 0; i < insertIndex; i++) {
				itemSelector.addRow(items.get(i));
			}
			current = itemSelector.addRow(currentItem);
			for (i = insertIndex; i < items.size(); i++) {
				last = itemSelector.addRow(items.get(i));
			}
		} else {
			for (FoodItemDishMealDataHolder fi : items) {
				last = itemSelector.addRow(fi);
			}
		}
		
		// The remembered row is expanded and made current, and the last row added after it is
		// collapsed. With no remembered row, the last added row becomes current instead.
		if (current != null) {
			if (last != null) {
			  itemSelector.collapseRow(last);
			}
			itemSelector.setCurrentView(current);
			itemSelector.expandRow(current);
		} else if (last != null) {
			itemSelector.setCurrentView(last);
			itemSelector.expandRow(last);
		}
	}

	/**
	 * Initializes energy bar components (from energy view)
	 * 
	 * @param energyList
	 *            calculated energy values
	 * @param foodEnergyUnit
	 *            unit that is used for energy
	 */
	private void initEnergyBar(HashMap<String, MealEnergyDataHolder> energyList,
			UnitDataHolder foodEnergyUnit) {

		// The daily energy goal, passed by the caller in the ENERGY extra.
		double maxIntake = (Double) (getIntent().getExtras().get("ENERGY"));
		
		double currentEnergyVal = 0;
		// The map is keyed by meal type id, and a meal with no entry counts as 0.
		EnergyDataHolder currentEnergy = energyList.get(mealType.id);
		if (currentEnergy != null) {
			currentEnergyVal = currentEnergy.energy;
		}

		goalManagementArea.setMaxIntakeOnBar(maxIntake);
		
		double totalEnergy = 0;
		// Sums every meal in the map; for example, 400 and 600 give 1000, which is set against
		// maxIntake.
		for (EnergyDataHolder energy : energyList.values()) {
			totalEnergy += energy.energy;
		}

		goalManagementArea.setGoalEnergy(maxIntake, totalEnergy);

		goalManagementArea.setEnergySectionValue(currentEnergyVal,
				foodEnergyUnit);
	}

	private void initGoalManagementArea(Collection<FoodItemDishMealDataHolder> items,
			FoodCompositionDataHolder foodComposition) {

		goalManagementArea.setMealTypeToAreaTitle(mealType.myName);
		goalManagementArea.updateEnergyBar();

		goalManagementArea.setDesiredEnergyDistribution(
				FoodItemManager.DesiredMacronutrientDistributionFat,
				FoodItemManager.DesiredMacronutrientDistributionProtein,
				FoodItemManager.DesiredMacronutrientDistributionCarbs);

		goalManagementArea.setEnergyDistribution(foodComposition);
	}

	/**
	 * Updates meal energy section of GoalManagement area
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Skipped while logging out. On regaining focus, the meal energy section is recomputed
		// from the selector's current energy sum.
		if (!isLoggingOut()) {
			if (hasFocus) {
				goalManagementArea
						.updateMealEnergySectionValue(
								((FoodItemSelector) itemSelector)
										.getSumEnergy(),
								patientDB
										.getMeasurementTypeUnit(MeasurementType.FoodEnergy));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 0 with RESULT_OK is handled.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				
				// True means a load was still running. In that case the selector is left
				// untouched, and the full reload at the end picks up the database changes instead.
				boolean restartDataLoader = cancelDataLoader();

				FoodItemDishMealDataHolder searchedItem = (FoodItemDishMealDataHolder) data
						.getExtras().get("SELECTED_ITEM");
				FoodItemDishMealDataHolder foodItem;
				
				// My dishes are read back from the database by id, while other items are copied
				// through FoodItemManager before being tied to this meal's definition id.
				if (searchedItem.isMyDish) {
					foodItem = patientDB.getMyDish(searchedItem.id);
				} else {
				  foodItem = FoodItemManager.copyFoodItem(patientDB, searchedItem);
				}
				
				foodItem.mealDefinitionId = mealType.mealDefinitionId; 
												
				FoodItemManager.addFoodToMeal(patientDB, foodItem);
				
				if (IntentManager.isItemEditing(data)) {
					// Editing removes the remembered item, or the selector's current item if none
					// is remembered. It then remembers the new item so a reload reselects it.
					FoodItemDishMealDataHolder itemToRemove = currentFoodItem != null ? currentFoodItem
							: (FoodItemDishMealDataHolder)itemSelector
									.getCurrentItem();
					FoodItemManager.removeFoodFromMeal(
							patientDB, itemToRemove);
					currentFoodItem = foodItem;
					if (!restartDataLoader) {
						itemSelector.substituteItemInCurrentView(foodItem);
					}
				} else {
					// in case of adding new Food item to meal
					if (!restartDataLoader) {
						addToSelector(foodItem);
					}
					// Only the adding branch updates the ongoing notification.
					MMMNotificationManager.updateOngoingNotofication(this);
				}
				
				if (restartDataLoader) {
					updateData();
				}
			}
		}
	}

	@Override
	public void onItemUpdate(FoodItemDishMealDataHolder item) {
		// The new amount is written to the database before the row's item is swapped.
		patientDB.updateFoodItemOrCustomizedDishAmount(item);
		itemSelector.substituteItemInCurrentView(item);
	}

	@Override
	public boolean onItemRemove(FoodItemDishMealDataHolder item) {
		FoodItemManager.removeFoodFromMeal(patientDB, item);
		MMMNotificationManager.updateOngoingNotofication(this);
		// Always reports the removal as done.
		return true;
	}

	public void setGramDistribution(FoodCompositionDataHolder composition, UnitDataHolder gramUnit) {
		// Each text is the gram amount formatted to the gram unit's decimals, followed by a space
		// and the unit name.
		totalGramCarbText.setText(new StringBuilder(String.valueOf(Utils.formatValue(
				composition.getCarbGram(), gramUnit.getDecimals())))
				.append(" ").append(gramUnit.getName()).toString());

		totalGramProtText.setText(new StringBuilder(String.valueOf(Utils.formatValue(
				composition.getProtGram(), gramUnit.getDecimals())))
				.append(" ").append(gramUnit.getName()).toString());

		totalGramFatText.setText(new StringBuilder(String.valueOf(Utils.formatValue(
				composition.getFatGram(), gramUnit.getDecimals())))
				.append(" ").append(gramUnit.getName()).toString());
	}

	@Override
	public void onRecalculationEnergy(double totalEnergy) {

		// The composition is rebuilt from every item now in the selector rather than taken from
		// the loader output.
		if (initializationFinished) {
            FoodCompositionDataHolder foodComposition= new FoodCompositionDataHolder();

			goalManagementArea.updateMealEnergySectionValue(totalEnergy,
					patientDB
							.getMeasurementTypeUnit(MeasurementType.FoodEnergy));
			
			goalManagementArea.updateEnergyBar();

			DataUtils.updateFoodComposition(foodComposition, itemSelector.getItems());
			goalManagementArea.setEnergyDistribution(foodComposition);

			goalManagementArea
					.setDesiredEnergyDistribution(
							FoodItemManager.DesiredMacronutrientDistributionFat,
							FoodItemManager.DesiredMacronutrientDistributionProtein,
							FoodItemManager.DesiredMacronutrientDistributionCarbs);


			setGramDistribution(foodComposition, gramUnit);

			// Feedback appears only for roles granted ActiveFeedbackInput, and only when the goal
			// energy is below the day's total energy.
			if (FeatureRoleMatrix.getInstance().isAuthorized(
					SystemFeature.ActiveFeedbackInput, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext()))) {
				// goals settings
				if(goalManagementArea.getGoalEnergy() < goalManagementArea.getTotalDayEnergy()){
					MMMMessageBox messageBox = new MMMMessageBox(this, getResources().getString(R.string.food_feedback_title), getResources().getString(R.string.food_patient_feedback_1));
					messageBox.show();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The result carries the meal timestamp, the current energy section value and the editing
		// flag copied from the incoming intent.
		Intent intent = new Intent();
		intent.putExtra("TIME", mealType.timestamp);
		intent.putExtra("ENERGY", goalManagementArea.getEnergySectionValue());
		IntentManager.setItemEditing(intent, IntentManager.isItemEditing(getIntent()));

		// When hosted inside a parent activity, the result is set on the parent instead.
		if (getParent() == null) {
			setResult(RESULT_OK, intent);
		} else {
			getParent().setResult(RESULT_OK, intent);
		}
		finish();
	}

	protected int getContentViewId() {
		return R.layout.food_input_page;
	}

	@Override
	protected void initTopBorderTitle(){
		topBorder.setTitle(mealType.myName);
		topBorder.hideArrows();
	}
	
	@Override
	public void onScreenSwitched(int screenIndex) {
		// The indicator is only touched when the switched-to screen differs from its current page.
		if (screenIndex != pageIndicator.getCurrentPage()) {
			pageIndicator.setCurrentpage(screenIndex);
		}
	}

	@Override
	public Class<FoodGroupsPage> getGroupPageClass() {
		return FoodGroupsPage.class;
	}

	@Override
	public void onItemSelected() {
		// These drive row restoration in loadDataToItemSelector, the saved index, and which item
		// an edit replaces.
		currentFoodItem = (FoodItemDishMealDataHolder) itemSelector.getCurrentItem();
		currentFoodItemSelectorIndex = itemSelector.getCurrentViewIndex();
	}

	@Override
	public SimpleObjectRepresentation<FoodItemDishMealDataHolder> createRepresentation(
			Context context, FoodItemDishMealDataHolder item) {
		return new FoodItemRepresentation(item);
	}

	@Override
	public com.elrora.mmm.business.Module getModule() {
		return com.elrora.mmm.business.Module.FOOD;
	}

	@Override
	public void onAmountClick() {
		FoodItemDishMealDataHolder currentFoodItem = (FoodItemDishMealDataHolder) itemSelector
				.getCurrentItem();

		// The amount is truncated to an int for the wheel, so 2.7 becomes 2.
		double amount = currentFoodItem.getAmountInSelectedFoodUnit();
		double servingSizeVal = currentFoodItem.serveSize;
		NameDataHolder currentUnit = currentFoodItem.getSelectedFoodUnit();
		// Stored in the field because initGrammWheelUpdater and the Done listener both read it.
		listUnits = currentFoodItem.getAvailableFoodUnits();

		
		initGrammWheelUpdater(
				(int)amount, servingSizeVal, currentUnit, currentFoodItem);

		wheelManager.showWheel(amountWheelUpdater);
	}
	
	public void initGrammWheelUpdater(
			final int value, 
			final double servingSizeVal, 
			final NameDataHolder currentUnit,
			final FoodItemDishMealDataHolder foodItem) {
		
		String servingSizeText = String.format(getResources().getString(R.string.fp_serv_wheel), Utils.formatValue(servingSizeVal,patientDB.getUnit(Units.Gram).getDecimals()));
		
		final List<List<Integer>> values = new ArrayList<List<Integer>>();

		// With a serving of 150 g, 5000 / 150 = 33.3, so the serving column offers counts 1..33.
		int maxValue = (int)(default_grams_amount / servingSizeVal);

		List<Integer> serveSizeValues = new ArrayList<Integer>(maxValue);
		int i;
		for (i = 1; i <= maxValue; i++) {
			serveSizeValues.add(i);
		}
		values.add(serveSizeValues);
	
		// Right-column labels: the serving text at index 0, then each unit name. values gets one
		// left column per label in the same order.
		final List<String> valuesServing = new ArrayList<String>();
		valuesServing.add(servingSizeText);
		for(NameDataHolder unit: listUnits) {
			valuesServing.add(unit.name);
			
			if (unit.tagName
					.equals(Units.Gram.getTagName())) {
				values.add(valuesGram);
			
			} else {
				// A non-gram unit offers counts up to the amount equal to 5000 g in that unit,
				// truncated.
				final double foodUnitAmount = default_grams_amount;
				
			  maxValue = (int) foodItem.getAmountInFoodUnit(foodUnitAmount, unit);
			  List<Integer> foodUnitValues = new ArrayList<Integer>(maxValue);
			  for (i = 1; i <= maxValue; i++) {
				  foodUnitValues.add(i);
			  }
			  values.add(foodUnitValues);
			}
		}

		// Right is refreshed on every call, while left and the updater are created once and then
		// reused.
		serveSize.right = servingSizeVal;
		
		if (amountWheelUpdater==null) {
			serveSize.left = new NameDataHolder(
					Units.Gram.name(), Units.Gram.getTagName());
			amountWheelUpdater = new FoodDoubleWheelUpdater(
					this, null, 
					getResources().getString(R.string.page_food_wheel_title));
		}

		amountWheelUpdater.setInitialSelected(value, true);
		amountWheelUpdater.setNumericalLeftValues(true);
		amountWheelUpdater.setValues(valuesServing, values);
		amountWheelUpdater.setCurrentValue(value, currentUnit.name);

		// A new listener is installed on each call so that it uses this call's values list.
		amountWheelUpdater.setListener(new DoubleWheelTopBorderListener() {

			public void onCancelBtnClick() {
				wheelManager.hideWheel();
				amountWheelUpdater.setIsFirstOpen(true);
			}

			public void onDoneBtnClick(
					int leftSelectedValue, int rightSelectedValue) {
				
				FoodItemDishMealDataHolder currentFoodItem = (FoodItemDishMealDataHolder) itemSelector
						.getCurrentItem();
				
				if (currentFoodItem == null) {
					wheelManager.hideWheel();
					amountWheelUpdater.setIsFirstOpen(true);
					
				} else {
					
					// Works on a clone, so the selector's item changes only through onItemUpdate.
					currentFoodItem = (FoodItemDishMealDataHolder)currentFoodItem.clone();
					
					final NameDataHolder unit;
					final double grammValue;
					// Index 0 is the serving entry; for example, left index 2 gives valuesGram 3 ×
					// 150 g = 450 g, recorded with the gram unit from serveSize.left.
					if (rightSelectedValue == 0) {
						unit = serveSize.left;
						
						grammValue = valuesGram.get(
								leftSelectedValue) * serveSize.right;
					} else {
						// Other entries shift down by one into listUnits, and the chosen count in
						// that column is converted to grams by the item.
						unit = listUnits.get(
								rightSelectedValue-1);
						
						grammValue = currentFoodItem.getGramAmount(
								values.get(rightSelectedValue).get(leftSelectedValue), unit);
					}

					currentFoodItem.gramAmount = grammValue;
					currentFoodItem.setSelectedFoodUnit(unit);

					wheelManager.hideWheel();
					onItemUpdate(currentFoodItem);
					// The first-open flag is reset on every path that hides the wheel.
					amountWheelUpdater.setIsFirstOpen(true);
				}
			}
		});
	}

}
