/*
 * Holds one blood pressure device record as immutable public fields: diastolic, systolic and pulse
 * values plus an average flag, with the measurement time kept by the device record base class.
 */
package com.elrora.data.dataholders;

import java.util.Date;

public class DeviceBloodPressureRecordDataHolder extends DeviceRecordDataHolder {
	//Fields
	public final boolean isAvg;
	public final int diastolicValue;
	public final int systolicValue;
	public final int pulseValue;

	//Constructor
	public DeviceBloodPressureRecordDataHolder(final Date measureTime,
											 final boolean isAvg,
											 final int diastolicValue,
											 final int systolicValue,
											 final int pulseValue) {
		super(measureTime);
		this.isAvg = isAvg;
		this.diastolicValue = diastolicValue;
		this.systolicValue = systolicValue;
		this.pulseValue = pulseValue;
	}
}
