package com.elrora.data;

import java.util.EnumMap;
import java.util.Map;

/**
 * The unit each measurement type is shown in, per country database selection.
 */
public class DefaultUnits {
	public static final Map<CountryDatabaseSelection, Map<MeasurementType, Units>> MeasurementTypeUnits =
			new EnumMap<CountryDatabaseSelection, Map<MeasurementType, Units>>(CountryDatabaseSelection.class);

	static {
		// Sweden and Uk show blood glucose in mmol/L, Poland in mg/dL; the rest is the same.
		MeasurementTypeUnits.put(CountryDatabaseSelection.Sweden, units(Units.MillimolPerLiter));
		MeasurementTypeUnits.put(CountryDatabaseSelection.Uk, units(Units.MillimolPerLiter));
		MeasurementTypeUnits.put(CountryDatabaseSelection.Poland, units(Units.MilligramsPerDeciliter));
	}

	private static Map<MeasurementType, Units> units(Units bloodGlucoseUnit) {
		Map<MeasurementType, Units> units = new EnumMap<MeasurementType, Units>(MeasurementType.class);
		for (MeasurementType type : MeasurementType.values()) {
			units.put(type, type.getDefaultUnits());
		}
		units.put(MeasurementType.AllBloodGlucose, bloodGlucoseUnit);
		units.put(MeasurementType.FastingBG, bloodGlucoseUnit);
		units.put(MeasurementType.PreprandialBG, bloodGlucoseUnit);
		units.put(MeasurementType.PostprandialBG, bloodGlucoseUnit);
		units.put(MeasurementType.NonspecifiedBG, bloodGlucoseUnit);
		return units;
	}
}
