/*
 * Holds the figures of one summary period as public fields that callers read and write directly.
 * The short constructor gives every value holder a fresh object in the chosen unit and delegates
 * the counts to the long one, so totalFoodEnergy and averageFoodEnergy never share an object.
 */
package com.elrora.data.dataholders;

import com.elrora.data.Units;

/**
 * The registered or the expected figures of a summary period.
 */
public class SummaryDataHolder {
	public int totalRegistrations;
	public ValueUnitDataHolder weightLoss;
	public int numPedometerSteps;
	public int numExercises;
	public ValueUnitDataHolder totalExerciseEnergy;
	public ValueUnitDataHolder totalFoodEnergy;
	public ValueUnitDataHolder averageFoodEnergy;
	public ValueUnitDataHolder averageWeight;
	public FoodCompositionDataHolder foodEnergyDistribution;
	/**
	 * Neither constructor sets this field, so it starts at 0.0.
	 */
	public double bloodGlucoseGoalValue;

	/**
	 * All figures zero, in the given units.
	 */
	public SummaryDataHolder(Units weightUnit, Units exerciseEnergyUnit, Units foodEnergyUnit) {
		this(0, new ValueUnitDataHolder(weightUnit), 0, 0, new ValueUnitDataHolder(exerciseEnergyUnit),
				new ValueUnitDataHolder(foodEnergyUnit), new ValueUnitDataHolder(foodEnergyUnit),
				new FoodCompositionDataHolder());
		// The long constructor has no parameter for the average weight, so it is set here; objects
		// made by the long constructor keep it null.
		this.averageWeight = new ValueUnitDataHolder(weightUnit);
	}

	public SummaryDataHolder(int totalRegistrations, ValueUnitDataHolder weightLoss, int numPedometerSteps, int numExercises,
			ValueUnitDataHolder totalExerciseEnergy, ValueUnitDataHolder totalFoodEnergy,
			ValueUnitDataHolder averageFoodEnergy, FoodCompositionDataHolder foodEnergyDistribution) {
		this.totalRegistrations = totalRegistrations;
		this.weightLoss = weightLoss;
		this.numPedometerSteps = numPedometerSteps;
		this.numExercises = numExercises;
		this.totalExerciseEnergy = totalExerciseEnergy;
		this.totalFoodEnergy = totalFoodEnergy;
		this.averageFoodEnergy = averageFoodEnergy;
		this.foodEnergyDistribution = foodEnergyDistribution;
	}
}
