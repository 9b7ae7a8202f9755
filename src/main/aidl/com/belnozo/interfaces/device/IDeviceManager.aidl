package com.belnozo.interfaces.device;

/**
 * The device's platform service "device": which scanner module the device carries and which device it is.
 */
interface IDeviceManager {
	/** Reader type of the scanner module (0 = unknown). */
	int getReaderType();

	/** Numeric id of the device model (0 = unknown). */
	int getDeviceID();
}
