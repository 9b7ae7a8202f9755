package com.belnozo.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.ServiceManager;

import com.belnozo.interfaces.scanner.sdk.server.IScannerService;
import com.belnozo.interfaces.scanner.server.IScannerServiceCore;
import com.belnozo.stubs.PlatformStandIns;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Boots the service as the device does: the host sets the crypto state and registers the platform
 * stand-ins, BOOT_COMPLETED reaches BootReceiver, and clients look the services up by name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {

	protected IScannerService mSdk;
	protected IScannerServiceCore mCore;

	/** The reader type the "device" stand-in reports. */
	protected int readerType() {
		return 16;
	}

	@Before
	public void bootService() throws Exception {
		// the first-boot store of the defaults runs at once; its end is posted to the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowSystemProperties.override("ro.crypto.state", "unencrypted");
		PlatformStandIns.install(readerType(), 0);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(getMainLooper()).idle();
		mSdk = IScannerService.Stub.asInterface(ServiceManager.getService("scanner"));
		mCore = IScannerServiceCore.Stub.asInterface(ServiceManager.getService("int3rn4lC4ptur3"));
		await(() -> mCore.isScannerOpen());
	}

	/**
	 * Runs the main looper until the condition holds, for at most ten seconds; the device's clock,
	 * which the delayed messages of the service's threads follow, moves on with it.
	 */
	protected static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("condition not reached in time", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}
}
