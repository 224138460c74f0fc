package com.elrora.data;

/**
 * Kind of measuring device.
 */
public enum DeviceType {
	BloodGlucoseMeter
}
