/*
 * Checks that the service is initialised after boot, then releases the SDK and disables the
 * service, expecting exactly one deinit event. Re-enabling brings the init event and an open
 * scanner.
 */
package com.belnozo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnozo.interfaces.scanner.sdk.decode.IDeinitActionListener;
import com.belnozo.service.ServiceTestBase;

import org.junit.Test;

import java.util.List;

/** The published services start the controller; disabling tells the deinit listeners. */
public class StartTest extends ServiceTestBase {

	@Test
	public void initAndDeinitListenersAreTold() throws Exception {
		assertTrue(mSdk.isInitialized());
		mSdk.addDeinitActionListener(new IDeinitActionListener.Stub() {
			public void onDeinit() { mEvents.add("deinit"); }
		});
		assertEquals(0, mSdk.release());
		assertTrue(mCore.enableService(false, false));
		// Exactly one deinit is expected after both the release and the disable.
		assertEquals(List.of("deinit"), mEvents);
		assertTrue(mCore.enableService(true, false));
		await(() -> mEvents.contains("init") && mCore.isScannerOpen());
	}
}
