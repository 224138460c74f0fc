/*
 * Runs an insecure RFCOMM server on the serial port UUID and waits for a device to connect. run
 * loops on accept. When downloads are allowed and the thread is not interrupted, it checks the
 * remote device name and stores a matching device in BluetoothDeviceService. It then closes both
 * sockets, posts a message to the handler and ends. cancel closes the server socket, so a blocked
 * accept throws and the loop exits.
 */
package com.elrora.mmm.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import com.elrora.mmm.action.BluetoothDeviceService;

import java.io.IOException;
import java.util.UUID;

public class AcceptThread extends Thread {

	public static final int DEVICE_CONNECTED = 19;

	private static final String SERVICE_NAME_FOR_SDP = "AccecpThread";

	private static final UUID SERIAL_PORT_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * This public static flag is read on each accepted connection, and while it is false, run
	 * drops connections without notifying.
	 */
	public static boolean CanStartBluetoothDownload = true;

	private final BluetoothServerSocket mmServerSocket;
	private final Handler handler;

	public AcceptThread(BluetoothAdapter mBluetoothAdapter,
			Handler resultHandler) {
		// If creating the server socket fails, mmServerSocket stays null and run returns at once.
		BluetoothServerSocket tmp = null;
		try {
			tmp = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(
					SERVICE_NAME_FOR_SDP, SERIAL_PORT_UUID);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mmServerSocket = tmp;
		this.handler = resultHandler;
	}

	@Override
	public void run() {
		BluetoothSocket socket = null;
		if (mmServerSocket == null)
			return;

		while (true) {
			try {
				do {
					socket = mmServerSocket.accept();
				} while (socket == null);
			} catch (IOException e) {
				e.printStackTrace();
				break;
			} catch (NullPointerException npe) {
				npe.printStackTrace();
				break;
			} catch (Exception ex) {
				ex.printStackTrace();
				break;
			}

			if (CanStartBluetoothDownload && !isInterrupted()) {
				BluetoothDevice device = socket.getRemoteDevice();
				// The message is sent even when the name does not match; what then stays 0, which
				// the handler can tell apart from DEVICE_CONNECTED.
				Message msg = new Message();
				if (device != null) {
					String deviceName = device.getName();
					if (deviceName != null
							&& (deviceName.contains("DIAMOND MOBILE")
							|| deviceName.contains("Taidoc"))) {
						BluetoothDeviceService.setDevice(device);
						msg.what = DEVICE_CONNECTED;
					}
				}
				try {
					socket.close();
					mmServerSocket.close();
					handler.sendMessage(msg);
					break;
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {
				// Connections that arrive while downloads are blocked or after an interrupt are
				// closed, and listening continues.
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/** Will cancel the listening socket, and cause the thread to finish */
	public void cancel() {
		try {
			if (mmServerSocket != null) {
				mmServerSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
