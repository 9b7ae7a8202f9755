package com.belnozo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belnozo.interfaces.scanner.sdk.decode.IReadActionListener;
import com.belnozo.service.ServiceTestBase;
import com.belnozo.stubs.InputMethodStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 5: a label goes to the read listeners, out as the configured intent and into the focused input. */
public class DeliveryTest extends ServiceTestBase {

	private final List<String> mReads = new ArrayList<>();
	private final List<Intent> mIntents = new ArrayList<>();

	@Test
	public void labelReachesListenerIntentAndWedge() throws Exception {
		mSdk.addReadActionListener(new IReadActionListener.Stub() {
			public void onRead(String text, byte[] raw, int symbology) { mReads.add(text); }
		});
		IntentFilter filter = new IntentFilter(mSdk.getPropertyString(200001));
		filter.addCategory(mSdk.getPropertyString(200002));
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) { mIntents.add(intent); }
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		File labels = File.createTempFile("labels", ".txt");
		Files.writeString(labels.toPath(), "9906\t0\t]A0\tABC123\n");
		System.setProperty("scanner.labels", labels.getPath());

		mSdk.startDecode(3000);
		await(() -> mReads.size() == 1 && mIntents.size() == 1);
		assertEquals("ABC123", mIntents.get(0).getStringExtra(mSdk.getPropertyString(200003)));
		StringBuilder typed = new StringBuilder();
		await(() -> typed.append(InputMethodStandIn.install().takeTyped()).toString().equals("ABC123"));

		mSdk.setPropertyInt(200256, 0);
		mSdk.commitProperties();
		mSdk.startDecode(3000);
		await(() -> mReads.size() == 2);
		assertEquals("", InputMethodStandIn.install().takeTyped());
		assertNotEquals(0, mSdk.setPropertyString(200001, Intent.ACTION_BOOT_COMPLETED));
	}
}
