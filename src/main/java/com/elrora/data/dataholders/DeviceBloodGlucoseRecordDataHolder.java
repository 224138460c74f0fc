package com.elrora.data.dataholders;

import java.util.Date;

/**
 * One glucose reading from a device. The type is NonSpecefied when the device gives neither
 * fasting nor post-prandial.
 */
public class DeviceBloodGlucoseRecordDataHolder extends DeviceRecordDataHolder {
	// Enum values
	public enum BloodGlucoseType {
		Fasting,
		PostPrandial,
		// Extra if device does not save the fasting and PostPrandial information
		NonSpecefied
	}

	//Fields
	public final BloodGlucoseType type;
	public final int value;

	//Constructor
	public DeviceBloodGlucoseRecordDataHolder(final Date measureTime,
											  final BloodGlucoseType type,
											  final int value) {
		super(measureTime);
		this.type = type;
		this.value = value;
	}
}
