// Stand-in for AndroidBluetoothConnection of the vendor meter library com.taidoc.pclinklibrary (no
// registry serves it): connecting succeeds when a meter is known at the device's address (see MeterManager),
// otherwise the connection never reaches STATE_CONNECTED.
package com.taidoc.pclinklibrary.connection;

import android.bluetooth.BluetoothDevice;

import com.taidoc.pclinklibrary.meter.util.MeterManager;

public class AndroidBluetoothConnection {

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTED = 3;

	private volatile int state = STATE_NONE;
	private String address;

	public int getState() {
		return state;
	}

	public void connect(BluetoothDevice device) {
		address = device.getAddress();
		if (MeterManager.getMeter(address) != null) {
			state = STATE_CONNECTED;
		}
	}

	public void disconnect() {
		state = STATE_NONE;
	}

	public String getAddress() {
		return address;
	}
}
