/*
 * Abstract base for device records that fixes the measurement time at construction.
 */
package com.elrora.data.dataholders;

import java.util.Date;

public abstract class DeviceRecordDataHolder {
	//Fields
	public final Date measureTime;

	//Constructor
	public DeviceRecordDataHolder(final Date measureTime) {
		this.measureTime = measureTime;
	}
}
