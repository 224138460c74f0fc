// Stand-in for CommunicationTimeoutException of the vendor meter library com.taidoc.pclinklibrary (no
// registry serves it): unchecked, as BluetoothDeviceService throws it from a method that declares nothing.
package com.taidoc.pclinklibrary.exception.commu;

public class CommunicationTimeoutException extends RuntimeException {

	public CommunicationTimeoutException() {
		super("Communication with the meter timed out");
	}
}
