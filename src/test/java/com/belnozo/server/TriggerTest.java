package com.belnozo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.belnozo.service.ServiceTestBase;

import org.junit.Test;

import java.util.List;

/** The trigger decodes at once, or aims first; multiscan delivers its labels together. */
public class TriggerTest extends ServiceTestBase {

	private static final String ABC = "9906\t0\t]A0\tABC", DEF = "9906\t0\t]A0\tDEF";

	@Test
	public void triggerDecodesAimsAndCollectsLabels() throws Exception {
		labels(ABC);
		// target mode enable 0: the press decodes at once
		assertEquals(0, mSdk.pressTrigger());
		await(() -> mEvents.contains("stop"));
		mSdk.releaseTrigger();
		assertEquals(List.of("start", "read ABC", "stop"), mEvents);

		// mode 0: aims, then decodes after the target timeout with the trigger held
		commit(11, 1, 9, 0, 41, 0);
		mEvents.clear();
		mSdk.pressTrigger();
		assertTrue(mEvents.isEmpty());
		await(() -> mEvents.contains("stop"));
		mSdk.releaseTrigger();
		assertEquals(List.of("start", "read ABC", "stop"), mEvents);

		// mode 1: aims while held, decodes on release
		commit(9, 1);
		mEvents.clear();
		mSdk.pressTrigger();
		long end = SystemClock.uptimeMillis() + 300;
		await(() -> SystemClock.uptimeMillis() > end);
		assertTrue(mEvents.isEmpty());
		mSdk.releaseTrigger();
		await(() -> mEvents.contains("stop"));
		assertEquals(List.of("start", "read ABC", "stop"), mEvents);

		// multiscan of 2: one label does not end the decode, two distinct ones come together
		commit(11, 0, 80, 1, 81, 2, 45, 500);
		mEvents.clear();
		mSdk.pressTrigger();
		await(() -> mEvents.contains("stop"));
		mSdk.releaseTrigger();
		assertEquals(List.of("start", "timeout", "stop"), mEvents);
		labels(ABC, DEF);
		mEvents.clear();
		mSdk.pressTrigger();
		await(() -> mEvents.contains("stop"));
		assertEquals(List.of("start", "read ABC", "read DEF", "stop"), mEvents);
		// more distinct labels than required in one result: the first two are delivered
		mSdk.releaseTrigger();
		labels(ABC + "\t1", DEF + "\t1", "9906\t0\t]A0\tGHI");
		mEvents.clear();
		mSdk.pressTrigger();
		await(() -> mEvents.contains("stop"));
		assertEquals(List.of("start", "read ABC", "read DEF", "stop"), mEvents);
	}
}
