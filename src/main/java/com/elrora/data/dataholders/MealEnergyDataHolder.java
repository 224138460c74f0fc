package com.elrora.data.dataholders;

import java.util.Date;

/**
 * The energy of one meal, with the tag name of its day definition.
 */
public class MealEnergyDataHolder extends EnergyDataHolder {
	public final String mealTypeTagName;

	public MealEnergyDataHolder(String measureEventID, Date dtTm, double energy, String mealTypeTagName) {
		super(measureEventID, dtTm, energy);
		this.mealTypeTagName = mealTypeTagName;
	}
}
