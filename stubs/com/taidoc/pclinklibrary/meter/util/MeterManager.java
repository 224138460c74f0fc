// Stand-in for MeterManager of the vendor meter library com.taidoc.pclinklibrary (no registry serves it):
// the meters within reach, by Bluetooth address, as a user or a test puts them there (addMeter).
package com.taidoc.pclinklibrary.meter.util;

import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.exception.meter.ExceedRetryTimesException;
import com.taidoc.pclinklibrary.meter.AbstractMeter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MeterManager {

	private static final Map<String, AbstractMeter> meters = new ConcurrentHashMap<String, AbstractMeter>();

	public static void addMeter(String address, AbstractMeter meter) {
		meters.put(address, meter);
	}

	public static AbstractMeter getMeter(String address) {
		return address == null ? null : meters.get(address);
	}

	public static AbstractMeter detectConnectedMeter(AndroidBluetoothConnection connection) {
		AbstractMeter meter = getMeter(connection.getAddress());
		if (meter == null || connection.getState() != AndroidBluetoothConnection.STATE_CONNECTED) {
			throw new ExceedRetryTimesException("No meter answers");
		}
		meter.setConnection(connection);
		return meter;
	}
}
