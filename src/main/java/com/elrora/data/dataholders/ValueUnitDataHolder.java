/*
 * Pairs a double value with its unit; the one-argument constructor starts at 0.
 */
package com.elrora.data.dataholders;

import com.elrora.data.Units;

public class ValueUnitDataHolder {
	public double value;
	public Units unit;
	
	public ValueUnitDataHolder(Units unit) {
		this(0d, unit);
	}
	
	public ValueUnitDataHolder(double value, Units unit) {
		this.value = value;
		this.unit = unit;
	}
}
