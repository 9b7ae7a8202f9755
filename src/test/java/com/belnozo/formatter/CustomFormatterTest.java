package com.belnozo.formatter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.belnozo.service.ServiceTestBase;
import com.belnozo.stubs.ExternalFormatterStandIn;

import org.junit.Test;

import java.util.List;

/** External formatting: property 262144 binds the formatter app, whose answers are delivered. */
public class CustomFormatterTest extends ServiceTestBase {

	@Test
	public void labelsComeBackAsTheFormatterAppFormattedThem() throws Exception {
		ExternalFormatterStandIn.install(true);
		mSdk.setPropertyInt(262144, 1);
		mSdk.setPropertyString(38, "<");
		mSdk.commitProperties();
		shadowOf(getMainLooper()).idle();
		// letters go back through the standard formatter (prefix added), digits straight to delivery
		labels("9906\t0\t]A0\tABC");
		mSdk.startDecode(5000);
		await(() -> mEvents.contains("stop"));
		labels("9906\t0\t]A0\t123");
		mSdk.startDecode(5000);
		await(() -> mEvents.lastIndexOf("stop") > mEvents.indexOf("stop"));
		assertEquals(List.of("read <[ABC]", "read [123]"), mEvents.stream().filter(e -> e.startsWith("read")).toList());
	}
}
