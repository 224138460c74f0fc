// Stand-in for BloodPressureRecord of the vendor meter library com.taidoc.pclinklibrary (no registry serves
// it): systolic and diastolic pressure in mmHg with the pulse; avg marks an average the meter computed.
package com.taidoc.pclinklibrary.meter.record;

import java.util.Date;

public class BloodPressureRecord extends AbstractRecord {

	private final int systolicValue;
	private final int diastolicValue;
	private final int pulseValue;
	private final boolean avg;

	public BloodPressureRecord(Date measureTime, int systolicValue, int diastolicValue, int pulseValue, boolean avg) {
		super(measureTime);
		this.systolicValue = systolicValue;
		this.diastolicValue = diastolicValue;
		this.pulseValue = pulseValue;
		this.avg = avg;
	}

	public int getSystolicValue() {
		return systolicValue;
	}

	public int getDiastolicValue() {
		return diastolicValue;
	}

	public int getPulseValue() {
		return pulseValue;
	}

	public boolean isAvg() {
		return avg;
	}
}
