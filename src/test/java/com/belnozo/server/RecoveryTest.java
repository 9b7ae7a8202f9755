package com.belnozo.server;

import static org.junit.Assert.assertEquals;

import com.belnozo.interfaces.scanner.sdk.decode.IDeinitActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IInitActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IReadActionListener;
import com.belnozo.service.ServiceTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 13: engine event 14 restarts the scanner, and a later decode reads the label. */
public class RecoveryTest extends ServiceTestBase {

	private final List<String> mEvents = new ArrayList<>();

	@Test
	public void engineFailureRestartsTheScanner() throws Exception {
		mSdk.addInitActionListener(new IInitActionListener.Stub() {
			public void onInit() { mEvents.add("init"); }
		});
		mSdk.addDeinitActionListener(new IDeinitActionListener.Stub() {
			public void onDeinit() { mEvents.add("deinit"); }
		});
		mSdk.addReadActionListener(new IReadActionListener.Stub() {
			public void onRead(String text, byte[] raw, int symbology) { mEvents.add("read " + text); }
		});
		File labels = File.createTempFile("labels", ".txt");
		Files.writeString(labels.toPath(), "event\t14\n");
		System.setProperty("scanner.labels", labels.getPath());
		assertEquals(0, mSdk.startDecode(3000));
		await(() -> mEvents.contains("init") && mCore.isScannerOpen());
		assertEquals(List.of("deinit", "init"), mEvents);

		Files.writeString(labels.toPath(), "9906\t0\t]A0\tABC123\n");
		assertEquals(0, mSdk.startDecode(3000));
		await(() -> mEvents.contains("read ABC123"));
	}
}
