/*
 * Facts about the device the service runs on, read once from what the platform reports.
 */
package com.belnozo.device.info;

import android.os.Build;

import com.belnozo.device.DeviceType;

/**
 * Holds this device's model.
 */
public class SYSTEM {

	/**
	 * This device's model: the DeviceType named like Build.MODEL, or null for a model not listed.
	 */
	public static final DeviceType DEVICE_MODEL = modelOf(Build.MODEL);

	private static DeviceType modelOf(String model) {
		for (DeviceType type : DeviceType.values()) {
			if (type.name().equals(model)) {
				return type;
			}
		}
		return null;
	}
}
