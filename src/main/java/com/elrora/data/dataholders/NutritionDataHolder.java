package com.elrora.data.dataholders;

import java.io.Serializable;

/**
 * One nutrient of a food item. Values are per 100 g: grams for the macronutrients, kcal for
 * ENERC_KCAL.
 */
public class NutritionDataHolder implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The names equal FoodNutrition.TagName in the database.
	 */
	public enum NUTRITION_TYPE {
		ENERC_KCAL (1d),
		CHOCDF (4d),
		FAT (9d),
		PROCNT (4d);

		private final double energyMultiplicator;

		private NUTRITION_TYPE(double energyMultiplicator) {
			this.energyMultiplicator = energyMultiplicator;
		}

		/**
		 * kcal per gram of the nutrient.
		 */
		public double getEnergyMultiplicator() {
			return energyMultiplicator;
		}
	}

	public NUTRITION_TYPE type;
	public String tagName;
	public double value;

	public NutritionDataHolder() {
		super();
	}

	public NutritionDataHolder(NUTRITION_TYPE type, double value) {
		this.type = type;
		this.tagName = type.toString();
		this.value = value;
	}

	public double getEnergy() {
		return value * type.getEnergyMultiplicator();
	}
}
