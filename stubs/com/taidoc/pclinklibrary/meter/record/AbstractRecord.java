// Stand-in for AbstractRecord of the vendor meter library com.taidoc.pclinklibrary (no registry serves it):
// a record stored on the meter, taken at measureTime.
package com.taidoc.pclinklibrary.meter.record;

import java.util.Date;

public abstract class AbstractRecord {

	private final Date measureTime;

	protected AbstractRecord(Date measureTime) {
		this.measureTime = measureTime;
	}

	public Date getMeasureTime() {
		return measureTime;
	}
}
