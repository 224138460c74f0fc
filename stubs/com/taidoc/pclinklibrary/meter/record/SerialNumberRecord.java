// Stand-in for the serial number record of the vendor meter library com.taidoc.pclinklibrary (no registry
// serves it).
package com.taidoc.pclinklibrary.meter.record;

public class SerialNumberRecord {

	private final String serialNumber;

	public SerialNumberRecord(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
}
