// Stand-in for ConnectionManager of the vendor meter library com.taidoc.pclinklibrary (no registry serves it).
package com.taidoc.pclinklibrary.connection.util;

import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;

public class ConnectionManager {

	public static AndroidBluetoothConnection createAndroidBluetoothConnection() {
		return new AndroidBluetoothConnection();
	}
}
