/*
 * An Android page for building or editing one of the user's own dishes from food items. A dish
 * arrives through the "FOOD_ITEM" intent extra or starts empty, and its items are shown in a
 * custom item selector. Items are added through a search result, resized with a two-wheel amount
 * picker, and removed by marking them REMOVED. Each change runs onStateChanged, then
 * onRecalculationEnergy, then setupDistribution, which refreshes energy, the macronutrient split,
 * the gram totals and the save button. The save button's enabled state acts as the unsaved-changes
 * flag that back navigation and the save dialog read.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elrora.data.DataUtils;
import com.elrora.data.ItemState;
import com.elrora.data.MeasurementType;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.listener.DoubleWheelTopBorderListener;
import com.elrora.mmm.listener.FoodItemTouchListener;
import com.elrora.mmm.listener.ItemSelectorListener;
import com.elrora.mmm.listener.StateListener;
import com.elrora.mmm.manager.FoodItemManager;
import com.elrora.mmm.manager.IntentManager;
import com.elrora.mmm.util.Pair;
import com.elrora.mmm.view.FoodItemRepresentation;
import com.elrora.mmm.view.SimpleObjectRepresentation;
import com.elrora.mmm.widgets.FoodDoubleWheelUpdater;
import com.elrora.mmm.widgets.GoalManagementArea;
import com.elrora.mmm.widgets.PageIndicator;
import com.elrora.mmm.widgets.RealViewSwitcher;
import com.elrora.mmm.widgets.dialog.CustomDishDialog;
import com.elrora.mmm.widgets.dialog.MMMDialog;
import com.elrora.mmm.widgets.selector.CustomItemSelector;
import com.elrora.mmm.widgets.selector.FoodItemSelector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CreateDishPage extends InputPage<FoodItemDishMealDataHolder>
												implements RealViewSwitcher.OnScreenSwitchListener, 
														   StateListener,
														   ItemSelectorListener<FoodItemDishMealDataHolder>,
														   FoodItemTouchListener,
														   ItemRepresentationPage<FoodItemDishMealDataHolder, SimpleObjectRepresentation<FoodItemDishMealDataHolder>>
{

	/**
	 * Shared by all instances and filled once. It holds the wheel entries 1 to 5000 used for gram
	 * rows, so index i holds i + 1.
	 */
	private static final List<Integer> valuesGram = new ArrayList<Integer>();
	static {
		for (int i = 1; i <= 5000; i++)
		{
			valuesGram.add(i);
		}
	}
	
	/**
	 * Bundle keys under which onSaveInstanceState stores the dish and the selector's current item
	 * for onCreate to restore.
	 */
	private static final String CreateDishPageCurrentDishKey = "CreateDishPageCurrentDishKey";
	private static final String CreateDishPageCurrentFoodItemKey = "CreateDishPageCurrentFoodItemKey";

	private GoalManagementArea informationArea;
	private RealViewSwitcher rvs;
	private PageIndicator pageIndicator;
	private Button saveDish;
	private FoodDoubleWheelUpdater amountWheelUpdater;
	private List<NameDataHolder> listUnits;
	/**
	 * Left is the gram holder, set when the wheel updater is first created. Right is the serving
	 * size in grams of the item whose amount is being edited, and it is refreshed on every
	 * initGrammWheelUpdater call.
	 */
	private final Pair<NameDataHolder, Double> serveSize = new Pair<NameDataHolder, Double>();
	
	private TextView totalGramCarbText;
	private TextView totalGramProtText;
	private TextView totalGramFatText;
	private TextView areaTitle;
	private UnitDataHolder gramUnit;
	
	private FoodItemDishMealDataHolder currentDish;
	
	/**
	 * Stays true when the page opened with no dish extra, and is reset to true after each save.
	 * saveDish uses it to decide whether a name clash blocks saving.
	 */
	private boolean isNew = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Restores only when not logging out and state exists. It relies on itemSelector already
		// being set up once super.onCreate returns.
		if (!isLoggingOut() && savedInstanceState!= null)
		{
			Serializable cd =  savedInstanceState.getSerializable(CreateDishPageCurrentDishKey);
			Serializable ci = savedInstanceState.getSerializable(CreateDishPageCurrentFoodItemKey);
			FoodItemDishMealDataHolder currentItem = null;
			if (ci != null)
			{
				currentItem = (FoodItemDishMealDataHolder) ci;
				
			}
			if (cd != null)
			{
				currentDish = (FoodItemDishMealDataHolder) cd;
				ArrayList<FoodItemDishMealDataHolder> items = currentDish.foodItems;
				View tmp = null;
				for (FoodItemDishMealDataHolder fi: items)
				{
					// Items marked REMOVED stay in foodItems but are not shown again.
					if (fi.state != ItemState.REMOVED)
					{
						// The item that was current before recreation, matched by tagName, stays
						// expanded and becomes current again, and all others are collapsed. If
						// several items share that tag name, each stays expanded and the last
						// becomes current.
						if (currentItem != null && fi.tagName.equals(currentItem.tagName))
						{
							tmp = addToSelector(fi);
						}
						else
						{
							itemSelector.collapseRow(addToSelector(fi));	
						}
					}
				}
				if (tmp != null)
				{
					itemSelector.setCurrentView(tmp);
					itemSelector.expandRow(tmp);
				}
			}
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The dish is stored with its foodItems and their states, so NEW, UPDATED and REMOVED
		// marks survive recreation.
		outState.putSerializable(CreateDishPageCurrentDishKey, currentDish);
		outState.putSerializable(CreateDishPageCurrentFoodItemKey, itemSelector.getCurrentItem());
	}
	
	@Override
	protected void loadViews()
	{
		super.loadViews();

		informationArea = (GoalManagementArea) findViewById(R.id.cdp_information);
		informationArea.setMealTypeToAreaTitle(getResources().getString(R.string.my_dish));
		informationArea.hideIntakeEnergyBar();

		itemSelector = (CustomItemSelector) findViewById(R.id.cdp_itemSelector);
		((CustomItemSelector) itemSelector).setItemLayoutId(R.layout.customdish_item);
		((CustomItemSelector) itemSelector).initViews();
		setListeners((CustomItemSelector)itemSelector);
		
		saveDish = (Button) findViewById(R.id.cdp_save_dish);
		saveDish.setEnabled(true);
		initListenersForClosePage();
		
		rvs = ((RealViewSwitcher) findViewById(R.id.cdp_rvs));
		rvs.setOnScreenSwitchListener(this);
		
		pageIndicator = (PageIndicator) findViewById(R.id.cdp_area_switcher);
		pageIndicator.setPageCount(rvs.getChildCount());
		pageIndicator.setCurrentpage(0);
		
		totalGramCarbText = (TextView) findViewById(R.id.fia_wimf_gram_carb_value);
		totalGramProtText = (TextView) findViewById(R.id.fia_wimf_gram_prot_value);
		totalGramFatText = (TextView) findViewById(R.id.fia_wimf_gram_fat_value);
		areaTitle = (TextView) findViewById(R.id.fia_wimf_title_gram);
		areaTitle.setText(String.format(getResources().getString(R.string.fp_wats_in_my_meal), getResources().getString(R.string.my_dish)));
	}
	
	@Override
	protected void loadData() {
		super.loadData();
		
		if (getIntent().getExtras() != null )
		{
			currentDish = (FoodItemDishMealDataHolder) getIntent().getExtras().get("FOOD_ITEM");
			// isNew turns false only when extras exist and carry a dish. Without extras it keeps
			// its field value.
			isNew = (currentDish == null);
		}
		// Loaded before the recalculation below, because setupDistribution passes gramUnit to
		// setGramDistribution.
		gramUnit = patientDB.getUnit(Units.Gram);
		
		loadFoodItems();
		
		this.onRecalculationEnergy(((CustomItemSelector)itemSelector).getTotalEnergy());
		
	}

	@Override
	protected void initDBHelpers() {
		super.initDBHelpers();
		
		// The selector reports energy in the food-energy unit and needs the gram unit for its
		// per-item amounts.
		itemSelector.unit = patientDB.getMeasurementTypeUnit(MeasurementType.FoodEnergy);
		((FoodItemSelector) itemSelector).setGramUnit(patientDB.getUnit(Units.Gram));
	}
	
	@Override
	protected void reloadData()
	{
		loadFoodItems();

		// Copies the three macronutrient percentage settings into FoodItemManager's static fields
		// before recalculating, so the totals use current settings.
		FoodItemManager.DesiredMacronutrientDistributionCarbs = (float) (patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageCarboHydrates));
		FoodItemManager.DesiredMacronutrientDistributionFat = (float) (patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageFat));
		FoodItemManager.DesiredMacronutrientDistributionProtein = (float) (patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageProtein));
		this.onRecalculationEnergy(((CustomItemSelector)itemSelector).getTotalEnergy());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 with RESULT_OK is the only result handled, and it carries the chosen item
		// under "SELECTED_ITEM".
		if (requestCode == 0 && resultCode == Activity.RESULT_OK)
		{
			FoodItemDishMealDataHolder foodItem;
			FoodItemDishMealDataHolder searchedItem = (FoodItemDishMealDataHolder) data.getExtras().get("SELECTED_ITEM");

			// One of the user's own dishes is loaded fresh from the database by id. Any other item
			// is copied through FoodItemManager so the dish holds its own instance.
			if (searchedItem.isMyDish)
			{
				foodItem = patientDB.getMyDish(searchedItem.id);
			}
			else
			{
				foodItem = FoodItemManager.copyFoodItem(patientDB, searchedItem);
			}
			foodItem.state = ItemState.NEW;
			// When editing, the replaced item is marked REMOVED and swapped out of its row. The
			// new item is appended to foodItems in both branches, so the replaced one stays in
			// that list with its REMOVED mark.
			if (IntentManager.isItemEditing(data))
			{
				((FoodItemDishMealDataHolder) itemSelector.getCurrentItem()).state = ItemState.REMOVED;
				itemSelector.substituteItemInCurrentView(foodItem);
			}
			else
			{
				addToSelector(foodItem);
			}

			currentDish.foodItems.add(foodItem);

			onStateChanged();
		}
	}
	
	@Override
	public boolean onItemRemove(FoodItemDishMealDataHolder item)
	{
		// The item is only marked, and it remains in currentDish.foodItems.
		item.state = ItemState.REMOVED;
		return true;
	}
	
	@Override
	public void onItemUpdate(FoodItemDishMealDataHolder item)
	{
		// Only an unmarked item becomes UPDATED, so a NEW or REMOVED item keeps its mark through
		// later amount changes.
		if (item.state == null)
		{
			item.state= ItemState.UPDATED;
		}
		itemSelector.substituteItemInCurrentView(item);
		onStateChanged();
	}
	
	
	@Override
	public void onRecalculationEnergy(double energy)
	{
		// The total energy is shown in the food-energy unit. The distribution and gram totals are
		// then rebuilt from the selector's items.
		informationArea.setEnergySectionValue(energy, patientDB.getMeasurementTypeUnit(MeasurementType.FoodEnergy));
		
		setupDistribution();
	}

	@Override
	public void onAmountClick()
	{
		FoodItemDishMealDataHolder currentFoodItem = (FoodItemDishMealDataHolder) itemSelector.getCurrentItem();
		// The amount is truncated when passed to the wheel, so 2.7 units opens at 2.
		double amount = currentFoodItem.getAmountInSelectedFoodUnit();
		double servingSizeVal = currentFoodItem.serveSize;
		NameDataHolder currentUnit = currentFoodItem.getSelectedFoodUnit();
		// Kept in a field so the wheel's done callback can map the chosen right-wheel row back to
		// a unit.
		listUnits = currentFoodItem.getAvailableFoodUnits();

		initGrammWheelUpdater((int) amount, servingSizeVal, currentUnit, currentFoodItem);
		wheelManager.showWheel(amountWheelUpdater);
	}
	
	@Override
	public void onItemSelected()
	{
	}
	
	@Override
	public void onScreenSwitched(int screenIndex)
	{
		// Keeps the page indicator in step with swipes on the view switcher.
		if (screenIndex != pageIndicator.getCurrentPage())
		{
			pageIndicator.setCurrentpage(screenIndex);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// An enabled save button means unsaved changes. Yes opens the save dialog, and no leaves
		// without saving.
		if (saveDish.isEnabled()){
			MMMDialog dialog = new MMMDialog(CreateDishPage.this, getResources().getString(R.string.dialog_exit_title), getResources().getString(R.string.dialog_exit_text));
			dialog.noListener = noClosePageListener;
			dialog.yesListener = yesClosePageListener;
			dialog.show();
		} else {
			super.onBackPressed();
		}
	}	
	
	
	@Override
	protected boolean showAdditional()
	{
		return true;
	}
	
	@Override
	protected void initTopBorderTitle()
	{
		topBorder.setTitle(getResources().getString(R.string.my_dish));
		topBorder.hideArrows();
	}

	@Override
	protected int getContentViewId()
	{
		return R.layout.customizeddish_page;
	}

	private void loadFoodItems()
	{
		if (currentDish != null)
		{
			ArrayList<FoodItemDishMealDataHolder> items = new ArrayList<FoodItemDishMealDataHolder>(patientDB.getItemsForMyDish(currentDish.id));
			for (FoodItemDishMealDataHolder fi: items)
			{
				addToSelector(fi);
			}
			
			currentDish.foodItems = items;
			// setupDistribution, run afterwards through onRecalculationEnergy, sets the button
			// again from the selector's item count.
			enableSaveButton(false);
		}
		else
		{
			// A new dish starts with empty strings and no database id.
			currentDish = new FoodItemDishMealDataHolder("", "", "");
		}
	}
	
	private View.OnClickListener yesClosePageListener;
	private View.OnClickListener noClosePageListener;
	
	private void setListeners(CustomItemSelector customItemSelector)
	{
		customItemSelector.setStateListener(this);
		customItemSelector.setItemSelectorListener(this);
		customItemSelector.setFoodItemTouchListener(this);
	}
	
	/**
	 * Both listeners call super.onBackPressed through the outer class. This skips this page's own
	 * onBackPressed and so avoids asking again.
	 */
	private void initListenersForClosePage(){
		yesClosePageListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveCustomizedDish(v);
				
			}
		};
		noClosePageListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CreateDishPage.super.onBackPressed();
			}
		};	
	}
	
	public void setGramDistribution(FoodCompositionDataHolder composition, UnitDataHolder gramUnit){
		// Each macronutrient shows the gram value formatted with the gram unit's decimals,
		// followed by a space and the unit name.
		totalGramCarbText.setText(Utils.formatValue(composition.getCarbGram(), gramUnit.getDecimals())+" "+gramUnit.getName());
		totalGramProtText.setText(Utils.formatValue(composition.getProtGram(), gramUnit.getDecimals())+" "+gramUnit.getName());
		totalGramFatText.setText(Utils.formatValue(composition.getFatGram(), gramUnit.getDecimals())+" "+gramUnit.getName());
	}
	
	public void saveCustomizedDish(View view)
	{
		final CustomDishDialog dialog = new CustomDishDialog(this, getResources().getString(R.string.cd_save_title), getResources().getString(R.string.cd_save_text));
		
		dialog.yesListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				saveDish(dialog.getDishName());
				// Leaves through super only when saveDish stored the dish, which disables the
				// save button; after the "exists" toast the page stays open.
				if (!saveDish.isEnabled())
				{
					CreateDishPage.super.onBackPressed();
				}
			}
		};
		// Prefills the dialog with the dish's current name, which is null after a save.
		dialog.setDishName(currentDish.name);
		dialog.show();		
	}
	
	private void saveDish(String dishName)
	{
		String name = dishName;
		@SuppressWarnings("unchecked")
		ArrayList<FoodItemDishMealDataHolder> items = new ArrayList<FoodItemDishMealDataHolder>((Collection<FoodItemDishMealDataHolder>)itemSelector.getItems());
		if (items != null && items.size() != 0)
		{
			String id = patientDB.doesDishExists(name);

			// doesDishExists returns an empty id when the name is free. A name clash blocks new
			// dishes and edited dishes taking another dish's name; an edited dish can keep its
			// own name.
			if (id.length() != 0 && (isNew || !id.equals(currentDish.id))){
				Context context = getApplicationContext();
				int duration = Toast.LENGTH_SHORT;

				Toast toast = Toast.makeText(context, R.string.my_dish_exists, duration);
				toast.show();
			}
			else
			{
				currentDish.foodItems = items;
				
				// myDish refers to the same object as currentDish, so the fields set below change
				// currentDish itself.
				FoodItemDishMealDataHolder myDish = currentDish;

				myDish.name = name;
				myDish.foodItems = currentDish.foodItems;
				myDish.tagName = name;
				myDish.isMyDish = true;
				isNew = false;

				// After persisting, the page is cleared for another dish. onRecalculationEnergy(0)
				// runs setupDistribution on an empty selector, which keeps the save button off,
				// and the dialog listener checks that button to decide whether to close.
				patientDB.persistOrUpdateCustomizedDish(myDish);

				enableSaveButton(false);
				
				Toast toast = Toast.makeText(this, R.string.my_dish_saved, Toast.LENGTH_SHORT);
				toast.show();
				
				itemSelector.removeAll();
				onRecalculationEnergy(0);
				informationArea.updateEnergyBar();
				
				currentDish.name = null;
				isNew = true;
			}
		}
		else
		{
			Toast toast = Toast.makeText(this, R.string.my_dish_noitems, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	@Override
	public void onStateChanged()
	{
		// Recalculation may disable the button when the selector is empty, but the enable that
		// follows runs after it. Any state change therefore leaves save enabled.
		boolean changed = true;
		onRecalculationEnergy(((CustomItemSelector)itemSelector).getTotalEnergy());
		
		if (changed) {
			enableSaveButton(true);
		} else {
			Collection<FoodItemDishMealDataHolder> foodItems = currentDish.foodItems;
			if (foodItems != null && foodItems.size() != 0)
			{
				for (FoodItemDishMealDataHolder fi:foodItems)
				{
					if (fi.state != null)
					{
						enableSaveButton(true);
						return;
					}
				}
				enableSaveButton(false);
			} else {
				enableSaveButton(false);
			}
		}
	}

	private void setupDistribution()
	{
		Collection<FoodItemDishMealDataHolder> items = itemSelector.getItems();

		// Save is enabled exactly when the selector has items.
		if (items.size() > 0 && items != null)
		{
			enableSaveButton(true);
		}
		else
		{
			enableSaveButton(false);
		}

		FoodCompositionDataHolder composition = new FoodCompositionDataHolder();

		// DataUtils sums the items' composition into the fresh holder.
		DataUtils.updateFoodComposition(composition, items);

		informationArea.setEnergyDistribution(composition);

		// The desired split is read from settings in the order fat, protein, then carbohydrates,
		// and shown beside the actual split.
		informationArea.setDesiredEnergyDistribution(
				(float) (patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageFat)),
				(float) (patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageProtein)),
				(float) (patientDB.selectSetting(SettingType.MacronutrientDistributionPercentageCarboHydrates))
				);

		setGramDistribution(composition, gramUnit);
	}

	private void enableSaveButton(boolean enable) {
		saveDish.setEnabled(enable);
	}
	
	/**
	 * Builds a two-wheel picker. The right wheel lists the serving label first, then each
	 * available unit, and the left wheel holds the counts for the chosen right row. Every row is
	 * capped at about 5000 g.
	 */
	public void initGrammWheelUpdater(int value,
									  final double servingSizeVal,
									  NameDataHolder currentUnit,
									  FoodItemDishMealDataHolder foodItem)
	{

		String servingSizeText = String.format(getResources().getString(R.string.fp_serv_wheel), Utils.formatValue(servingSizeVal, patientDB.getUnit(Units.Gram).getDecimals()));
		final List<List<Integer>> values = new ArrayList<List<Integer>>();
		// The serving row offers 1 up to floor(5000 / serving size). For example, a 30 g serving
		// gives 166 entries.
		int maxValue = (int) (5000 / servingSizeVal);
		List<Integer> serveSizeValues = new ArrayList<Integer>(maxValue);
		int i;
		for (i=1; i<=maxValue; i++)
		{
			serveSizeValues.add(i);
		}
		values.add(serveSizeValues);

		List<String> valuesServing = new ArrayList<String>();
		valuesServing.add(servingSizeText);
		for (NameDataHolder unit: listUnits)
		{
			valuesServing.add(unit.name);
			if (unit.tagName.equals(Units.Gram.getTagName()))
			{
				values.add(valuesGram);
			}
			else
			{
				// Non-gram units are capped at the unit amount equal to 5000 g, truncated to an
				// integer.
				maxValue = (int) foodItem.getAmountInFoodUnit(5000, unit);
				List<Integer> foodUnitValues = new ArrayList<Integer>(maxValue);
				for (i = 1; i<=maxValue; i++){
					foodUnitValues.add(i);
				}
				values.add(foodUnitValues);
			}
		}
		serveSize.right = servingSizeVal;
		// The updater is created once and reused, and it is reconfigured with new values on each
		// call.
		if (amountWheelUpdater == null)
		{
			serveSize.left = new NameDataHolder(Units.Gram.name(), Units.Gram.getTagName());
			amountWheelUpdater = new FoodDoubleWheelUpdater(this, null, getResources().getString(R.string.page_food_wheel_title));
		}

		amountWheelUpdater.setInitialSelected(value, true);
		amountWheelUpdater.setNumericalLeftValues(true);
		amountWheelUpdater.setValues(valuesServing, values);
		amountWheelUpdater.setCurrentValue(value, currentUnit.name);
		
		amountWheelUpdater.setListener(new DoubleWheelTopBorderListener()
		{

			@Override
			public void onDoneBtnClick(int leftValue, int rightValue)
			{
				// If no item is current, the wheel just closes.
				FoodItemDishMealDataHolder currentItem = (FoodItemDishMealDataHolder) itemSelector.getCurrentItem();
				if (currentItem == null) {
					wheelManager.hideWheel();
					amountWheelUpdater.setIsFirstOpen(true);
				} else {
					FoodItemDishMealDataHolder updatedItem = (FoodItemDishMealDataHolder) currentItem.clone();
					NameDataHolder serving;
					double amount;
					// Row 0 is the serving row. Its entries, like valuesGram, hold index + 1, so
					// leftValue 2 with a 30 g serving gives 3 * 30 = 90 g.
					if (rightValue == 0)
					{
						serving = serveSize.left;
						amount = valuesGram.get(leftValue) * serveSize.right;
					}
					else
					{
						// Rows after 0 are offset by one, because the serving label comes before
						// the units. The picked count is converted to grams through the item.
						serving = listUnits.get(rightValue - 1);
						amount = updatedItem.getGramAmount(values.get(rightValue).get(leftValue), serving);
					}

					updatedItem.gramAmount = amount;

					updatedItem.setSelectedFoodUnit(serving);

					// Both the current item and its clone get the new amount and unit. The clone
					// goes to onItemUpdate, which swaps it into the row and refreshes the totals.
					currentItem.gramAmount = amount;

					currentItem.setSelectedFoodUnit(serving);

					wheelManager.hideWheel();

					onItemUpdate(updatedItem);

					// Resets the updater's first-open flag after each close, both here and on
					// cancel.
					amountWheelUpdater.setIsFirstOpen(true);
				}
			}

			@Override
			public void onCancelBtnClick()
			{
				wheelManager.hideWheel();
				amountWheelUpdater.setIsFirstOpen(true);
			}
		});
	}

	@Override
	public Class<FoodGroupsPage> getGroupPageClass() {
		// Names the food-group page class used by the shared page logic.
		return FoodGroupsPage.class;
	}

	@Override
	public SimpleObjectRepresentation<FoodItemDishMealDataHolder> createRepresentation(Context context, FoodItemDishMealDataHolder item) {
		// Each selector row is shown through a FoodItemRepresentation wrapping the item.
		return new FoodItemRepresentation(item);
	}

	@Override
	public com.elrora.mmm.business.Module getModule() {
		// Places the page in the food module.
		return com.elrora.mmm.business.Module.FOOD;
	}	
}
