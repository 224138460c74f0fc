package com.elrora.data;

import android.content.res.Resources;

/**
 * Pedometer sensitivities in wheel order. The value is stored as the PEDOMETERSENSITIVITY setting;
 * it is the step detection threshold, so a smaller value is more sensitive.
 */
public enum PedometerSensitivity {
	VeryLow ("VERY_LOW", R.string.ps_very_low, 25d),
	Low ("LOW", R.string.ps_low, 20d),
	Medium ("MEDIUM", R.string.ps_medium, 15d),
	High ("HIGH", R.string.ps_high, 10d),
	VeryHigh ("VERY_HIGH", R.string.ps_very_high, 5d);

	private final String tagName;
	private final int resourceId;
	private final double defaultValue;

	private PedometerSensitivity(String tagName, int resourceId, double defaultValue) {
		this.tagName = tagName;
		this.resourceId = resourceId;
		this.defaultValue = defaultValue;
	}

	/**
	 * Get the first sensitivity whose value equals the value.
	 */
	public static PedometerSensitivity getTypeByValue(double value) {
		for (PedometerSensitivity key : PedometerSensitivity.values()) {
			if (DataUtils.doubleEquals(key.defaultValue, value))
				return key;
		}
		throw new IllegalArgumentException("The value argument has no corresponding pedometer sensitivity key enum.");
	}

	public String getTagName() {
		return tagName;
	}

	public String getName(Resources resources) {
		return resources.getString(resourceId);
	}

	public double getDefaultValue() {
		return defaultValue;
	}
}
