/*
 * Builds scan engine drivers through ScannerFactory and checks what they hand to an
 * IScannerListener. The scanner field keeps the last driver so that tearDown can deinit it, reset
 * the factory and clear the scanner.labels system property, and no later test is left with an
 * earlier driver or label file. startDecodeWith writes the labels to a temporary file, points
 * scanner.labels at it and starts a reader type 6 driver. Results can arrive after startDecode
 * returns, so the tests wait on the listener's queue.
 */
package com.belnozo.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.belnozo.decode.BarcodeID;
import com.belnozo.service.R;
import com.belnozo.stubs.SettingsProviderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The drivers over the scan engine stand-in, whose labels come from the file named by scanner.labels. */
@RunWith(RobolectricTestRunner.class)
public class ScannerDriversTest {

	/** Keeps what a driver reports. */
	static class Listener implements IScannerListener {
		final LinkedBlockingQueue<ScannerResult> results = new LinkedBlockingQueue<>();
		/**
		 * Copies the batch into the queue and then clears the deque it was given, which leaves the
		 * driver's deque empty.
		 */
		public void scannerResultsReady(ArrayDeque<ScannerResult> sr) { results.addAll(sr); sr.clear(); }
		public void onScannerFailure(int retcode) {}
		public void startDecode() {}
		public void stopDecode() {}
		public void disableSupportForSymbology(int barcodeID) {}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Listener listener = new Listener();
	private final Context ctx = RuntimeEnvironment.getApplication();
	private Scanner scanner;

	private Scanner create(int readerType) {
		// The factory is reset before each creation, so each call yields the driver class for the
		// reader type it is given.
		ScannerFactory.forgetScanner();
		return scanner = ScannerFactory.createScanner(readerType, listener, ctx);
	}

	private void startDecodeWith(String labels) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), labels.getBytes());
		System.setProperty("scanner.labels", f.getPath());
		create(6).startDecode();
	}

	/** The drivers keep the version of their sectors in the device's settings provider. */
	@Before
	public void setUp() {
		Robolectric.setupContentProvider(SettingsProviderStandIn.class, SettingsProviderStandIn.AUTHORITY);
	}

	@After
	public void tearDown() {
		if (scanner != null) scanner.deinit();
		ScannerFactory.forgetScanner();
		System.clearProperty("scanner.labels");
	}

	@Test
	public void factoryBuildsTheDriverOfEveryReaderTypeAndCopiesTheSectors() throws Exception {
		int[] types = {6, 7, 8, 9, 10, 13, 14, 15, 16, 17, 18};
		// The classes pair with the reader types by index, so 13 shares HalogenScanner2 with 7,
		// and 14 shares DigimarcScanner2 with 10.
		Class<?>[] drivers = {HalogenScanner.class, HalogenScanner2.class, TungstenScanner.class, DigimarcScanner.class,
				DigimarcScanner2.class, HalogenScanner2.class, DigimarcScanner2.class, NeonScanner.class,
				FireFlyElScanner.class, FireFlyHeScanner.class, HalogenScanner2DL.class};
		for (int i = 0; i < types.length; i++) {
			assertEquals(drivers[i], create(types[i]).getClass());
			scanner.deinit();
		}
		// Each driver was already deinited in the loop, so tearDown must not deinit the last one a
		// second time.
		scanner = null;
		byte[] sec0 = ctx.getResources().openRawResource(R.raw.sec0).readAllBytes();
		// The HalSector0.bin in the app's files directory must match the raw sec0 resource byte
		// for byte.
		assertArrayEquals(sec0, Files.readAllBytes(new File(ctx.getFilesDir(), "HalSector0.bin").toPath()));
	}

	@Test
	public void labelComesOutAsScannerResultAfterAnUnknownSymbologyIsDiscarded() throws Exception {
		// Each line holds tab-separated fields: a symbology number, 0, the AIM identifier, then
		// the data. The 9999 line must be dropped, so the first result comes from the second line.
		startDecodeWith("9999\t0\t]Z0\tunknown\n9906\t0\t]A0\tABC123\n");
		// poll returns null if nothing arrives within five seconds, and the next line then fails.
		ScannerResult r = listener.results.poll(5, TimeUnit.SECONDS);
		assertEquals(BarcodeID.CODE39, r.getBarcodeType());
		assertEquals("]A0", new String(r.getAIMid()));
		assertEquals("ABC123", new String(r.getRawData()));
		// The length counts the six data bytes and leaves out the AIM identifier.
		assertEquals(6, r.getBarcodeLength());
	}
}
