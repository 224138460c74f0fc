/*
 * Colors a food item by its largest nutrient: carbohydrate, protein and fat each map to a
 * FoodItemsPage color, which is used for both fill and stroke. An item with no largest nutrient
 * falls back to the parent's colors.
 */
package com.elrora.mmm.view;

import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.mmm.action.FoodItemsPage;

public class FoodItemRepresentation extends SimpleObjectRepresentation<FoodItemDishMealDataHolder> {

	public FoodItemRepresentation(FoodItemDishMealDataHolder object) {
		super(object);
	}

	@Override
	public int representColor() {
		if (object.maxNutrition == null) {
			return super.representColor();
		} else {
			switch (object.maxNutrition.type) {
			case CHOCDF:
				return FoodItemsPage.CARB_COLOR;
			case PROCNT:
				return FoodItemsPage.PROT_COLOR;
			case FAT:
				return FoodItemsPage.FAT_COLOR;
			}
			// Reached for any nutrient type other than the three cases above.
			return super.representColor();
		}
	}
	@Override
	public int representStrokeColor() {
		if (object.maxNutrition == null) {
			return super.representStrokeColor();
		} else {
			switch (object.maxNutrition.type) {
			case CHOCDF:
				return FoodItemsPage.CARB_COLOR;
			case PROCNT:
				return FoodItemsPage.PROT_COLOR;
			case FAT:
				return FoodItemsPage.FAT_COLOR;
			}
			return super.representStrokeColor();
		}
	}

}
