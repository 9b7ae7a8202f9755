/*
 * Stands in for the device's platform service "led_manager" (ILedManager): logs every change of
 * an LED.
 */
package com.belnozo.stubs;

import android.util.Log;

import com.belnozo.interfaces.device.ILedManager;

public class LedManagerStandIn extends ILedManager.Stub {

	/** Switches led on or off and logs the change. */
	@Override
	public void setLed(int led, boolean enable, int activity) {
		Log.i("LedManagerStandIn", "LED " + led + (enable ? " on" : " off") + ", activity " + activity);
	}
}
