package com.elrora.data;

/**
 * The system have types of settings like {@link SettingType}. Every setting have a tag
 * name and a default value.
 */
public enum SettingType {
	
	Stridelength ("STRIDELENGTH", 0.75),
	Pedometersensitivity ("PEDOMETERSENSITIVITY", PedometerSensitivity.Medium.getDefaultValue()),
	Ispedometeractivated ("ISPEDOMETERACTIVATED", 1.0),

	WeightReadingFrequency ("WEIGHT_READING_FREQUENCY", 5.0),
	WeightNumReadings ("WEIGHT_NUMBEROFREADINGS", 1.0),

	FoodReadingFrequency ("FOOD_READING_FREQUENCY", 1.0),
	FoodNumReadings ("FOOD_NUMBEROFREADINGS", 1.0),

	FastingBloodGlucoseReadingFrequency ("FBG_READING_FREQUENCY", 1.0),
	FastingBloodGlucoseNumReadings ("FBG_NUMBEROFREADINGS", 1.0),

	PreprandialBloodGlucoseReadingFrequency ("PREBG_READING_FREQUENCY", 1.0),
	PreprandialBloodGlucoseNumReadings ("PREBG_NUMBEROFREADINGS", 1.0),

	PostprandialBloodGlucoseReadingFrequency ("POSTBG_READING_FREQUENCY", 1.0),
	PostprandialBloodGlucoseNumReadings ("POSTBG_NUMBEROFREADINGS", 1.0),

	NonSpecefiedBloodGlucoseNumReadings ("NONSPECBG_NUMBEROFREADINGS", 1.0),
	NonSpecefiedBloodGlucoseReadingFrequency ("NONSPECBG_READING_FREQUENCY", 1.0),
	
	HeartRelatedReadingFrequency ("BP_READING_FREQUENCY", 3.0),
	HeartRelatedNumReadings ("BP_NUMBEROFREADINGS", 1.0),
	
	MacronutrientDistributionPercentageCarboHydrates ("MACRONUTRIENTDISTRIBUTION_C_PERCENTAGE", 33.3),
	MacronutrientDistributionPercentageProtein ("MACRONUTRIENTDISTRIBUTION_P_PERCENTAGE", 33.3),
	
	MacronutrientDistributionPercentageFat ("MACRONUTRIENTDISTRIBUTION_F_PERCENTAGE", 33.3),
	
	CountryDatabaseSelection ("COUNTRY_DATABASE_SELECTION", (double)com.elrora.data.CountryDatabaseSelection.Sweden.getValue());
	
	private String tagName;
	private double defaultValue;
	
	/**
	 * Get the first setting type whose tag name equals the value.
	 */
	public static SettingType getFirstKey(String value) {
		for (SettingType key : SettingType.values()) {
			if (value.equals(key.tagName))
				return key;
		}
        throw new IllegalArgumentException("The value argument has no corresponding setting type key enum.");
	}
	
	/**
	 * Construct a setting type.
	 */
	private SettingType(String tagName, double defaultValue) {
		this.tagName = tagName;
		this.defaultValue = defaultValue;
	}
	
	/**
	 * Get the tag name of the setting type.
	 */
	public String getTagName() {
		return tagName;
	}

	/**
	 * Get the default value of the setting type.
	 */
	public double getDefaultValue() {
		return defaultValue;
	}

}
