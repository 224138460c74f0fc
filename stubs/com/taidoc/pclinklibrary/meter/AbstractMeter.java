// Stand-in for AbstractMeter of the vendor meter library com.taidoc.pclinklibrary (no registry serves it):
// a plain meter that holds the serial number and the stored records given to it (addRecord), and records
// the clock set on it, how often it was cleared and whether it was turned off.
package com.taidoc.pclinklibrary.meter;

import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;
import com.taidoc.pclinklibrary.exception.meter.ExceedRetryTimesException;
import com.taidoc.pclinklibrary.meter.record.AbstractRecord;
import com.taidoc.pclinklibrary.meter.record.SerialNumberRecord;
import com.taidoc.pclinklibrary.meter.record.StorageNumberRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AbstractMeter {

	private final String serialNumber;
	private final List<AbstractRecord> records = new ArrayList<AbstractRecord>();
	private AndroidBluetoothConnection connection;
	private Date systemClock;
	private int clearCount;
	private boolean turnedOff;

	public AbstractMeter(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public synchronized void addRecord(AbstractRecord record) {
		records.add(record);
	}

	public void setConnection(AndroidBluetoothConnection connection) {
		this.connection = connection;
		turnedOff = false;
	}

	public synchronized void setSystemClock(Date date) {
		systemClock = date;
	}

	public synchronized Date getSystemClock() {
		return systemClock;
	}

	public SerialNumberRecord getSerialNumberRecord() {
		return new SerialNumberRecord(serialNumber);
	}

	public synchronized StorageNumberRecord getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User user) {
		return new StorageNumberRecord(records.size());
	}

	public synchronized AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user) {
		if (index < 0 || index >= records.size()) {
			throw new ExceedRetryTimesException("No record " + index + " on the meter");
		}
		return records.get(index);
	}

	public synchronized void clearMeasureRecords(PCLinkLibraryEnum.User user) {
		records.clear();
		clearCount++;
	}

	/** Turns the meter off, which ends its Bluetooth connection. */
	public synchronized void turnOffMeterOrBluetooth(int mode) {
		turnedOff = true;
		if (connection != null) {
			connection.disconnect();
		}
	}

	public synchronized int getClearCount() {
		return clearCount;
	}

	public synchronized boolean isTurnedOff() {
		return turnedOff;
	}
}
