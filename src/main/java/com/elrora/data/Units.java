package com.elrora.data;

/**
 * Units of measurement. The tag name is stored as Unit.TagName (and, for grams, as
 * FoodUnit.TagName), so the tags must not change.
 */
public enum Units {
	Amount ("AMOUNT", R.string.steps),
	BeatsPerMinute ("BPM", R.string.beats_Per_Minute),
	Centimeter ("CM", R.string.cm),
	Empty ("EMPTY", R.string.emptyUnit),
	Gram ("G", R.string.gram),
	KiloCalorie ("KCAL", R.string.kcal),
	Kilogram ("KG", R.string.kg),
	Kilometer ("KM", R.string.kilometer),
	Meter ("M", R.string.meter),
	MilligramsPerDeciliter ("MGDL", R.string.mgdl),
	MillimeterHg ("MMHG", R.string.mmHg),
	MillimolPerLiter ("MMOLL", R.string.mmol),
	Pascal ("PA", R.string.pascal),
	Percent ("PERCENT", R.string.percent),
	Units ("U", R.string.U);

	private final String tagName;
	private final int resourceId;

	private Units(String tagName, int resourceId) {
		this.tagName = tagName;
		this.resourceId = resourceId;
	}

	/**
	 * Get the first unit whose tag name equals the value.
	 */
	public static Units getFirstKey(String value) {
		for (Units key : Units.values()) {
			if (key.tagName.equals(value))
				return key;
		}
		throw new IllegalArgumentException("The value argument has no corresponding unit key enum.");
	}

	public String getTagName() {
		return tagName;
	}

	/**
	 * The string resource holding the unit's display name.
	 */
	public int getResourceId() {
		return resourceId;
	}
}
