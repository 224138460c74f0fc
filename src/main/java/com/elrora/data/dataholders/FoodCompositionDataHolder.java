/*
 * Builds up a food composition from parts: callers add gram amounts and total, fat, protein and
 * carbohydrate energy, and the getters derive grams, energy shares and per-gram values from those
 * running sums. Every sum starts at zero and changes only through the add methods, so the order of
 * adds does not matter. toNutritions turns the sums into a fixed list of nutrition entries scaled
 * to 100 g.
 */
package com.elrora.data.dataholders;

import com.elrora.data.DataUtils;

import java.util.ArrayList;
import java.util.List;

public class FoodCompositionDataHolder {
	private double gramAmount = 0;
	private double totalEnergy = 0;
	private double fatEnergy = 0;
	private double protEnergy = 0;
	private double carbEnergy = 0;

	public FoodCompositionDataHolder() {
		super();
	}

	public double getTotalEnergy() {
		return totalEnergy;
	}

	public void addTotalEnergy(double totalEnergy) {
		this.totalEnergy += totalEnergy;
	}

	public double getGramAmount() {
		return gramAmount;
	}

	public void addGramAmount(double gramAmount) {
		this.gramAmount += gramAmount;
	}

	/**
	 * Turns accumulated fat energy back into grams by dividing by the FAT type's energy
	 * multiplicator; getCarbGram and getProtGram do the same with their own types.
	 */
	public double getFatGram() {
		return fatEnergy / NutritionDataHolder.NUTRITION_TYPE.FAT.getEnergyMultiplicator();
	}

	public double getCarbGram() {
		return carbEnergy / NutritionDataHolder.NUTRITION_TYPE.CHOCDF.getEnergyMultiplicator();
	}

	public double getProtGram() {
		return protEnergy / NutritionDataHolder.NUTRITION_TYPE.PROCNT.getEnergyMultiplicator();
	}

	/**
	 * Share of total energy that comes from fat, e.g. 90 fat over 300 total gives 0.3; when the
	 * total is zero the raw fat energy is returned instead of dividing.
	 */
	public double getFatEnergyDistr() {
		return DataUtils.doubleEquals(totalEnergy, 0) ? fatEnergy : fatEnergy / totalEnergy;
	}
	public void addFatEnergy(double fat) {
		fatEnergy += fat;
	}

	public double getProtEnergyDistr() {
		return DataUtils.doubleEquals(totalEnergy, 0) ? protEnergy : protEnergy / totalEnergy;
	}

	public void addProtEnergy(double prot) {
		protEnergy += prot;
	}

	public double getCarbEnergyDistr() {
		return DataUtils.doubleEquals(totalEnergy, 0) ? carbEnergy : carbEnergy / totalEnergy;
	}

	public void addCarbEnergy(double carb) {
		carbEnergy += carb;
	}

	/**
	 * Fat energy per gram, e.g. 90 over 200 g gives 0.45; with no grams recorded the raw sum is
	 * returned, as in the protein and carb versions.
	 */
	public double getFatEnergy() {
		return DataUtils.doubleEquals(gramAmount, 0) ? fatEnergy : fatEnergy / gramAmount;
	}

	public double getProtEnergy() {
		return DataUtils.doubleEquals(gramAmount, 0) ? protEnergy : protEnergy / gramAmount;
	}

	public double getCarbEnergy() {
		return DataUtils.doubleEquals(gramAmount, 0) ? carbEnergy : carbEnergy / gramAmount;
	}

	/**
	 * The order is fixed: carb, protein, fat, then energy, each per 100 g.
	 */
	public List<NutritionDataHolder> toNutritions() {
		List<NutritionDataHolder> nutritionList = new ArrayList<>();
		{
			NutritionDataHolder nutrition = new NutritionDataHolder();
			nutrition.type = NutritionDataHolder.NUTRITION_TYPE.CHOCDF;
			nutrition.value = getCarbEnergy() * 100.;
			nutritionList.add(nutrition);
		}
		{
			NutritionDataHolder nutrition = new NutritionDataHolder();
			nutrition.type = NutritionDataHolder.NUTRITION_TYPE.PROCNT;
			nutrition.value = getProtEnergy() * 100.;
			nutritionList.add(nutrition);
		}
		{
			NutritionDataHolder nutrition = new NutritionDataHolder();
			nutrition.type = NutritionDataHolder.NUTRITION_TYPE.FAT;
			nutrition.value = getFatEnergy() * 100.;
			nutritionList.add(nutrition);
		}
		{
			NutritionDataHolder nutrition = new NutritionDataHolder();
			nutrition.type = NutritionDataHolder.NUTRITION_TYPE.ENERC_KCAL;
			if(DataUtils.doubleEquals(gramAmount, 0)){
				nutrition.value = totalEnergy * 100.;
			} else {
				// Scales total energy to 100 g, e.g. 250 over 200 g gives 250 / 2 = 125.
				nutrition.value = totalEnergy / (gramAmount /100.);
			}
			nutritionList.add(nutrition);
		}
		return nutritionList;
	}

}
