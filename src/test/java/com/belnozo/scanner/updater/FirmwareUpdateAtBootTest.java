/*
 * Forces a scan-engine firmware update through persist.scanner.force_update, then turns the
 * service off and on again. It reads the server's log lines under DL-ScannerServer to check that
 * the restart reported progress first and a finished update last, and that the scanner opened
 * afterwards.
 */
package com.belnozo.scanner.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnozo.service.ServiceTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;
import java.util.stream.Collectors;

public class FirmwareUpdateAtBootTest extends ServiceTestBase {

	/**
	 * Keeps only the messages that start with reportUpdate, in logged order, so progress and final
	 * status can be checked by position.
	 */
	private static List<String> updateLogs() {
		return ShadowLog.getLogsForTag("DL-ScannerServer").stream().map(l -> l.msg)
				.filter(m -> m.startsWith("reportUpdate")).collect(Collectors.toList());
	}

	@Test
	public void forcedUpdateFlashesWithProgressThenScannerOpens() throws Exception {
		// The boot above found the engine holding the mandatory version: no update.
		assertTrue(updateLogs().isEmpty());

		// The override has to come before the re-enable below; the boot in setup ran without it.
		ShadowSystemProperties.override("persist.scanner.force_update", "true");
		mCore.enableService(false, false);
		assertFalse(mCore.isScannerOpen());
		mCore.enableService(true, false);
		await(() -> mCore.isScannerOpen());

		List<String> logs = updateLogs();
		// The first update line must be a progress report and the last one the success status.
		assertTrue(logs.get(0).startsWith("reportUpdateProgress"));
		assertEquals("reportUpdateStatus: Scan engine updated", logs.get(logs.size() - 1));
	}
}
