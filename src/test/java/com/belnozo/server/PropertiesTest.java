/*
 * Takes properties through their whole life. It rejects an out-of-range value and an unknown id,
 * then stages two ints and a string and commits them, and finds the timeout in the scanner
 * settings table as text. It reloads the database as a restart would, reads the values back,
 * checks range and support, and restores the defaults with the scanner still open.
 */
package com.belnozo.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnozo.formatter.Formatter;
import com.belnozo.provider.PropertyMonitor;
import com.belnozo.service.ServiceTestBase;
import com.belnozo.service.internal.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Values checked, staged, committed, persisted and restored to their defaults. */
public class PropertiesTest extends ServiceTestBase {

	/**
	 * Property ids: decode timeout in ms, Code 39 user id held as a character, and broadcast
	 * intent action.
	 */
	private static final int DECODE_TIMEOUT = 45, CODE39_USER_ID = 291, INTENT_ACTION = 200001;

	@Test
	public void committedValuesSurviveARestartAndDefaultsComeBack() throws Exception {
		// 10001 lies above the 0..10000 range read below, so it is rejected and the timeout keeps
		// its default of 5000.
		assertEquals(ScannerServer.ERROR_INVALID_VALUE, mSdk.setPropertyInt(DECODE_TIMEOUT, 10001));
		assertEquals(ScannerServer.ERROR_NO_SUCH_PROPERTY, mSdk.setPropertyInt(12345, 1));
		assertEquals(5000, mSdk.getPropertyInt(DECODE_TIMEOUT));
		// the formatter's answer for a Codabar formatting property while Codabar is enabled
		assertTrue(Formatter.getInstance().isPropertySupported(770));

		// Ids and values pair by index, each array with count 2: timeout 3000 and user id 'Z'.
		assertEquals(0, mSdk.setPropertyInts(new int[] {DECODE_TIMEOUT, CODE39_USER_ID}, 2, new int[] {3000, 'Z'}, 2));
		assertEquals(0, mSdk.setPropertyString(INTENT_ACTION, "x.SCAN"));
		// After the commit, the settings table holds the timeout as the string "3000".
		assertEquals(0, mSdk.commitProperties());
		assertEquals("3000", Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.DBTable.SCANNER, "decode_timeout"));

		// what systemReady does when the service starts again
		PropertyMonitor.getInstance().init(RuntimeEnvironment.getApplication(), readerType(), 0);
		// Re-initialising the monitor and then loading from the database mirrors a restart; the
		// reads below must find the committed values.
		PropertyMonitor.getInstance().loadPropertiesFromDataBase();
		int[] values = new int[2];
		assertEquals(0, mSdk.getPropertyInts(new int[] {DECODE_TIMEOUT, CODE39_USER_ID}, 2, values, 2));
		assertArrayEquals(new int[] {3000, 'Z'}, values);
		assertEquals("x.SCAN", mSdk.getPropertyString(INTENT_ACTION));

		int[] range = new int[2];
		assertEquals(0, mSdk.getPropertyRange(DECODE_TIMEOUT, range));
		assertArrayEquals(new int[] {0, 10000}, range);
		assertTrue(mSdk.isPropertySupported(INTENT_ACTION));
		assertFalse(mSdk.isPropertySupported(12345));

		// setDefaults brings the timeout back to 5000; the default user id, read through
		// getDefaultPropertyInts, is 'A'.
		assertEquals(0, mSdk.setDefaults());
		assertEquals(5000, mSdk.getPropertyInt(DECODE_TIMEOUT));
		int[] defaults = new int[1];
		assertEquals(0, mSdk.getDefaultPropertyInts(new int[] {CODE39_USER_ID}, 1, defaults, 1));
		assertEquals('A', defaults[0]);
		// Restoring the defaults leaves the scanner open.
		assertTrue(mCore.isScannerOpen());
	}
}
