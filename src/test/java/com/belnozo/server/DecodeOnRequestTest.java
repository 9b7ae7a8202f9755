/*
 * Runs two on-demand decodes and checks the listener order. With a label present it is start,
 * read, stop; with an empty label file it is start, timeout, stop once the 500 ms timeout has
 * passed.
 */
package com.belnozo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.belnozo.service.ServiceTestBase;

import org.junit.Test;

import java.util.List;

/** startDecode reads the label in front of the engine, or times out without one. */
public class DecodeOnRequestTest extends ServiceTestBase {

	@Test
	public void decodeDeliversTheLabelOrTimesOut() throws Exception {
		labels("9906\t0\t]A0\tABC123");
		assertEquals(0, mSdk.startDecode(3000));
		await(() -> mEvents.contains("stop"));
		assertEquals(List.of("start", "read ABC123", "stop"), mEvents);

		mEvents.clear();
		labels();
		assertEquals(0, mSdk.startDecode(500));
		await(() -> mEvents.contains("stop"));
		assertEquals(List.of("start", "timeout", "stop"), mEvents);
		// 10001 is one above the decode timeout's upper bound of 10000 (the range PropertiesTest
		// reads), so the request is refused with a nonzero code.
		assertNotEquals(0, mSdk.startDecode(10001));
	}
}
