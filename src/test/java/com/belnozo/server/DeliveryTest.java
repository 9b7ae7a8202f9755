/*
 * Registers a receiver for the intent action and category that properties 200001 and 200002
 * configure, then decodes one label. It waits until the label has reached the read listener, the
 * broadcast extra named by 200003, the typed text of the focused input, the LED and the vibrator.
 * After 0 is committed to 200256, a second decode types nothing, and a boot-completed action is
 * refused as intent action.
 */
package com.belnozo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Vibrator;

import com.belnozo.service.ServiceTestBase;
import com.belnozo.stubs.InputMethodStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A label goes to the read listeners, out as the configured intent and into the focused
 * input, with good-read feedback.
 */
public class DeliveryTest extends ServiceTestBase {

	/**
	 * The receiver fills this list on the main looper, which await keeps running.
	 */
	private final List<Intent> mIntents = new ArrayList<>();

	@Test
	public void labelReachesListenerIntentAndWedge() throws Exception {
		IntentFilter filter = new IntentFilter(mSdk.getPropertyString(200001));
		filter.addCategory(mSdk.getPropertyString(200002));
		// Registered before any decode, so the broadcast from the first read is caught.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) { mIntents.add(intent); }
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		labels("9906\t0\t]A0\tABC123");

		mSdk.startDecode(3000);
		await(() -> mEvents.contains("read ABC123") && mIntents.size() == 1);
		assertEquals("ABC123", mIntents.get(0).getStringExtra(mSdk.getPropertyString(200003)));
		StringBuilder typed = new StringBuilder();
		// The result of takeTyped is appended on each poll, so text that arrives over several
		// polls still has to add up to ABC123.
		await(() -> typed.append(InputMethodStandIn.install().takeTyped()).toString().equals("ABC123"));
		// good-read feedback: the LED and the vibrator
		await(() -> ShadowLog.getLogsForTag("LedManagerStandIn").stream().anyMatch(l -> l.msg.startsWith("LED 2 on")));
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		await(() -> shadowOf(vibrator).getMilliseconds() > 0);

		// With 200256 at 0 the second decode still ends with stop, but the input receives nothing.
		commit(200256, 0);
		mEvents.clear();
		mSdk.startDecode(3000);
		await(() -> mEvents.contains("stop"));
		assertEquals("", InputMethodStandIn.install().takeTyped());
		// Setting the intent action to a system broadcast action is refused with a nonzero code.
		assertNotEquals(0, mSdk.setPropertyString(200001, Intent.ACTION_BOOT_COMPLETED));
	}
}
