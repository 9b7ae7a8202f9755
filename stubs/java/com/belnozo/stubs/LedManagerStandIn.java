/*
 * Stands in for the device's platform service "led_manager" (ILedManager): keeps whether each LED
 * is on and logs every change.
 */
package com.belnozo.stubs;

import android.util.Log;

import com.belnozo.interfaces.device.ILedManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LedManagerStandIn extends ILedManager.Stub {

	private final Map<Integer, Boolean> mOn = new ConcurrentHashMap<>();

	/** Switches led on or off and logs the change. */
	@Override
	public void setLed(int led, boolean enable, int activity) {
		mOn.put(led, enable);
		Log.i("LedManagerStandIn", "LED " + led + (enable ? " on" : " off") + ", activity " + activity);
	}

	/** Whether led was last switched on. */
	public boolean isOn(int led) {
		return mOn.getOrDefault(led, false);
	}
}
