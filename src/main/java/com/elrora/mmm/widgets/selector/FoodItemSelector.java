/*
 * Shows the food items of a meal or dish as expandable rows. It keeps a map from row view to item
 * and a running energy total that goes to the selector listener after every add, change,
 * substitution or removal. The add, change and remove callbacks update that map and the row views,
 * and each ends by calling recalculateEnergy. Expanding and collapsing a row swap its background
 * and toggle its detail views and divider lines, depending on where the row sits in the list. On
 * the dish creation page the total is rebuilt from a separate base value, so a removal is measured
 * against the real sum of the rows.
 */
package com.elrora.mmm.widgets.selector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.CreateDishPage;
import com.elrora.mmm.listener.FoodItemTouchListener;
import com.elrora.mmm.listener.StateListener;
import com.elrora.mmm.manager.FoodItemManager;
import com.elrora.mmm.widgets.PieChart;

public class FoodItemSelector extends DetailedListSelector<FoodItemDishMealDataHolder> {

    /**
     * Running energy total reported through onRecalculationEnergy; getSumEnergy exposes it.
     */
    private double sumEnergy = 0;
    /**
     * Base value for the next recalculation on the dish page; it normally mirrors sumEnergy but is
     * reset to the full row sum just before a removal.
     */
    private double tempSumEnergy;
    private FoodItemTouchListener foodItemTouchListener;
    /**
     * Must be set through setGramUnit before any row is bound, because setupAdditionalViews
     * dereferences it without a null check.
     */
    private UnitDataHolder gramUnit = null;
    private StateListener stateListener;


    public FoodItemSelector(Context context) {
	super(context);
	init();
    }

    public FoodItemSelector(Context context, AttributeSet attrs) {
	super(context, attrs);
	init();
    }

    @Override
    public void onRowAdded(FoodItemDishMealDataHolder element, View view) {
	// The row is stored in the map before its views are bound, so the new row's energy can be
	// added as a delta.
	items.put(view, element);
	setupViewsAfterAdding(element, view);
	countRows();
	pokeStateListener();
	recalculateEnergy(element.getTotalEnergy());
    }

    /**
     * Adds a signed energy delta to the total. Worked example on the dish page with rows of 100
     * and 50: removing the 50 row sets tempSumEnergy to 150, the delta is -50, and the new total
     * is 100.
     */
    public void recalculateEnergy(double energy) {
	// On the dish page the sum starts from the last total, reset to the row sum when a row was
	// removed
	if (getContext().getClass() == CreateDishPage.class) {
	    sumEnergy = tempSumEnergy;
	}
	sumEnergy += energy;
	// Keeps the base in step, so outside of removals the dish-page reset does not change the
	// total.
	tempSumEnergy = sumEnergy;
	itemSelectorListener.onRecalculationEnergy(sumEnergy);
    }

    protected void setupAdditionalViews(FoodItemDishMealDataHolder element, View view) {
	TableRow foodWeightContainer = (TableRow) view.findViewById(R.id.fips_info_container);
	TextView weightView = (TextView) view.findViewById(R.id.fips_weight);
	TextView caloriesView = (TextView) view.findViewById(R.id.fips_calorie_meter);
	// Gram-based units show the stored gram amount using the gram unit's decimals. Any other unit
	// shows the amount converted to that unit, rounded to 0 decimals, with the unit's display
	// name.
	if (element.getSelectedFoodUnit().tagName.equals(gramUnit.getUnit().getTagName())) {
	    weightView.setText(Utils.formatValue(element.gramAmount, gramUnit.getDecimals()) + " " + gramUnit.getName());
	} else {
	    weightView.setText(Utils.formatValue(element.getAmountInSelectedFoodUnit(), 0) + " " + element.getSelectedFoodUnit().name);
	}
	// Energy uses the selector's own unit and decimals, not the food unit.
	caloriesView.setText(Utils.formatValue(element.getTotalEnergy(), unit.getDecimals()) + " " + unit.getName());
	setupNutrients(element, view);
	OnClickListener changeWeightListener = new OnClickListener() {
	    public void onClick(View v) {
		if (foodItemTouchListener != null) {
		    foodItemTouchListener.onAmountClick();
		}
	    }
	};
	foodWeightContainer.setOnClickListener(changeWeightListener);
    }

    /**
     * Sums the energy of every row currently in the map; it returns 0 when there are no rows.
     */
    private double getSum() {
	double sum = 0;
	for (View view : items.keySet()) {
	    sum = sum + items.get(view).getTotalEnergy();
	}
	return sum;
    }

    @Override
    public void onRowRemoved(View view) {
	if (getContext().getClass() == CreateDishPage.class) {
	    // Taken before the row leaves the map, so the sum still includes the removed row's energy,
	    // which the negative delta below then subtracts.
	    tempSumEnergy = getSum();
	}
	// Read before removal because the item is no longer reachable afterwards.
	double energy = -1 * items.get(view).getTotalEnergy();
	items.remove(view);
	countRows();
	processLayoutFixesOnRows(true);
	pokeStateListener();
	// Clears the current selection so it cannot point at the removed row.
	currentView = null;
	currentItem = null;
	recalculateEnergy(energy);
    }

    public void removeRow(View view) {
	// Restores the divider lines of the row above, which an expanded row may have hidden, before
	// delegating to the base removal.
	setPrevDividerLineVisible(view, View.VISIBLE);
	super.removeRow(view);
    }

    public void collapseRow(View view) {
	makeBackgroundGray(view);
	hideRow(view, true);
    }

    public void expandRow(View view) {
	makeBackgroundWhite(view);
	hideRow(view, false);
    }

    private void init() {
	itemLayoutId = R.layout.foodinputpage_selector_item;
    }

    /**
     * Each row is compared by identity with the first and last children. For the last row the
     * bottom divider is always hidden. On expand, only the first row gets its divider shown, and
     * middle rows keep whatever visibility they had.
     */
    private void hideRow(View view, boolean hide) {
	boolean isLast;
	if (getChildAt(getChildCount() - 1) == view) {
	    isLast = true;
	} else {
	    isLast = false;
	}
	boolean isFirst;
	if (getChildAt(0) == view) {
	    isFirst = true;
	} else {
	    isFirst = false;
	}
	if (hide) {
	    view.findViewById(R.id.fips_info_container).setVisibility(View.GONE);
	    view.findViewById(R.id.fips_nutrient_pie_chart).setVisibility(View.GONE);
	    view.findViewById(R.id.item_remove).setVisibility(View.GONE);
	    view.findViewById(R.id.fips_middle_divider).setVisibility(View.GONE);
	    if (isLast) {
		view.findViewById(R.id.fips_divider).setVisibility(View.GONE);
	    } else {
		view.findViewById(R.id.fips_divider).setVisibility(View.VISIBLE);
	    }
	} else {
	    view.findViewById(R.id.fips_info_container).setVisibility(View.VISIBLE);
	    view.findViewById(R.id.fips_nutrient_pie_chart).setVisibility(View.VISIBLE);
	    view.findViewById(R.id.item_remove).setVisibility(View.VISIBLE);
	    view.findViewById(R.id.fips_middle_divider).setVisibility(View.VISIBLE);
	    if (isLast) {
		view.findViewById(R.id.fips_divider).setVisibility(View.GONE);
	    } else if (isFirst) {
		view.findViewById(R.id.fips_divider).setVisibility(View.VISIBLE);
	    }
	}
    }

    /**
     * Does nothing when the list is empty. Otherwise it always hides the last row's bottom
     * divider, and after a removal it also hides that row's middle divider.
     */
    public void processLayoutFixesOnRows(boolean remove) {
	if (getChildCount() > 0) {
	    getChildAt(getChildCount() - 1).findViewById(R.id.fips_divider).setVisibility(View.GONE);
	    if (remove) {
		getChildAt(getChildCount() - 1).findViewById(R.id.fips_middle_divider).setVisibility(View.GONE);
	    }
	}
    }

    public StateListener getStateListener() {
	return stateListener;
    }

    public void setStateListener(StateListener stateListener) {
	this.stateListener = stateListener;
    }

    public void setFoodItemTouchListener(FoodItemTouchListener foodItemTouchListener) {
	this.foodItemTouchListener = foodItemTouchListener;
    }

    /**
     * The state listener is optional, so a missing one is skipped silently.
     */
    protected void pokeStateListener() {
	if (stateListener != null) {
	    stateListener.onStateChanged();
	}
    }

    /**
     * Feeds the chart the fat, carbohydrate and protein shares of energy from the item's computed
     * composition. The desired distribution is then passed in the order fat, protein, carbs.
     */
    protected void setupNutrients(FoodItemDishMealDataHolder element, View view) {
	PieChart pieChart = (PieChart) view.findViewById(R.id.fips_nutrient_pie_chart);
	FoodCompositionDataHolder composition = FoodItemManager.getFoodComposition(element);
	pieChart.setFat((float) composition.getFatEnergyDistr());
	pieChart.setCarb((float) composition.getCarbEnergyDistr());
	pieChart.setProt((float) composition.getProtEnergyDistr());
	pieChart.setDesiredDistributionByEnergy(FoodItemManager.DesiredMacronutrientDistributionFat, FoodItemManager.DesiredMacronutrientDistributionProtein,
		FoodItemManager.DesiredMacronutrientDistributionCarbs);
    }

    /**
     * Picks the background by position: single, top, bottom or middle. For any row with a row
     * above it, the dividers of that row are also hidden so they do not draw over the opened row.
     */
    private void makeBackgroundWhite(View view) {
	if (getChildCount() == 1) {
	    view.setBackgroundDrawable(getResources().getDrawable(R.drawable.open_item_single_bg));
	} else if (isFirst(view)) {
	    view.setBackgroundDrawable(getResources().getDrawable(R.drawable.open_item_top_bg));
	} else if (isLast(view)) {
	    view.setBackgroundDrawable(getResources().getDrawable(R.drawable.open_item_bottom_bg));
	    setPrevDividerLineVisible(view, View.GONE);
	} else {
	    view.setBackgroundDrawable(getResources().getDrawable(R.drawable.open_item_middle_bg));
	    setPrevDividerLineVisible(view, View.GONE);
	}
    }

    private void makeBackgroundGray(View view) {
	setPrevDividerLineVisible(view, View.VISIBLE);
	view.setBackgroundDrawable(null);
    }

    /**
     * The first row has no row above it, so nothing changes for index 0.
     */
    private void setPrevDividerLineVisible(View view, int visibility) {
	int itemIdex = indexOfChild(view);
	if (itemIdex != 0) {
	    View prevView = getChildAt(itemIdex - 1);
	    prevView.findViewById(R.id.fips_divider).setVisibility(visibility);
	    prevView.findViewById(R.id.fips_middle_divider).setVisibility(visibility);
	}
    }

    @Override
    public void onRowChanged(FoodItemDishMealDataHolder foodItem, View view) {
	setupViewsAfterAdding(foodItem, view);
	items.put(view, foodItem);
	// The delta is the difference between the real row sum and the current total, so the total
	// becomes the row sum. For example, a total of 150 with one row changed from 50 to 80 gives a
	// sum of 180, a delta of 30 and a new total of 180.
	recalculateEnergy(getSum() - sumEnergy);
    }

    public double getSumEnergy() {
	return sumEnergy;
    }

    @Override
    public void onSubstituteItem(FoodItemDishMealDataHolder oldFoodItem, FoodItemDishMealDataHolder newFoodItem, View view) {
	setupViewsAfterAdding(newFoodItem, view);
	processLayoutFixesOnRows(false);
	// Only the energy difference between the replaced and the new item is applied, for example 120
	// - 80 = +40.
	recalculateEnergy(newFoodItem.getTotalEnergy() - oldFoodItem.getTotalEnergy());
    }

    public UnitDataHolder getGramUnit() {
	return this.gramUnit;
    }

    public void setGramUnit(UnitDataHolder unit) {
	this.gramUnit = unit;
    }

}
