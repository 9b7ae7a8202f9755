package com.belnozo.service.internal.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.ServiceManager;

import com.belnozo.stubs.LedManagerStandIn;
import com.belnozo.stubs.PlatformStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DLRemoteManagersTest {

	@Test
	public void readsConfiguredReaderTypeAndDeviceId() {
		PlatformStandIns.install(13, 17);
		DLRemoteDeviceManager device = new DLRemoteDeviceManager();
		assertEquals(13, device.getReaderType());
		assertEquals(17, device.getDeviceID());
	}

	@Test
	public void setLedSwitchesTheLed() {
		PlatformStandIns.install(6, 0);
		LedManagerStandIn leds = (LedManagerStandIn) ServiceManager.getService("led_manager");
		DLRemoteLedManager led = new DLRemoteLedManager();
		led.setLed(4, true, -1);
		assertTrue(leds.isOn(4));
		led.setLed(4, false, 0);
		assertFalse(leds.isOn(4));
	}
}
