package com.elrora.mmm.business;

/**
 * The input modules of the application. Passed between pages as the "MODULE" extra.
 */
public enum Module {
	WEIGHT,
	MET,
	INSULIN,
	FOOD,
	BLOOD_PRESSURE,
	BLOOD_GLUCOSE
}
