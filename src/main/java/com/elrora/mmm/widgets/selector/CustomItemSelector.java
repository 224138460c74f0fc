/*
 * Food item list that also shows each row's energy and nutrients and can total energy over all
 * rows. Adding records the row in items, then sets up name, remove button, numbering, energy text
 * and nutrients; changing repeats the same setup without touching the mapping.
 */
package com.elrora.mmm.widgets.selector;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;

public class CustomItemSelector extends FoodItemSelector {

	public CustomItemSelector(Context context) {
		super(context);
	}

	public CustomItemSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sums over the mapped items; an empty list gives 0.
	 */
	public double getTotalEnergy() {
		double energy = 0;
		for (FoodItemDishMealDataHolder fi : items.values()) {
			energy += fi.getTotalEnergy() ;
		}
		return energy;
	}

	@Override
	public void onRowAdded(FoodItemDishMealDataHolder element, View view) {
		items.put(view, element);
		setupViewsAfterAdding(element, view);
		countRows();
		setupEnergyBars(element, view);
		setupNutrients(element, view);
	}
	
	@Override
	public void onRowChanged(FoodItemDishMealDataHolder foodItem, View view) {
		setupViewsAfterAdding(foodItem, view);
		countRows();
		setupEnergyBars(foodItem, view);
		setupNutrients(foodItem, view);
	}

	/**
	 * Needs unit set first: the value uses its decimal count, then a space and its name.
	 */
	protected void setupEnergyBars(FoodItemDishMealDataHolder element, View view) {
		double energy = element.getTotalEnergy();
		String energyVal = Utils.formatValue(energy, unit.getDecimals())
				+ " " + unit.getName();
		TextView calText = (TextView) view.findViewById(R.id.fips_calorie_meter);
		calText.setText(energyVal);
	}
	
	@Override
	protected void putOtherExtraToIntent(Intent intent) {
		intent.putExtra("SHOW_ADDITIONAL", true);
	}
}
