/*
 * Exercises the core interface alongside the SDK. It reads the engine info map, then closes and
 * reopens the scanner and checks the recorded close reason, then suspends and resumes. It writes
 * an engine property and reads it back, and finally disables and re-enables the service, checking
 * persist.scanner.enable and that a decode still delivers a label.
 */
package com.belnozo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.belnozo.service.ServiceTestBase;

import org.junit.Test;

import java.util.Map;

/**
 * The engine's info; the core service closes, suspends and disables the scanner and
 * reaches the engine.
 */
public class CoreControlTest extends ServiceTestBase {

	@Test
	public void infoAndCoreControl() throws Exception {
		Map info = mSdk.getScannerInfo();
		assertEquals("EVL scan engine stand-in", info.get("Module Name"));
		assertEquals("1.0", info.get("Module Firmware version"));
		assertEquals("1.0", info.get("Decoding library version"));

		// close(true) records CLOSED_BY_CAMERA as the reason; requestSuspend below records
		// CLOSED_BY_SUSPEND instead.
		assertEquals(0, mCore.close(true));
		assertFalse(mCore.isScannerOpen());
		assertEquals(ScannerServer.CLOSED_BY_CAMERA, mCore.scanCloseReason());
		assertEquals(0, mCore.open(true));
		assertTrue(mCore.isScannerOpen());
		assertEquals(0, mCore.requestSuspend());
		assertEquals(ScannerServer.CLOSED_BY_SUSPEND, mCore.scanCloseReason());
		assertFalse(mCore.isScannerOpen());
		assertEquals(0, mCore.removeSuspend());
		assertTrue(mCore.isScannerOpen());

		// The value 7 written to engine property 4242 must come back unchanged from getNativeProp.
		assertTrue(mCore.setNativeProp(4242, 7));
		assertEquals(7, mCore.getNativeProp(4242));

		// With the second argument true, the asserts expect persist.scanner.enable to follow the
		// state: "0" after disabling and "1" after enabling.
		assertTrue(mCore.enableService(false, true));
		assertFalse(mSdk.isInitialized());
		assertEquals("0", SystemProperties.get("persist.scanner.enable"));
		assertTrue(mCore.enableService(true, true));
		assertEquals("1", SystemProperties.get("persist.scanner.enable"));
		await(() -> mCore.isScannerOpen());
		// The read listener hears the last tab-separated field, ABC123.
		labels("9906\t0\t]A0\tABC123");
		assertEquals(0, mSdk.startDecode(3000));
		await(() -> mEvents.contains("read ABC123"));
	}
}
