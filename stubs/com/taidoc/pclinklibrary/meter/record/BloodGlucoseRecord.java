// Stand-in for BloodGlucoseRecord of the vendor meter library com.taidoc.pclinklibrary (no registry serves
// it): a glucose value in mg/dL with its meal flag.
package com.taidoc.pclinklibrary.meter.record;

import java.util.Date;

public class BloodGlucoseRecord extends AbstractRecord {

	/** General: no meal flag; AC: before a meal; PC: after a meal. */
	public enum Type {
		General, AC, PC
	}

	private final Type type;
	private final int glucoseValue;

	public BloodGlucoseRecord(Date measureTime, Type type, int glucoseValue) {
		super(measureTime);
		this.type = type;
		this.glucoseValue = glucoseValue;
	}

	public Type getType() {
		return type;
	}

	public int getGlucoseValue() {
		return glucoseValue;
	}
}
