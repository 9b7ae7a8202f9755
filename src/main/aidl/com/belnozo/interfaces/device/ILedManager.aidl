package com.belnozo.interfaces.device;

/**
 * The device's platform service "led_manager": switches the device's LEDs.
 */
interface ILedManager {
	/** Switches LED led on or off; activity tells what the LED shows. */
	void setLed(int led, boolean enable, int activity);
}
