// Stand-in for the storage number record of the vendor meter library com.taidoc.pclinklibrary (no registry
// serves it): how many records the meter holds.
package com.taidoc.pclinklibrary.meter.record;

public class StorageNumberRecord {

	private final int storageNumber;

	public StorageNumberRecord(int storageNumber) {
		this.storageNumber = storageNumber;
	}

	public int getStorageNumber() {
		return storageNumber;
	}
}
