// Stand-in for BluetoothUtil of the vendor meter library com.taidoc.pclinklibrary (no registry serves it):
// only the members BluetoothDeviceService calls, on the phone's own Bluetooth adapter.
package com.taidoc.pclinklibrary.android.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BluetoothUtil {

	public static BluetoothAdapter getBluetoothAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	public static boolean turnOnBlutoothModule() {
		return getBluetoothAdapter().enable();
	}

	public static BluetoothDevice getPairedDevice(String address) {
		return getBluetoothAdapter().getRemoteDevice(address);
	}
}
