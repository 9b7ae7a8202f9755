/*
 * Stands in for the device's platform service "device" (IDeviceManager). The reader type and the
 * device id come from the system properties scanner.reader_type and scanner.device_id (android
 * SystemProperties, read on every call; 0 = unknown when unset). PlatformStandIns.install sets
 * them; a test may change them later with ShadowSystemProperties.override.
 */
package com.belnozo.stubs;

import android.os.SystemProperties;

import com.belnozo.interfaces.device.IDeviceManager;

public class DeviceManagerStandIn extends IDeviceManager.Stub {

	/** Property that holds the reader type. */
	public static final String READER_TYPE = "scanner.reader_type";

	/** Property that holds the device id. */
	public static final String DEVICE_ID = "scanner.device_id";

	/** The reader type set in {@link #READER_TYPE}. */
	@Override
	public int getReaderType() {
		return SystemProperties.getInt(READER_TYPE, 0);
	}

	/** The device id set in {@link #DEVICE_ID}. */
	@Override
	public int getDeviceID() {
		return SystemProperties.getInt(DEVICE_ID, 0);
	}
}
