/*
 * Bundles one measurement type's values with their unit and limits; the constructor does not set
 * minAndMax, which stays null until assigned.
 */
package com.elrora.mmm.business;

import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.util.Pair;

import java.util.List;

public class MeasurementData {

	public List<ValueDataHolder> values;
	public MeasurementLimitDataHolder limits;
	public UnitDataHolder unit;
	public Pair<Double, Double> minAndMax;

	public MeasurementData(final List<ValueDataHolder> values, final UnitDataHolder unit, final MeasurementLimitDataHolder limits) {
		this.values = values;
		this.limits = limits;
		this.unit = unit;
	}
}
