package com.elrora.data;

/**
 * How a measuring device is connected.
 */
public enum DeviceInterfaceType {
	BlueTooth
}
