/*
 * Stands in for the device's boot: the host's part of a run of the service (the README's start
 * command), not a test. Robolectric is the host: it creates ServiceApplication from the manifest
 * before any host code can run, so Capture's check refuses that first build (ro.crypto.state is not
 * set yet). The launcher then does what the device has done by boot: sets ro.crypto.state,
 * registers the platform stand-ins, installs the external formatter app, sends BOOT_COMPLETED
 * (BootReceiver starts the service) and creates ScannerService, runs the main looper while the
 * service initialises, prints what a client finds in the registry and exits with the service still
 * running.
 */
package com.belnozo.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IBinder;
import android.os.ServiceManager;

import com.belnozo.interfaces.scanner.sdk.server.IScannerService;
import com.belnozo.interfaces.scanner.server.IScannerServiceCore;
import com.belnozo.service.ScannerService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;

public class Launcher {

	/**
	 * Boots the service under Robolectric with reader type and device id from args (defaults 16 and
	 * 0); exits 0 when the controller is initialised and the scanner open, 1 otherwise.
	 */
	public static void main(String[] args) {
		// the sandbox has its own copy of this class: the arguments go over as JVM properties
		System.setProperty(DeviceManagerStandIn.READER_TYPE, args.length > 0 ? args[0] : "16");
		System.setProperty(DeviceManagerStandIn.DEVICE_ID, args.length > 1 ? args[1] : "0");
		Result result = JUnitCore.runClasses(Boot.class);
		// the boot exits by itself unless it failed
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(1);
	}

	/** The boot, run in Robolectric's sandbox with the application created from the manifest. */
	@RunWith(RobolectricTestRunner.class)
	public static class Boot {

		/**
		 * Boots the service, waits up to ten seconds for an open scanner, prints what was published
		 * and exits while the service runs, as a device powers off.
		 */
		@Test
		public void boot() throws Exception {
			int readerType = Integer.parseInt(System.getProperty(DeviceManagerStandIn.READER_TYPE));
			int deviceId = Integer.parseInt(System.getProperty(DeviceManagerStandIn.DEVICE_ID));
			ShadowSystemProperties.override("ro.crypto.state", "unencrypted");
			PlatformStandIns.install(readerType, deviceId);
			ExternalFormatterStandIn.install(true);
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			shadowOf(getMainLooper()).idle();
			Robolectric.buildService(ScannerService.class).create();

			IBinder scanner = ServiceManager.getService("scanner");
			IBinder core = ServiceManager.getService("int3rn4lC4ptur3");
			System.out.println("reader type " + readerType + ", device id " + deviceId);
			System.out.println("published: scanner = " + (scanner == null ? null : scanner.getInterfaceDescriptor()));
			System.out.println("published: int3rn4lC4ptur3 = " + (core == null ? null : core.getInterfaceDescriptor()));
			IScannerService sdk = IScannerService.Stub.asInterface(scanner);
			IScannerServiceCore coreService = IScannerServiceCore.Stub.asInterface(core);
			long end = System.currentTimeMillis() + 10000;
			while (!(sdk.isInitialized() && coreService.isScannerOpen()) && System.currentTimeMillis() < end) {
				Thread.sleep(10);
				shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
			}
			boolean initialized = sdk.isInitialized();
			boolean open = coreService.isScannerOpen();
			System.out.println("controller initialised: " + initialized);
			System.out.println("scanner open: " + open);
			System.out.println("scanner info: " + sdk.getScannerInfo());
			System.exit(initialized && open ? 0 : 1);
		}
	}
}
