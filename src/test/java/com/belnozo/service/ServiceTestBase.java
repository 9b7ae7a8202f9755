package com.belnozo.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.ServiceManager;

import com.belnozo.interfaces.scanner.sdk.decode.IInitActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IReadActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IStartActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IStopActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.ITimeoutActionListener;
import com.belnozo.interfaces.scanner.sdk.server.IScannerService;
import com.belnozo.interfaces.scanner.server.IScannerServiceCore;
import com.belnozo.stubs.PlatformStandIns;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Boots the service as the device does: the host sets the crypto state and registers the platform
 * stand-ins, BOOT_COMPLETED reaches BootReceiver, and a client looks the services up by name and
 * records what its start, stop, timeout and read listeners hear, in order.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {

	protected IScannerService mSdk;
	protected IScannerServiceCore mCore;
	protected final List<String> mEvents = new CopyOnWriteArrayList<>();
	private File mLabels;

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
		// published before the controller has initialised: the init listener hears the end of it
		mSdk.addInitActionListener(new IInitActionListener.Stub() {
			public void onInit() { mEvents.add("init"); }
		});
		await(() -> mEvents.contains("init") && mCore.isScannerOpen());
		mEvents.clear();
		mSdk.addStartActionListener(new IStartActionListener.Stub() {
			public void onStart() { mEvents.add("start"); }
		});
		mSdk.addStopActionListener(new IStopActionListener.Stub() {
			public void onStop() { mEvents.add("stop"); }
		});
		mSdk.addTimeoutActionListener(new ITimeoutActionListener.Stub() {
			public void onTimeout() { mEvents.add("timeout"); }
		});
		mSdk.addReadActionListener(new IReadActionListener.Stub() {
			public void onRead(String text, byte[] raw, int symbology) { mEvents.add("read " + text); }
		});
		mLabels = File.createTempFile("labels", ".txt");
		System.setProperty("scanner.labels", mLabels.getPath());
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

	/** Puts these label-file lines in front of the engine. */
	protected void labels(String... lines) throws Exception {
		Files.writeString(mLabels.toPath(), lines.length == 0 ? "" : String.join("\n", lines) + "\n");
	}

	/** Stages property/value pairs and commits them. */
	protected void commit(int... pairs) throws Exception {
		for (int i = 0; i < pairs.length; i += 2) {
			assertEquals(0, mSdk.setPropertyInt(pairs[i], pairs[i + 1]));
		}
		assertEquals(0, mSdk.commitProperties());
	}
}
