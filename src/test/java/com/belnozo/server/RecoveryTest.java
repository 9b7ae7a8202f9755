/*
 * Puts an engine event line in place of a label and decodes. The deinit listener and then the init
 * listener must fire, in that order, and the scanner must be open again. A later decode of a real
 * label shows that reading works after the restart.
 */
package com.belnozo.server;

import static org.junit.Assert.assertEquals;

import com.belnozo.interfaces.scanner.sdk.decode.IDeinitActionListener;
import com.belnozo.service.ServiceTestBase;

import org.junit.Test;

import java.util.List;

/** Engine event 14 restarts the scanner, and a later decode reads the label. */
public class RecoveryTest extends ServiceTestBase {

	@Test
	public void engineFailureRestartsTheScanner() throws Exception {
		mSdk.addDeinitActionListener(new IDeinitActionListener.Stub() {
			public void onDeinit() { mEvents.add("deinit"); }
		});
		labels("event\t14");
		assertEquals(0, mSdk.startDecode(3000));
		await(() -> mEvents.contains("init") && mCore.isScannerOpen());
		// Filtering on the "init" suffix keeps deinit and init entries and drops start, stop and
		// timeout, so only their order is compared.
		assertEquals(List.of("deinit", "init"), mEvents.stream().filter(e -> e.endsWith("init")).toList());

		labels("9906\t0\t]A0\tABC123");
		assertEquals(0, mSdk.startDecode(3000));
		await(() -> mEvents.contains("read ABC123"));
	}
}
