package com.belnozo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnozo.interfaces.scanner.sdk.decode.IReadActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IStartActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IStopActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.ITimeoutActionListener;
import com.belnozo.service.ServiceTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 2: startDecode reads the label in front of the engine, or times out without one. */
public class DecodeOnRequestTest extends ServiceTestBase {

	private final List<String> mEvents = new ArrayList<>();

	@Test
	public void decodeDeliversTheLabelOrTimesOut() throws Exception {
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
		File labels = File.createTempFile("labels", ".txt");
		Files.writeString(labels.toPath(), "9906\t0\t]A0\tABC123\n");
		System.setProperty("scanner.labels", labels.getPath());

		assertEquals(0, mSdk.startDecode(3000));
		await(() -> mEvents.contains("stop"));
		assertEquals(List.of("start", "read ABC123", "stop"), mEvents);

		mEvents.clear();
		Files.writeString(labels.toPath(), "");
		assertEquals(0, mSdk.startDecode(500));
		await(() -> mEvents.contains("timeout"));
		assertTrue(mEvents.contains("start"));
		assertTrue(mSdk.startDecode(10001) != 0);
	}
}
