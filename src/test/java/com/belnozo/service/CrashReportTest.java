/*
 * Throws from a task posted to the controller's handler thread and waits for exactly one report
 * file under DLCrashReport on external storage that contains the events section. The file name
 * must have no colon. The report must begin with the Android version and device lines and contain
 * the app version followed by the main log.
 */
package com.belnozo.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** An uncaught exception on a thread of the service leaves a report with versions and the log. */
public class CrashReportTest extends ServiceTestBase {

	@Test
	public void uncaughtExceptionWritesTheReport() throws Exception {
		// Finds the controller thread by name among all live threads; get fails the test if no
		// such thread exists.
		HandlerThread controller = (HandlerThread) Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("DL-ScanController")).findFirst().get();
		new Handler(controller.getLooper()).post(() -> { throw new IllegalStateException("crash"); });
		File dir = new File(Environment.getExternalStorageDirectory(), "DLCrashReport");
		// Waiting for the events marker as well as the file waits for the report's later part, not
		// only for the file to exist.
		await(() -> dir.list() != null && dir.list().length == 1
				&& Files.readString(dir.listFiles()[0].toPath()).contains("beginning of events"));
		// The file name is passed as the message, so a failure shows it.
		assertFalse(dir.list()[0], dir.list()[0].contains(":"));
		String report = Files.readString(dir.listFiles()[0].toPath());
		assertTrue(report, report.startsWith("Android version: 35\nDevice: "));
		assertTrue(report, report.contains("App version: 1.0 - 1\n--------- beginning of main\n"));
	}
}
