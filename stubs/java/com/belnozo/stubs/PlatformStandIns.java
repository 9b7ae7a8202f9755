/*
 * Stands in for the device's host at boot: registers the platform stand-ins ("device",
 * "led_manager", "crypto_manager", "package" and "input_method" in the service registry, and the
 * settings provider) the way the device has them before the scanner service starts. Called by the tests and the launcher, never by
 * the service.
 */
package com.belnozo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.ServiceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

public class PlatformStandIns {

	/**
	 * Sets the reader type and device id that "device" answers, registers "device", "led_manager",
	 * "crypto_manager" and "package" once per run (later calls keep the first ones), then
	 * "input_method", the settings provider and the manifest's permissions for this test.
	 */
	public static void install(int readerType, int deviceId) {
		ShadowSystemProperties.override(DeviceManagerStandIn.READER_TYPE, String.valueOf(readerType));
		ShadowSystemProperties.override(DeviceManagerStandIn.DEVICE_ID, String.valueOf(deviceId));
		if (ServiceManager.checkService("device") == null) {
			ServiceManager.addService("device", new DeviceManagerStandIn());
			ServiceManager.addService("led_manager", new LedManagerStandIn());
			ServiceManager.addService("crypto_manager", new CryptoManagerStandIn());
			ServiceManager.addService("package", new PackageManagerStandIn());
		}
		InputMethodStandIn.install();
		Robolectric.setupContentProvider(SettingsProviderStandIn.class, SettingsProviderStandIn.AUTHORITY);
		// The package installer grants the permissions the app's manifest asks for.
		Application app = RuntimeEnvironment.getApplication();
		try {
			shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
