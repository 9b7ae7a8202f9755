package com.belnozo.server;

import static org.junit.Assert.assertEquals;

import com.belnozo.interfaces.scanner.sdk.decode.IReadActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IStartActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IStopActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.ITimeoutActionListener;
import com.belnozo.service.ServiceTestBase;

import org.junit.Before;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A client that records what its start, stop, timeout and read listeners hear, in order. */
public abstract class ClientEventsTestBase extends ServiceTestBase {

	protected final List<String> mEvents = new CopyOnWriteArrayList<>();
	private File mLabels;

	@Before
	public void listen() throws Exception {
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
