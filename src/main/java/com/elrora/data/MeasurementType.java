package com.elrora.data;

/**
 * The kinds of measurement. The tag name equals Var.TagName in the database.
 */
public enum MeasurementType {
	Weight ("WEIGHT", R.string.weight_type, R.string.weight_type, Units.Kilogram, 80d),
	PedometerSteps ("PEDOMETERSTEPS", R.string.steps, R.string.steps, Units.Amount, 0d),
	// All four blood glucose types together; it has no rows of its own.
	AllBloodGlucose ("BGALL", R.string.allbg_type, R.string.allbg_type, Units.MillimolPerLiter, 6d),
	FastingBG ("BGFASTING", R.string.bg_type_fasting, R.string.bg_type_fasting_rem, Units.MillimolPerLiter, 6d),
	PreprandialBG ("BGPREPRANDIAL", R.string.bg_type_pre_prandial, R.string.bg_type_pre_prandial_rem, Units.MillimolPerLiter, 6d),
	PostprandialBG ("BGPOSTPRANDIAL", R.string.bg_type_post_prandial, R.string.bg_type_post_prandial_rem, Units.MillimolPerLiter, 6d),
	NonspecifiedBG ("BGNONSPECIFIED", R.string.bg_type_night, R.string.bg_type_night_rem, Units.MillimolPerLiter, 6d),
	SystolicBp ("BPSYS", R.string.bp_type_systolic, R.string.bp_type_systolic_rem, Units.MillimeterHg, 120d),
	DiastolicBp ("BPDIA", R.string.bp_type_diastolic, R.string.bp_type_diastolic_rem, Units.MillimeterHg, 80d),
	Pulse ("PULSE", R.string.bp_type_puls, R.string.bp_type_puls_rem, Units.BeatsPerMinute, 70d),
	Insulin ("INSULIN", R.string.insulin_type, R.string.insulin_type, Units.Units, 6d),
	FoodEnergy ("FOODENERGY", R.string.food_energy_type, R.string.food_energy_type, Units.KiloCalorie, 0d),
	ExerciseEnergy ("EXERCISEENERGY", R.string.exercise_energy_type, R.string.exercise_energy_type, Units.KiloCalorie, 0d);

	private final String tagName;
	private final int resourceId;
	private final int removeMesId;
	private final Units defaultUnits;
	private final double defaultValue;

	private MeasurementType(String tagName, int resourceId, int removeMesId, Units defaultUnits, double defaultValue) {
		this.tagName = tagName;
		this.resourceId = resourceId;
		this.removeMesId = removeMesId;
		this.defaultUnits = defaultUnits;
		this.defaultValue = defaultValue;
	}

	/**
	 * Get the first measurement type whose tag name equals the value.
	 */
	public static MeasurementType getTypeByTagName(String value) {
		for (MeasurementType key : MeasurementType.values()) {
			if (key.tagName.equals(value))
				return key;
		}
		throw new IllegalArgumentException("The value argument has no corresponding measurement type key enum.");
	}

	public String getTagName() {
		return tagName;
	}

	/**
	 * The string resource holding the type's display name.
	 */
	public int getResourceId() {
		return resourceId;
	}

	/**
	 * The string resource naming the type inside a remove message.
	 */
	public int getRemoveMesId() {
		return removeMesId;
	}

	/**
	 * The unit used when the country setting gives none.
	 */
	public Units getDefaultUnits() {
		return defaultUnits;
	}

	/**
	 * The value offered when nothing has been registered, in the given unit.
	 */
	public double getDefaultValue(Units unit) {
		return DataUtils.convertValue(defaultValue, defaultUnits, unit);
	}
}
